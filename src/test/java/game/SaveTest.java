/*
 * Checks that the town save point writes a save and that Continue restores position, gold, bag,
 * quest status and script variables, then that New Game over a save asks before deleting it. The
 * methods run in name order and share the running game: job9b starts where job9a's Continue left
 * the hero, standing at the save point.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DataRecord;
import unnamed.SaveStore;
import unnamed.Script;

/** Job 9: the town's save point writes the stores; Continue brings the game back as saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {

    @Test
    public void job9aSaveAndContinue() throws Exception {
        toMainMenu();
        newGame();
        assertFalse(SaveStore.hasSaveRecord());
        // A marked value that the save must carry, since it is zeroed again before Continue.
        Script.variables[5] = 42;
        walkRight(new Condition() {
            public boolean holds() {
                return CGame.sceneId == 3 && CGame.state == 15;
            }
        });
        assertTrue("save point reached", SaveStore.hasSaveRecord());
        int savedX = x();
        int savedY = CGame.player.posYFixed;
        long gold = CGame.player.gold;
        int bag = CGame.player.bagItems.size();
        // Copied because the array itself is changed later in this test; the copy holds the values
        // as saved.
        short[] vars = (short[]) Script.variables.clone();
        assertEquals(1, DataRecord.records[0].status);
        assertTrue(gold > 0 && bag > 0);
        press(53);
        waitState(4);
        frames(10);
        // Moves the hero off the saved spot, so an equal x after Continue can only come from the
        // load.
        hold(52, 10);
        assertTrue("walked away " + x(), x() < savedX);
        backToMainMenu();
        // Both are reset so the equal values asserted after Continue must come from the store.
        Script.variables[5] = 0;
        DataRecord.records[0].status = 0;
        // Continue by touch (the highlighted entry once a save exists).
        tap(200, 26 + 26 + 12);
        // Either state may appear, since the restored hero stands on the save point, whose dialog
        // may open again.
        waitFor(new Condition() {
            public boolean holds() {
                return (CGame.state == 4 || CGame.state == 15) && CGame.sceneId == 3;
            }
        }, 30000);
        frames(5);
        assertEquals(savedX, x());
        assertEquals(savedY, CGame.player.posYFixed);
        assertEquals(gold, CGame.player.gold);
        assertEquals(bag, CGame.player.bagItems.size());
        assertEquals(1, DataRecord.records[0].status);
        assertArrayEquals(vars, Script.variables);
    }

    @Test
    public void job9bNewGameOverSaveAsksFirst() throws Exception {
        // Continued onto the save point, which saves again and tells so.
        waitState(15);
        press(53);
        waitState(4);
        backToMainMenu();
        press(50);
        press(53);
        frames(5);
        // State 2 remains the main menu, so the confirmation shows over it.
        assertEquals("asks before starting over", 2, CGame.state);
        press(7);
        assertTrue("cancel keeps the save", SaveStore.hasSaveRecord());
        press(53);
        frames(5);
        press(53);
        frames(5);
        assertFalse("confirm deletes the save", SaveStore.hasSaveRecord());
        // A store that nothing can be written to reports the failure.
        assertFalse(SaveStore.saveRecord("CL_GAME_NONE", 1));
    }
}
