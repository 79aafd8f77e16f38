package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.FontMetrics;
import unnamed.SoundPlayer;

/** Job 12: hiding the app pauses it, the back key resumes; the pause menu's items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

    /**
     * Must run first, by name order: it expects a fresh launch at the sound prompt (state 22), and
     * job12PauseMenuItems goes on from the game it leaves running.
     */
    @Test
    public void job12HideShowsPauseBackResumes() throws Exception {
        // Music on at the sound prompt, so hiding stops it and resuming plays the scene's again.
        waitState(22);
        frames(10);
        tap(70, 150);
        waitState(2);
        frames(25);
        newGame();
        // The host's own path when its window is minimised and restored.
        MIDletAccess host = pause();
        // Restoring does not resume: the game stays on the pause screen until the player chooses
        // to go on.
        host.startApp();
        int x = CGame.player.posXFixed;
        hold(54, 10);
        assertEquals("the game stands still while paused", x, CGame.player.posXFixed);
        // The left corner is not "back": still paused. Back by key resumes.
        tap(20, 220);
        assertTrue(CGame.paused);
        press(7);
        waitFor(() -> !CGame.paused, 5000);
        assertEquals(4, CGame.state);
        assertTrue(SoundPlayer.enabled);
        hold(54, 10);
        // It moves again, so the pause froze the game, not the key.
        assertTrue(CGame.player.posXFixed > x);
        // Hidden again, the back corner of the pause screen resumes by touch.
        pause();
        // The right corner at (380, 225) is back on the pause screen; (20, 220) above is not.
        tap(380, 225);
        waitFor(() -> !CGame.paused, 5000);
        assertEquals(4, CGame.state);
    }

    /**
     * Hides the app by the host's path and waits for a paused frame: the first paused frame loads
     * the pause image, dropped here beforehand, and frames are painted one after another, so once
     * it is loaded the frame that was in progress when the game was paused has ended.
     */
    static MIDletAccess pause() throws Exception {
        // Dropping the image makes its reload mark the first paused frame; left loaded from an
        // earlier pause, the wait below would pass at once.
        final Field image = CGame.class.getDeclaredField("pauseImage");
        image.setAccessible(true);
        image.set(null, null);
        MIDletAccess host = MIDletBridge.getMIDletAccess(CMIDlet.instance);
        host.pauseApp();
        // pauseApp sets the flag before any frame is painted.
        assertTrue(CGame.paused);
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    // Field.get throws a checked exception; it is turned into a test failure.
                    return image.get(null) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        return host;
    }

    /** Walks left onto the town NPC whose script is PAUSE (first into the town, as the door leads). */
    static void toPauseMenu() throws InterruptedException {
        // Already in the town, the hero is walked straight to the NPC; from any other scene the
        // game is reloaded into the town and waited for until playable.
        if (CGame.sceneId != 3) {
            CGame.saveAndReload(3, 136, 360, 0, true);
            waitState(3);
            waitFor(new Condition() {
                public boolean holds() {
                    return CGame.state == 4 && CGame.sceneId == 3;
                }
            }, 30000);
        }
        hold(54, 2);
        // Held until the pause menu (state 7) opens, and released only then.
        CMIDlet.canvas.keyPressed(52);
        waitState(7);
        CMIDlet.canvas.keyReleased(52);
        frames(5);
    }

    /** Taps pause-menu row i twice: the first tap highlights it, the second confirms it. */
    static void tapRow(int i) throws InterruptedException {
        int h = FontMetrics.lineHeight + 5;
        // With lineHeight 15, h is 20: the four rows start at (240 - 80 - 20) / 2 + 6 = 76, so row
        // 1's centre is 76 + 20 + 10 = 106.
        int y = (240 - 4 * h - 20) / 2 + 6 + h * i + h / 2;
        tap(200, y);
        tap(200, y);
    }

    @Test
    public void job12PauseMenuItems() throws Exception {
        // Read before anything else: this test relies on the game the first test left running.
        long gold = CGame.player.gold;
        // Continue by keys (down, up, confirm) goes back to play; back does too.
        toPauseMenu();
        press(56);
        press(50);
        press(53);
        waitState(4);
        toPauseMenu();
        press(7);
        waitState(4);
        // The portable shop by touch.
        toPauseMenu();
        tapRow(1);
        waitState(20);
        // Panel 11 is the same panel the town shop opens.
        assertEquals(11, MenuController.panelId);
        press(7);
        waitState(4);
        // Buy gold by keys and double experience by touch ask the billing stand-in; unpaid, they
        // land in the SMS shop and grant nothing.
        toPauseMenu();
        // Two steps down reach row 2, buy gold; row 3 below it is double experience.
        press(56);
        press(56);
        press(53);
        waitFor(new Condition() {
            public boolean holds() {
                // Panel 16 is the SMS shop; it is reached unpaid, since nothing here calls
                // LTSMSDX.answerPaid(true).
                return CGame.state == 20 && MenuController.panelId == 16;
            }
        }, 5000);
        assertEquals(gold, CGame.player.gold);
        press(7);
        waitState(4);
        toPauseMenu();
        tapRow(3);
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.state == 20 && MenuController.panelId == 16;
            }
        }, 5000);
        assertFalse(MenuController.alreadyBought);
    }
}
