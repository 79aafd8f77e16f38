package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActionIds;
import unnamed.Entity;
import unnamed.HeroScene;
import unnamed.ItemTable;

/** Job 3: playing a scene with keys and the on-screen buttons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

    static HeroScene hero() {
        return CGame.player;
    }

    /**
     * Positions are fixed point with 8 fraction bits: 93952 >> 8 = 367, the ground height these
     * tests wait for.
     */
    static int y() {
        return hero().posYFixed >> 8;
    }

    /**
     * True if any entry in the entity's private floatTexts still holds this text; each entry is a
     * String[] with the text at index 0.
     */
    static boolean floatText(Entity e, String text) throws Exception {
        Field f = Entity.class.getDeclaredField("floatTexts");
        f.setAccessible(true);
        Vector v = (Vector) f.get(e);
        for (int i = 0; i < v.size(); i++) {
            if (text.equals(((String[]) v.elementAt(i))[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Landed means back on the ground row (y 367) and standing (action 0).
     */
    static void waitLanded() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return y() == 367 && hero().actionId == 0;
            }
        }, 5000);
    }

    /**
     * The MP this test expects a spell to cost: column 6 of its row in ItemTable.spellData plus
     * 20.
     */
    static int mpCost(int spell) {
        return ItemTable.spellData[hero().spells[spell].getIndex()][6] + 20;
    }

    /**
     * Runs before job3QuickPotionAndSkillRefused by name order; that test goes on from the game
     * this one leaves.
     */
    @Test
    public void job3PlayKeysAndTouch() throws Exception {
        toMainMenu();
        newGame();
        // Walk right, then turn and walk left (keys), then right again by the d-pad.
        int x0 = x();
        hold(54, 6);
        // Facing is 1 for right and -1 for left.
        assertTrue(x() > x0 && hero().getFacing() == 1);
        int x1 = x();
        hold(52, 6);
        assertTrue(x() < x1 && hero().getFacing() == -1);
        x1 = x();
        // (60, 200) is the d-pad's right side, held for six frames.
        CMIDlet.canvas.pointerPressed(60, 200);
        frames(6);
        CMIDlet.canvas.pointerReleased(60, 200);
        frames(3);
        assertTrue("d-pad right", x() > x1 && hero().getFacing() == 1);
        // Jump, then a second jump in the air climbs higher than one jump does.
        waitLanded();
        press(50);
        assertTrue(y() < 367 && !HeroScene.doubleJumpUsed);
        press(50);
        assertTrue("double jump", HeroScene.doubleJumpUsed);
        int top = 367;
        // Polls until landed and standing; y grows downward, so the smallest y seen is the peak.
        while (y() < 367 || hero().actionId != 0) {
            top = Math.min(top, y());
            Thread.sleep(20);
        }
        // The peak must be more than 70 px above the ground, that is y below 297.
        assertTrue("peak " + top, top < 367 - 70);
        assertFalse(HeroScene.doubleJumpUsed);
        // Jump by the on-screen '2' button, then attack in the air.
        CMIDlet.canvas.pointerPressed(38, 170);
        frames(2);
        CMIDlet.canvas.pointerReleased(38, 170);
        assertTrue(y() < 367);
        // The attack key is held until either the air attack animation shows or the hero lands;
        // the assert after it tells which.
        CMIDlet.canvas.keyPressed(53);
        waitFor(new Condition() {
            public boolean holds() {
                return hero().animKind == ActionIds.ANIMS[3][3] || y() == 367;
            }
        }, 2000);
        CMIDlet.canvas.keyReleased(53);
        assertEquals("air attack", ActionIds.ANIMS[3][3], hero().animKind);
        waitLanded();
        // Crouch with down, stand with up (no one-way platform tile 17 in the data to drop through).
        press(56);
        assertEquals(9, hero().actionId);
        waitFor(new Condition() {
            public boolean holds() {
                return hero().animKind == ActionIds.ANIMS[9][0];
            }
        }, 2000);
        press(50);
        waitLanded();
        // Attack, and a second press within the combo window goes on to the next blow.
        press(53);
        assertEquals(3, hero().actionId);
        int first = hero().animKind;
        press(53);
        // The combo keeps action 3 but changes the animation.
        assertTrue("combo", hero().actionId == 3 && hero().animKind != first);
        waitLanded();
        // Attack by the on-screen fire button.
        tap(376, 216);
        assertEquals(3, hero().actionId);
        waitLanded();
        // Skill '9' then skill '7' (the '7' one by touch) each cost their MP.
        int mp = hero().stats[2];
        int cost = mpCost(0);
        press(57);
        // One point of slack below the full cost is allowed.
        assertTrue("mp " + hero().stats[2], hero().stats[2] <= mp - cost + 1);
        waitLanded();
        mp = hero().stats[2];
        cost = mpCost(1);
        // Otherwise the second spell would be refused, as the next test shows.
        assertTrue(mp >= cost);
        tap(344, 176);
        assertTrue("mp " + hero().stats[2], hero().stats[2] <= mp - cost + 1);
        waitLanded();
        // Map overlay by key '0', off again by its icon.
        press(48);
        assertTrue(CGame.mapOverlay);
        tap(280, 15);
        assertFalse(CGame.mapOverlay);
        // The form switch (left soft key) swaps the hero and the stats set.
        short[] before = hero().stats;
        press(6);
        assertEquals(11, hero().animSetId);
        // The arrays are compared by identity: the form switch swaps which array stats refers to.
        assertTrue(hero().stats == hero().statsAlt && before != hero().stats);
        press(6);
        assertEquals(0, hero().animSetId);
        assertTrue(hero().stats == hero().statsBase);
    }

    @Test
    public void job3QuickPotionAndSkillRefused() throws Exception {
        waitLanded();
        // No potion in the bag: the potion keys only say so.
        assertNull(hero().bagItems.get("4096"));
        press(42);
        assertTrue(floatText(hero(), "没药剂了"));
        assertEquals(0, hero().bagItems.size());
        // A skill without enough MP is refused and costs nothing.
        while (hero().stats[2] >= mpCost(0)) {
            press(57);
            waitLanded();
        }
        int mp = hero().stats[2];
        press(57);
        assertTrue(floatText(hero(), "魔法不足"));
        // Refused means no spell animation and no MP taken.
        assertTrue(hero().animKind != ActionIds.ANIMS[12][0] && hero().stats[2] >= mp);
    }
}
