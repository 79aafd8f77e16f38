package game;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

import unnamed.InputState;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it the way a
 * player does: key presses and taps on CMIDlet.canvas, one frame being 50 ms.
 */
public abstract class GameHarness {

    public interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startGame() throws Exception {
        // The emulator starts once per JVM. Later test classes reuse the running MIDlet and find
        // it in whatever state the previous class left.
        if (CMIDlet.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "400",
                    "240", "game.CMIDlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return CMIDlet.canvas != null;
            }
        }, 10000);
    }

    static void frames(int n) throws InterruptedException {
        // Timing is by wall clock on the assumption of 50 ms frames. The game runs on its own
        // thread, so every wait is approximate.
        Thread.sleep(n * 50L);
    }

    static void press(int keyCode) throws InterruptedException {
        CMIDlet.canvas.keyPressed(keyCode);
        // The key is held three frames so the game loop sees it down. The two frames after release
        // give it time to react.
        frames(3);
        CMIDlet.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void hold(int keyCode, int n) throws InterruptedException {
        CMIDlet.canvas.keyPressed(keyCode);
        frames(n);
        CMIDlet.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) throws InterruptedException {
        CMIDlet.canvas.pointerPressed(x, y);
        frames(3);
        CMIDlet.canvas.pointerReleased(x, y);
        frames(2);
    }

    static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // Fails at the deadline with the current state instead of hanging; otherwise polls
            // every 20 ms.
            assertTrue("timed out; state " + CGame.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                // 20 s covers the slowest screen changes used by the tests.
                return CGame.state == state;
            }
        }, 20000);
    }

    /** Logo, then "no" at the sound prompt, then the main menu. */
    static void toMainMenu() throws InterruptedException {
        waitState(22);
        frames(10);
        press(7);
        waitState(2);
        frames(25);
    }

    /** From the main menu: start, skip the story, play the first scene. */
    static void newGame() throws InterruptedException {
        press(5);
        frames(5);
        press(35);
        waitFor(new Condition() {
            public boolean holds() {
                // Waits for play (state 4) in scene 2; up to 30 s because the story and loading
                // come first.
                return CGame.state == 4 && CGame.sceneId == 2;
            }
        }, 30000);
        frames(10);
        // Input is cleared once play has begun, before the test's first key.
        InputState.clear();
    }

    static void walkUntil(int key, Condition c) throws InterruptedException {
        CMIDlet.canvas.keyPressed(key);
        waitFor(c, 60000);
        CMIDlet.canvas.keyReleased(key);
    }

    static int x() {
        return CGame.player.posXFixed >> 8;
    }

    /** Walks right by keys through dialogs (confirm), quest screens (confirm, back) and shops (back). */
    static void walkRight(Condition until) throws InterruptedException {
        // At most 200 steps, each handled by the current state. Play walks 3 frames; state 14
        // confirms then goes back; state 20 goes back; anything else confirms.
        for (int i = 0; i < 200 && !until.holds(); i++) {
            if (CGame.state == 4) {
                hold(54, 3);
            } else if (CGame.state == 14) {
                press(53);
                press(7);
            } else if (CGame.state == 20) {
                press(7);
            } else {
                press(53);
            }
        }
        assertTrue("walk timed out; state " + CGame.state, until.holds());
    }

    /** In-game menu by key; system page and its "main menu" row by touch; it asks, 5 confirms. */
    static void backToMainMenu() throws InterruptedException {
        // Key 7 opens the menu; a stray pause screen (state 7) is left with the same key.
        for (int i = 0; i < 20 && CGame.state != 20; i++) {
            if (CGame.state == 4 || CGame.state == 7) {
                press(7);
            }
            frames(5);
        }
        // x 365 = 35 + 66 * 5, the sixth bar button.
        tap(365, 15);
        // Two taps on the same row: the first selects it and the second presses it.
        tap(200, 137);
        tap(200, 137);
        // If the menu still shows after the taps, the confirmation question is answered with key
        // 53.
        if (CGame.state == 20) {
            press(53);
        }
        waitState(2);
        frames(25);
    }

    /** Waits for the in-game menu (state 20) on the given page. */
    static void waitMenu(int panel) throws InterruptedException {
        // 5 s limit.
        waitFor(() -> CGame.state == 20 && MenuController.panelId == panel, 5000);
    }
}
