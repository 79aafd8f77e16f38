package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lt.sms.dx.LTSMSDX;

/** Job 11: the SMS products ask the billing stand-in; the chapter gate stops an unowned chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest extends GameHarness {

    /**
     * Panel 16 of the menu state is the mall page these steps return to.
     */
    static void inMall() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.state == 20 && MenuController.panelId == 16;
            }
        }, 5000);
    }

    @Test
    public void job11aMallProductsAskBilling() throws Exception {
        toMainMenu();
        newGame();
        walkRight(new Condition() {
            public boolean holds() {
                return CGame.sceneId == 3 && CGame.state == 4;
            }
        });
        frames(10);
        // The HUD mall icon stays shut while character 0 is not bought.
        tap(320, 17);
        assertEquals(4, CGame.state);
        // The pause NPC left of the town's entry: pause menu, "buy gold" by keys, unpaid.
        for (int i = 0; i < 20 && CGame.state == 4; i++) {
            // Walks left 3 frames at a time, at most 20 steps, until something interrupts play.
            hold(52, 3);
        }
        waitState(7);
        long gold = CGame.player.gold;
        int bag = CGame.player.bagItems.size();
        press(56);
        press(56);
        press(53);
        // An unpaid answer leaves the mall open with gold unchanged.
        inMall();
        assertEquals(gold, CGame.player.gold);
        // Gem pack by touch (select, then press), unpaid: nothing comes.
        tap(236, 92);
        tap(236, 92);
        inMall();
        assertEquals(bag, CGame.player.bagItems.size());
        // Paid answers are limited to the try, and the finally restores unpaid ones even on
        // failure.
        try {
            LTSMSDX.answerPaid(true);
            tap(52, 92);
            tap(52, 92);
            inMall();
            // The paid gold product adds exactly 2000.
            assertEquals(gold + 2000, CGame.player.gold);
            tap(144, 92);
            tap(144, 92);
            inMall();
            assertTrue(MenuController.alreadyBought);
        } finally {
            LTSMSDX.answerPaid(false);
        }
        // Double experience a second time only shows the notice.
        tap(144, 92);
        waitState(31);
        press(7);
        inMall();
        press(7);
        waitState(4);
    }

    @Test
    public void job11bChapterGateStopsUnowned() throws Exception {
        // Relies on the previous test leaving the hero in the town at play (name order). Walking
        // right reaches the chapter gate.
        walkRight(new Condition() {
            public boolean holds() {
                return CGame.state == 40;
            }
        });
        assertEquals(3, CGame.sceneId);
        // Activate by key and by touch, unpaid: the gate stays and nothing is owned.
        press(6);
        waitState(40);
        // The unpaid key activation leaves character 0 unowned.
        assertFalse(MenuController.characterOwned[0]);
        tap(110, 194);
        frames(5);
        assertEquals(40, CGame.state);
        assertEquals(3, CGame.sceneId);
        assertFalse(MenuController.characterOwned[0]);
    }
}
