/*
 * Plays one race on the shared game, from choosing a car and track to the result table. It steers
 * with Driver or by setting RaceGame.inputFlags, and checks the physics, camera views, pause and
 * piece streaming along the way. The tests run in name order because each continues the same race.
 * Test b creates the driver after GO and later tests reuse it, and h expects the car to be where g
 * and ga left it. Lengths are 16.16 fixed point, so 65536 is one unit.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pureRally3d.Mid;

/** A fast race from the menu to the time table, with driving, pause and vibration, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    static GameCanvas game = Phone.start();
    static Driver driver;

    static Scene car() {
        return game.game.car.scene;
    }

    /** Lets the driver steer for the given time. */
    static void drive(long millis) {
        // Calls Driver.drive on the race every 40 ms until the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            driver.drive(game.game);
            Phone.pause(40);
        }
    }

    /**
     * Menu 11 follows PLAY. State 7 is car choice: RIGHT moves to car 1, and FIRE opens track
     * choice (subScreen 1). RIGHT then LEFT comes back to track 0, and FIRE loads its race of 24
     * entries.
     */
    @Test
    public void a_carThenTrackThenTheRaceLoads() {
        MenuTest.toMainMenu(game);
        MenuTest.choose(0);
        MenuTest.waitMenu(11);
        MenuTest.choose(0);
        Phone.waitFor(() -> GameCanvas.state == 7);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.carIndex);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.subScreen);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.trackIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 3 && GameCanvas.raceData != null);
        assertEquals(24, RaceGame.raceEntries.size());
    }

    @Test
    public void b_theCarIsHeldUntilGoThenAcceleratesAndShiftsUp() {
        // While the countdown runs to index 3 the car's z stays put. Index 4 releases it, and four
        // seconds of driving must reach at least gear 1 and a gear speed over 50 units.
        int z = car().position.z;
        Phone.waitFor(() -> GameCanvas.countdownIndex == 3);
        assertEquals(z, car().position.z);
        Phone.waitFor(() -> GameCanvas.countdownIndex == 4);
        driver = new Driver();
        drive(4000);
        assertTrue(game.game.car.gear >= 1);
        assertTrue(game.game.car.gearSpeed > 50 << 16);
        // Face 1's normal y within 2000 of 65536 means that face points straight up.
        assertEquals("it stands on its wheels", 65536, car().getFaceNormal(1).y, 2000);
    }

    @Test
    public void c_leftAndRightSteerOppositeWays() {
        assertTrue(turn(8) > 0);
        assertTrue(turn(2) < 0);
    }

    /** How far the heading turns in 300 ms with these key flags, positive to the left. */
    private static double turn(int flags) {
        // Keys are cleared for 300 ms before sampling the heading, then the flags are held for
        // another 300 ms.
        RaceGame.inputFlags = 0;
        Phone.pause(300);
        Vec3 before = new Vec3();
        before.set(car().getFaceNormal(2));
        RaceGame.inputFlags = flags;
        Phone.pause(300);
        RaceGame.inputFlags = 0;
        Vec3 after = car().getFaceNormal(2);
        // The y of the cross product of the two face-2 normals. It is computed in double because
        // products of 16.16 values reach about 2^32 and would overflow an int. Flag 8 gives a
        // positive turn and flag 2 a negative one.
        return (double) before.z * after.x - (double) before.x * after.z;
    }

    @Test
    public void d_key5CyclesTheThreeViews() {
        // One press of '5' puts the camera within 2 units of the car, on the negative side of face
        // 2's normal. Three presses, a full cycle of the three views, put it more than 3 units
        // along that normal.
        Phone.press('5');
        Phone.pause(100);
        Vec3 ahead = new Vec3();
        Vec3.subtract(game.game.cameraPos, car().position, ahead);
        assertTrue("on the car", Vec3.dot(ahead, car().getFaceNormal(2)) < 0 && ahead.magnitude() < 2 << 16);
        Phone.press('5');
        Phone.press('5');
        Phone.pause(100);
        Vec3.subtract(game.game.cameraPos, car().position, ahead);
        assertTrue("behind the car", Vec3.dot(ahead, car().getFaceNormal(2)) > 3 << 16);
    }

    @Test
    public void e_pauseStopsTheClockAndContinueResumesIt() {
        // LEFT_SOFT opens the pause menu and freezes elapsedMillis. Choosing row 1 twice turns
        // vibration off, and row 0 continues the race.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.pauseState);
        int time = RaceGame.elapsedMillis;
        Phone.pause(500);
        assertEquals(time, RaceGame.elapsedMillis);
        MenuTest.choose(1);
        MenuTest.choose(1);
        assertFalse("the pause menu sets vibration off", Mid.vibrationEnabled);
        MenuTest.choose(0);
        Phone.waitFor(() -> GameCanvas.pauseState == 0);
        Phone.pause(300);
        assertTrue(RaceGame.elapsedMillis > time);
    }

    @Test
    public void f_aCarOnItsRoofIsPutBackAndImpactsVibrateWhenOn() {
        assertEquals("no vibration while off", "", flip());
        Mid.vibrationEnabled = true;
        assertTrue(flip().contains("vibra"));
        Phone.waitFor(() -> car().getFaceNormal(1).y > 60000);
        drive(1500);
    }

    /** Drops the car on its roof, waits until it stands again; returns what the vibrator said. */
    private static String flip() {
        // System.out is captured because vibration appears as printed text there. It is restored
        // once the car stands again.
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said));
        RaceGame.inputFlags = 0;
        Phone.waitFor(() -> {
            // The rotation is written again on every 60 ms poll until face 1's normal y drops
            // below -60000, which is upside down.
            car().rotation.set(0, 0, 0, 65536);
            Phone.pause(60);
            return car().getFaceNormal(1).y < -60000;
        });
        // Lifting the car 3 units drops it on its roof. The wait then lasts until the game has set
        // it upright again.
        car().position.y += 3 << 16;
        Phone.waitFor(() -> car().getFaceNormal(1).y > 60000);
        System.setOut(out);
        return said.toString();
    }

    @Test
    public void fa_aCarOnItsRoofOnACurvePieceIsPutBackOnTheRoadAndDrivesOn() {
        // Drives for up to 60 s until the current race entry is a piece whose name starts with
        // "curva", then resets and flips the car there. Two seconds later the car must have moved
        // over 5 units with fewer than 4 wheels off the road.
        Phone.waitFor(() -> {
            driver.drive(game.game);
            return ((CameraPose) RaceGame.raceEntries.elementAt(RaceGame.currentEntry)).name.startsWith("curva");
        }, 60000);
        car().reset();
        flip();
        Vec3 moved = new Vec3();
        moved.set(car().position);
        drive(2000);
        Vec3.subtract(car().position, moved, moved);
        assertTrue("it drives on", moved.magnitude() > 5 << 16);
        assertTrue("its wheels are on the ground", Wheel.offRoadCount < 4);
    }

    @Test
    public void g_drivingBackOntoThePreviousPieceWarns() {
        Phone.waitFor(() -> {
            driver.drive(game.game);
            return game.game.placedCount >= 5;
        }, 60000);
        Vec3 at = new Vec3();
        at.set(car().position);
        int placed = game.game.placedCount;
        // Grid cells are 6553600 apart, which is 100 units in 16.16. Moving the car onto
        // gridPositions[0], the piece behind, drops placedCount by one and sets messageUntil ahead
        // of elapsedTime. Moving it back restores the count.
        car().position.set(game.game.gridPositions[0][0] * 6553600, at.y, game.game.gridPositions[0][1] * 6553600);
        Phone.waitFor(() -> game.game.placedCount == placed - 1);
        assertTrue(game.game.messageUntil > GameCanvas.elapsedTime);
        car().position.set(at);
        Phone.waitFor(() -> game.game.placedCount == placed);
    }

    @Test
    public void ga_theStreamedPiecesAreBoundedWhereTheyStandAndTheCarsPieceIsSeen() {
        // LEFT_SOFT pauses the race, so the pieces hold still while the translations of the first
        // three placements are compared with the x and z centres of their bounds boxes.
        Phone.press(Phone.LEFT_SOFT);
        RaceGame race = game.game;
        assertTrue(race.placedCount >= 5);
        int[] matrix = new int[16];
        Vec3 at = new Vec3();
        for (int i = 0; i < 3; i++) {
            RaceGame.piecePlacements[i].setMatrix(matrix);
            CarBody.extractTranslation(matrix, at);
            BoundsBox box = race.boundsBoxes[i];
            assertEquals(at.x, (box.min.x + box.max.x) / 2);
            assertEquals(at.z, (box.min.z + box.max.z) / 2);
        }
        // currentEntry - placedCount + 3 picks the box of the car's piece; for example, 7 - 5 + 3
        // gives box 5. cull returns 0 for a box in view.
        assertEquals(0, race.camera.frustum.cull(race.boundsBoxes[RaceGame.currentEntry - race.placedCount + 3]));
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Moves the car into the next piece until it reaches the finish. */
    static void toFinish(GameCanvas game) {
        // Each pass moves the car onto gridPositions[2], the next piece, and waits until
        // placedCount grows or the race is finished.
        while (!RaceGame.finished) {
            int placed = game.game.placedCount;
            int[] next = game.game.gridPositions[2];
            Scene car = game.game.car.scene;
            car.position.set(next[0] * 6553600, car.position.y, next[1] * 6553600);
            Phone.waitFor(() -> game.game.placedCount > placed || RaceGame.finished);
        }
    }

    @Test
    public void h_theFinishEndsTheRaceAndTheBestTimeIsKept() throws Exception {
        toFinish(game);
        int time = RaceGame.elapsedMillis;
        Phone.pause(1000);
        assertEquals("the clock stopped", time, RaceGame.elapsedMillis);
        // State 7 with selection 5 shows the times. One row must hold PLAYER with the formatted
        // race time, and after FIRE the record "sgrr" starts with that time as an int.
        Phone.waitFor(() -> GameCanvas.state == 7 && GameCanvas.selection == 5);
        boolean listed = false;
        for (String row : RaceGame.getTimeRankings()) {
            listed |= row.contains("PLAYER") && row.contains(RaceGame.formatTime(time));
        }
        assertTrue(listed);
        Phone.press(Phone.FIRE);
        MenuTest.waitMenu(11);
        assertEquals(time, Mid.openRecord("sgrr").readInt());
    }

    @Test
    public void i_exitFromThePauseOffersARetry() {
        // Pressing FIRE twice keeps the car and track and starts a new race. Pause row 2 asks
        // strings[51], FIRE confirms the exit to state 4 subScreen 3, and row 1 there restarts the
        // race with the countdown at 0.
        MenuTest.waitMenu(11);
        MenuTest.choose(0);
        Phone.waitFor(() -> GameCanvas.state == 7);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 3 && GameCanvas.raceData != null);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.choose(2);
        assertEquals(GameCanvas.strings[51], new String(MenuTest.waitScreen().bodyChars));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 4 && GameCanvas.subScreen == 3);
        MenuTest.choose(1);
        Phone.waitFor(() -> GameCanvas.state == 3 && GameCanvas.raceData != null && GameCanvas.countdownIndex == 0);
    }
}
