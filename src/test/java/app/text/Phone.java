/*
 * Boots the game headless at most once per JVM, and gives the tests key presses and polling waits
 * on its canvas, Mid.game.
 */
package app.text;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

import z.playw.pureRally3d.Mid;

/**
 * Starts the game once per test JVM in MicroEmulator without a window, with the shipped .jad,
 * and presses its keys.
 */
final class Phone {

    /**
     * Negative codes are used for the soft keys, FIRE and the arrows; digit and other keys are
     * passed as their characters, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet (once) and waits for its canvas to run. */
    static GameCanvas start() {
        if (Mid.game == null) {
            // Record stores live in memory, classes come from the system loader so the tests share
            // the game's static fields, and the screen is 240x320.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad",
                    "src/main/jad/game.jad", "z.playw.pureRally3d.Mid"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return Mid.game != null && GameCanvas.running;
            }
        });
        return Mid.game;
    }

    static void press(int key) {
        // The pauses give the game time to see the key held and then released before the next
        // press.
        Mid.game.keyPressed(key);
        pause(60);
        Mid.game.keyReleased(key);
        pause(120);
    }

    static void waitFor(Condition condition) {
        waitFor(condition, 20000);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails the test once the deadline passes; the one-argument form
        // allows 20 seconds.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
