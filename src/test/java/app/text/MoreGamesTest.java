/*
 * Reaches the main menu on the shared game and opens row 3, more games, once for each setting of
 * Mid.moreGamesEnabled. With it off, the screen shows strings[49] and RIGHT_SOFT goes back. With
 * it on, the screen shows strings[48] and FIRE ends the game, so the test waits for running to go
 * false.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

/** More games, with the setting off and then on. */
public class MoreGamesTest {

    @Test
    public void offShowsAMessageAndOnOpensThePortalAndEnds() {
        final GameCanvas game = Phone.start();
        MenuTest.toMainMenu(game);
        Mid.moreGamesEnabled = false;
        MenuTest.choose(3);
        assertEquals(GameCanvas.strings[49], new String(MenuTest.waitScreen().bodyChars));
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.waitMenu(0);
        Mid.moreGamesEnabled = true;
        MenuTest.choose(3);
        assertEquals(GameCanvas.strings[48], new String(MenuTest.waitScreen().bodyChars));
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !GameCanvas.running;
            }
        });
    }
}
