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
        Thread.sleep(n * 50L);
    }

    static void press(int keyCode) throws InterruptedException {
        CMIDlet.canvas.keyPressed(keyCode);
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
            assertTrue("timed out; state " + CGame.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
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
                return CGame.state == 4 && CGame.sceneId == 2;
            }
        }, 30000);
        frames(10);
        InputState.clear();
    }
}
