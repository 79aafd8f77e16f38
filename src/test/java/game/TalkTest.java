package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Camera;
import unnamed.DataRecord;
import unnamed.Entity;
import unnamed.Script;

/**
 * Job 5: an NPC's dialog with portrait, a choice whose answers lead apart, a camera pan, a keyframe
 * scene, scripted moves, a door.
 */
public class TalkTest extends GameHarness {

    /**
     * Condition that holds while the game is in the given state.
     */
    static Condition inState(final int state) {
        return new Condition() {
            public boolean holds() {
                return CGame.state == state;
            }
        };
    }

    @Test
    public void job5DialogChoicePanAndDoor() throws Exception {
        toMainMenu();
        newGame();
        // The on-screen right button walks the hero into the NPC: dialog 0 with portrait 1.
        CMIDlet.canvas.pointerPressed(67, 200);
        waitState(15);
        CMIDlet.canvas.pointerReleased(67, 200);
        assertEquals(0, CGame.dialogIndex);
        assertEquals(1, CGame.portraitAction);
        press(53);
        waitState(18);
        // "No" (down, fire): the camera pans towards the enemy, then a second dialog, no quest.
        int cameraX = Camera.cameraX;
        press(56);
        press(53);
        // State 17 is the pan, after which the second dialog opens (15).
        waitState(17);
        waitState(15);
        assertEquals(1, CGame.dialogIndex);
        assertTrue(Camera.cameraX > cameraX + 40);
        press(53);
        // The keyframe scene (state 19) plays, then hands back to the script (16).
        waitState(19);
        // The keyframe scene goes back to the script's state, 16, when it ends.
        assertEquals(16, CGame.previousState);
        // actorSlots maps the script's actor slot 1 to its index in actors.
        final Entity npc = CGame.actors[CGame.actorSlots[1]];
        final int npcX = npc.posXFixed >> 8;
        final int heroX = x();
        waitFor(() -> npc.moving, 5000);
        assertEquals(-1, CGame.scriptGroup);
        // MOVE, ANIM, WAIT: the NPC walks 32 px left and plays animation 1 twice; the hero is held
        // until both end.
        CMIDlet.canvas.keyPressed(52);
        waitFor(() -> !npc.moving, 5000);
        assertEquals(npcX - 32, npc.posXFixed >> 8);
        waitFor(() -> npc.sprite.action == 1, 5000);
        assertTrue(npc.scriptAnimPlaying);
        CMIDlet.canvas.keyReleased(52);
        assertEquals(heroX, x());
        waitFor(() -> Script.current == null && CGame.state == 4, 5000);
        assertEquals(0, npc.sprite.action);
        // Walk off and back; "yes" opens the quest list instead.
        hold(52, 10);
        assertTrue(x() < heroX);
        // "No" gave no quest: status is still 0.
        assertEquals(0, DataRecord.records[0].status);
        walkUntil(54, inState(15));
        press(53);
        waitState(18);
        press(53);
        waitState(14);
        press(7);
        waitState(4);
        // The door at the far right leads to the town, where the hero arrives at (136, 367).
        walkUntil(54, new Condition() {
            public boolean holds() {
                return CGame.sceneId == 3 && CGame.state == 4;
            }
        });
        assertEquals(136, CGame.player.posXFixed >> 8);
    }
}
