package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Script;
import unnamed.UiForm;

/** Job 13: the character select that a town NPC's script (CHARSELECT) opens. */
public class CharacterTest extends GameHarness {

    /** Taps hero i's cell of the character-select form. */
    static void tapHero(int i) throws InterruptedException {
        // Cell 10 + i of form 10. The tap goes to the cell's centre, moved from form to screen
        // coordinates by the form's offset. Example: bounds {100, 40, 60, 80} with offsets 0 gives
        // a tap at (130, 80).
        short[] b = UiForm.getCellBounds(10, 10 + i);
        tap(b[0] + b[2] / 2 - UiForm.offsetX, b[1] + b[3] / 2 - UiForm.offsetY);
    }

    @Test
    public void job13CharacterSelect() throws Exception {
        toMainMenu();
        newGame();
        // Into the town as the scene-2 door leads, then left past the pause NPC (back resumes) to
        // the NPC whose script is CHARSELECT.
        PauseTest.toPauseMenu();
        press(7);
        // Key 52 is held rather than pressed, so the hero keeps walking until the select page
        // (panel 10) opens. It is released only then.
        CMIDlet.canvas.keyPressed(52);
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.state == 20 && MenuController.panelId == 10;
            }
        }, 5000);
        CMIDlet.canvas.keyReleased(52);
        frames(5);
        assertTrue(MenuController.unlocked[1]);
        assertFalse(MenuController.unlocked[0]);
        // Hero 0 is locked: confirming it (key, then touch on the highlighted hero) is refused
        // with a notice, and nothing changes.
        press(6);
        waitState(31);
        press(7);
        waitState(20);
        tapHero(0);
        waitState(31);
        press(7);
        waitState(20);
        assertEquals(10, MenuController.panelId);
        assertEquals(0, CGame.player.stats[37]);
        // Hero 1 by touch: the first tap highlights, the second picks it; play goes on.
        tapHero(1);
        // The state is still 20 after one tap, which shows the first tap only highlights.
        assertEquals(20, CGame.state);
        tapHero(1);
        waitState(4);
        assertEquals(1, Script.variables[23]);
        assertEquals(1, CGame.player.stats[37]);
        assertSame(CGame.player.statsAlt, CGame.player.stats);
    }
}
