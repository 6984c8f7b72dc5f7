/*
 * Tests the stored records and ranking rules by calling private GameCanvas and RaceGame methods
 * through reflection on one started game. The fields those methods read (trackIndex, raceSet,
 * circuitIndex, elapsedMillis, points) are set directly before each call. The results are read
 * back from the record stores or the ranking tables.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

/** The records, rankings and stage rules that the fast race and the championship rest on. */
public class ChampionshipTest {

    static GameCanvas game = Phone.start();

    /**
     * GameCanvas methods match on name and argument count, RaceGame ones on name alone. The first
     * match is invoked, with a null target for static methods.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        for (Method m : RaceGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void theBestTimeOfATrackOnlyImproves() throws Exception {
        GameCanvas.trackIndex = 2;
        GameCanvas.raceSet = 1;
        // The slower second time must not replace 90000; the faster third time must.
        for (int time : new int[] {90000, 95000, 80000}) {
            RaceGame.elapsedMillis = time;
            call(null, "saveBestTimes");
        }
        java.io.DataInputStream in = Mid.openRecord("sgrr");
        // With trackIndex 2, these two reads skip entries 0 and 1.
        in.readInt();
        in.readInt();
        assertEquals(80000, in.readInt());
    }

    @Test
    public void championshipProgressRoundTripsAndAPartRecordLoadsAsDefaults() throws Exception {
        RaceGame.initTables();
        RaceGame.points[0] = 16;
        GameCanvas.circuitIndex = 2;
        call(null, "saveChampionship", true);
        RaceGame.initTables();
        call(null, "loadChampionship");
        // Saving with true moves the stored circuit on, so loading gives 3 from 2.
        assertEquals(3, GameCanvas.circuitIndex);
        assertEquals(16, RaceGame.points[0]);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        // A record that stops after two ints is too short; loading it must leave the defaults,
        // with no points.
        out.writeByte(4);
        out.writeInt(0);
        out.writeInt(30);
        Mid.saveRecord("sgcs", bo);
        call(null, "loadChampionship");
        assertEquals(0, RaceGame.points[0]);
    }

    @Test
    public void timesAndPointsRankThePlayerInHisRow() throws Exception {
        RaceGame.initTables();
        GameCanvas.raceSet = 0;
        GameCanvas.circuitIndex = 0;
        RaceGame.elapsedMillis = 87500;
        call(null, "recordTime");
        String[] times = RaceGame.getTimeRankings();
        // 87500 ms must rank second, show as 01:27:05 and be worth 8 points.
        assertTrue(times[1].startsWith("2") && times[1].contains("PLAYER") && times[1].contains("01:27:05"));
        assertEquals(8, RaceGame.points[0]);
        RaceGame.elapsedMillis = 80000;
        call(null, "recordTime");
        // The player's total after both races must read 18.
        assertTrue(RaceGame.getPointRankings()[0].contains("PLAYER") && RaceGame.getPointRankings()[0].contains("18"));
    }

    @Test
    public void tooFewPointsForTheStageLoseTheChampionship() throws Exception {
        Phone.press(Phone.FIRE);
        // Waits for the menu images and state 2 before checkLose is called.
        Phone.waitFor(() -> game.menuImagesLoaded && GameCanvas.state == 2);
        // Points needed at stages 1 to 5: exactly the minimum passes and one less loses.
        int[] minimum = {5, 10, 16, 24, 30};
        for (int stage = 1; stage <= 5; stage++) {
            RaceGame.initTables();
            GameCanvas.circuitIndex = stage;
            RaceGame.points[0] = minimum[stage - 1];
            assertFalse(stage + " passes", (Boolean) call(game, "checkLose"));
            GameCanvas.circuitIndex = stage;
            RaceGame.points[0] = minimum[stage - 1] - 1;
            GameCanvas.state = 4;
            assertTrue(stage + " loses", (Boolean) call(game, "checkLose"));
            // A loss opens menu 13 and resets the championship to circuit 0.
            assertEquals(13, GameCanvas.menuIndex);
            assertEquals("starting anew", 0, GameCanvas.circuitIndex);
        }
    }
}
