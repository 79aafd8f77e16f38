package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.HeroScene;

/** Job 8: the town shop (buy) and the material exchange (sell materials for gold). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {

    static void waitGold(long gold) throws InterruptedException {
        // Waits until gold reaches exactly this value.
        waitFor(() -> CGame.player.gold == gold, 5000);
    }

    @Test
    public void job8aBuyInTheShop() throws Exception {
        toMainMenu();
        newGame();
        // Through scene 2 (quest offer, the 50 coins and a potion on the way) and its door to the town.
        walkRight(() -> CGame.sceneId == 3 && CGame.state == 4);
        final HeroScene h = CGame.player;
        // The 50 coins are picked up on the way.
        waitGold(50);
        walkRight(() -> CGame.state == 20 && MenuController.panelId == 11);
        // Sub mode 1 opens on the equipment side: the sword costs 100, more than the hero has.
        press(53);
        waitMenu(12);
        press(53);
        frames(5);
        press(7);
        press(7);
        waitMenu(11);
        // Refused: gold is unchanged and nothing is equipped.
        assertEquals(50, h.gold);
        assertTrue(h.equippedItems.isEmpty());
        // The item tab by touch (left of the page button at 128,40), its first row (small red
        // potion, 50), then OK in the quantity box.
        tap(100, 36);
        tap(100, 68);
        waitMenu(12);
        tap(155, 174);
        waitGold(0);
        // Two: the potion found on the way plus the one bought for all 50 gold.
        assertEquals(2, ((Equipment) h.bagItems.get("4096")).getCount());
        press(7);
        // Key '0' leaves the shop.
        press(48);
        waitState(4);
    }

    /**
     * Goes on in the town from the game job8a leaves.
     */
    @Test
    public void job8bExchangeMaterials() throws Exception {
        final HeroScene h = CGame.player;
        // Setup: no drop in the data gives materials, so ten wolf fangs go into the bag the game's way.
        for (int i = 0; i < 10; i++) {
            h.addToBag(Equipment.create((short) 1, (short) 7));
        }
        walkRight(() -> CGame.state == 20 && MenuController.panelId == 13);
        frames(3);
        // Row 0 (wolf fang x10, 500 gold) by touch: a tap on the selected row confirms.
        tap(60, 50);
        // Gold was 0 after job8a, so 500 is the exchange's whole payment.
        waitGold(500);
        // The whole stack of ten is gone from the bag.
        assertTrue(h.bagItems.get("4103") == null);
        press(7);
        // None left: the next exchange by key is refused and pays nothing.
        press(53);
        frames(5);
        assertEquals(500, h.gold);
        press(7);
        press(7);
        waitState(4);
    }
}
