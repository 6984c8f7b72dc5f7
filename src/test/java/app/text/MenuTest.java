/*
 * Walks one shared running game through its first-start questions and menus with simulated key
 * presses and taps, and checks GameCanvas's static fields after each step. The tests run in name
 * order because each starts where the previous one stopped, back on main menu 0, and the last one
 * ends the game. waitMenu and waitScreen poll until a given menu, or any text screen, is up.
 * choose moves the bar to the top first, so rows count from there. OnlineTest, RaceTest and
 * MoreGamesTest reuse these helpers.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pureRally3d.Mid;

/**
 * The intro, the language and sound questions, the main menu, options, help, about and exit, in
 * the order a new player meets them, on one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Phone.start boots the MIDlet only while Mid.game is still null, so every test class in the
     * JVM shares this canvas and its static state.
     */
    static GameCanvas game = Phone.start();

    static void waitMenu(final int index) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // A non-null game.menu means a text screen covers the menu. A menu therefore
                // counts as shown only when state is 2, the index matches and no such screen is
                // up.
                return GameCanvas.state == 2 && GameCanvas.menuIndex == index && game.menu == null;
            }
        });
    }

    static TextScreen waitScreen() {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.menu != null;
            }
        });
        return game.menu;
    }

    /** From the intro of a first start: English, sound off, to the main menu. */
    static void toMainMenu(GameCanvas started) {
        game = started;
        Phone.press(Phone.FIRE);
        waitMenu(3);
        choose(0);
        waitMenu(4);
        choose(1);
        waitMenu(0);
    }

    /** Selects a row of the menu shown, counted from its top. */
    static void choose(int row) {
        // Six UP presses put the bar on the top row whatever was selected before, so the DOWN
        // presses that follow count from row 0.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.UP);
        }
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_introThenLanguageThenSoundThenMainMenu() throws Exception {
        assertEquals("the logo intro plays", 0, GameCanvas.state);
        toMainMenu(game);
        assertFalse(Mid.soundEnabled);
        assertEquals("PLAY", GameCanvas.strings[GameCanvas.currentRow[0]]);
        // Clearing the language and running the private loadConfig by reflection shows that the
        // choice was read back from the record store.
        Mid.language = -1;
        Method load = Mid.class.getDeclaredMethod("loadConfig");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals("the next start remembers the language", 0, Mid.language);
    }

    @Test
    public void b_upAndDownMoveTheBarAndTheIcon() {
        Phone.press(Phone.DOWN);
        game.paint(Image.createImage(240, 320).getGraphics());
        assertSame("the options icon", game.buttonImages[1], GameCanvas.currentButton);
        Phone.press(Phone.UP);
        game.paint(Image.createImage(240, 320).getGraphics());
        assertSame("the play icon", game.buttonImages[0], GameCanvas.currentButton);
    }

    @Test
    public void c_optionsSetSoundAndLanguage() {
        // Options is menu 2. Its row 0 asks the sound question (menu 4) and its row 1 the language
        // question (menu 3), and each answer returns to options.
        choose(1);
        waitMenu(2);
        choose(0);
        waitMenu(4);
        choose(0);
        waitMenu(2);
        assertTrue(Mid.soundEnabled);
        choose(1);
        waitMenu(3);
        choose(1);
        waitMenu(2);
        assertEquals(1, Mid.language);
        assertEquals("JUGAR", GameCanvas.strings[1]);
        choose(1);
        waitMenu(3);
        // Only one UP is pressed before FIRE here; the check that strings[1] reads "PLAY" again
        // shows it reached row 0, English.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitMenu(2);
        assertEquals("PLAY", GameCanvas.strings[1]);
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void d_helpShowsTwoScreensAndLongTextScrolls() {
        // Help is row 4 and opens menu 5 with two entries. The body of row 0, strings[36], is long
        // enough to scroll, so one DOWN moves scrollOffset above 0.
        choose(4);
        waitMenu(5);
        choose(0);
        TextScreen screen = waitScreen();
        assertEquals(GameCanvas.strings[36], new String(screen.bodyChars));
        assertTrue(screen.scrollable);
        Phone.press(Phone.DOWN);
        assertTrue(screen.scrollOffset > 0);
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(5);
        choose(1);
        screen = waitScreen();
        assertEquals(GameCanvas.strings[35], new String(screen.titleChars));
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(5);
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void e_aboutShowsTheVersion() {
        choose(5);
        TextScreen screen = waitScreen();
        assertTrue(new String(screen.bodyChars).contains("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void f_exitAsksAndYesEndsTheGame() {
        // A tap at (200, 300), near the lower right of the 240x320 screen, opens the exit
        // question, whose body is strings[50].
        game.pointerPressed(200, 300);
        game.pointerReleased(200, 300);
        TextScreen screen = waitScreen();
        assertEquals(GameCanvas.strings[50], new String(screen.bodyChars));
        // RIGHT_SOFT on the question declines it and the game keeps running. On the main menu the
        // same key asks again, and FIRE then confirms, ending the game.
        Phone.press(Phone.RIGHT_SOFT);
        waitMenu(0);
        assertTrue(GameCanvas.running);
        Phone.press(Phone.RIGHT_SOFT);
        assertNotNull(waitScreen());
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !GameCanvas.running;
            }
        });
    }
}
