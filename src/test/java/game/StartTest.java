package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SoundPlayer;

/** Jobs 1 and 2: the start (logo, sound prompt, main menu) and the main menu's items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    /**
     * Must run first, by name order, on a fresh launch: the logo (0) or already the sound prompt
     * (22).
     */
    @Test
    public void job1StartLogoSoundPromptMenu() throws Exception {
        assertTrue(CGame.state == 0 || CGame.state == 22);
        waitState(22);
        frames(10);
        tap(70, 150);
        waitState(2);
        assertTrue(SoundPlayer.enabled);
        // The menu's music starts after state 2 is set, once its player has opened.
        waitFor(new Condition() {
            public boolean holds() {
                return music() != null && music().getState() == Player.STARTED;
            }
        }, 10000);
    }

    /**
     * The private static music player; null once music is turned off.
     */
    private static Player music() {
        try {
            Field f = SoundPlayer.class.getDeclaredField("music");
            f.setAccessible(true);
            return (Player) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job2MainMenuItems() throws Exception {
        // Goes on from the main menu job1 reaches.
        frames(25);
        // Continue with no save shows the notice; back closes it.
        press(56);
        press(53);
        assertEquals(2, CGame.state);
        press(7);
        // Help by keys, about by touch, then music off.
        press(56);
        press(53);
        waitState(9);
        press(7);
        waitState(2);
        // Row 3 (about) at 26 + 78 + 12 = 116; row 4 (music) below is at 142.
        tap(200, 26 + 26 * 3 + 12);
        waitState(10);
        press(7);
        waitState(2);
        tap(200, 26 + 26 * 4 + 12);
        waitState(21);
        tap(300, 130);
        assertFalse(SoundPlayer.enabled);
        assertNull(music());
        press(7);
        waitState(2);
        // Exit asks first; confirming ends the MIDlet.
        tap(380, 30);
        waitState(8);
        press(53);
        frames(5);
        // Must run last: confirming exit stops the game loop.
        assertFalse(CGame.running);
    }
}
