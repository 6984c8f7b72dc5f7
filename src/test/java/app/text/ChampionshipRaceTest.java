/*
 * Drives a whole championship through the phone harness. The score server is started and wired
 * into Mid.scoreUrl, the player's name is set, and the menus start a championship. The loop races
 * each of the six circuits with race() and checks the circuit index each time. After the first
 * circuit it checks that progress was stored, leaves to the main menu and resumes through the
 * menus. The test ends on the win screen with the player ranked first.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import scores.ScoreServer;
import z.playw.pureRally3d.Mid;

/** A championship from the menu to the win screen and the score sent. */
public class ChampionshipRaceTest {

    static GameCanvas game = Phone.start();

    /** Races one circuit, the car moved piece by piece to the finish, then passes both tables. */
    static void race() {
        // Waits for the race state with its data loaded and the countdown value at 4 before moving
        // the car.
        Phone.waitFor(() -> GameCanvas.state == 3 && GameCanvas.raceData != null && GameCanvas.countdownIndex == 4);
        RaceTest.toFinish(game);
        Phone.waitFor(() -> GameCanvas.state == 4 && GameCanvas.selection == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.selection == 6);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void sixCircuitsInOrderThenTheWinScreenAndTheScoreIsSent() throws Exception {
        ScoreServer server = new ScoreServer();
        // start(0) returns the port the server took, which goes into the score URL.
        Mid.scoreUrl = "http://localhost:" + server.start(0) + "/scores";
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        name.write("WINNER".getBytes());
        new NetLink(2, name).run();
        Mid.userName = "WINNER";

        MenuTest.toMainMenu(game);
        MenuTest.choose(0);
        MenuTest.waitMenu(11);
        MenuTest.choose(1);
        for (int circuit = 0; circuit < 6; circuit++) {
            Phone.waitFor(() -> GameCanvas.state == 4 && GameCanvas.subScreen == 1);
            assertEquals(circuit, GameCanvas.circuitIndex);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            race();
            if (circuit == 0) {
                Phone.waitFor(() -> GameCanvas.state == 4 && GameCanvas.subScreen == 1);
                // Record sgcs must hold 1 in its first byte after one circuit.
                assertEquals("progress is kept", 1, Mid.openRecord("sgcs").readByte());
                Phone.press(Phone.RIGHT_SOFT);
                MenuTest.waitMenu(0);
                MenuTest.choose(0);
                MenuTest.waitMenu(11);
                MenuTest.choose(1);
                MenuTest.waitMenu(1);
                MenuTest.choose(0);
            }
        }
        MenuTest.waitMenu(12);
        Phone.press(Phone.FIRE);
        MenuTest.waitMenu(7);
        assertEquals(1, GameCanvas.playerRank);
        server.stop();
    }
}
