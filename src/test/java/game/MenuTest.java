package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.HeroScene;
import unnamed.Script;
import unnamed.SoundPlayer;

/** Job 7, the in-game menu (state 20). Bar buttons at x = 35 + 66 * i, y = 15; list rows tapped at x = 50. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    static void until(Condition c) throws InterruptedException {
        // 5 s limit for each step inside the menu.
        waitFor(c, 5000);
    }

    /** Back (key 7) until the menu has closed. */
    static void leaveMenu() throws InterruptedException {
        // Up to six backs, since pages nest; then play (state 4) must resume.
        for (int i = 0; i < 6 && CGame.state == 20; i++) {
            press(7);
        }
        waitState(4);
    }

    /** Moves the list cursor, down or up, to the row of e. */
    static void down(Equipment e) throws InterruptedException {
        final ItemList list = MenuController.menuModel;
        // One row per press, 56 down and 50 up, at most 10 presses. The target index is read again
        // each step.
        for (int i = 0; i < 10 && list.getAbsoluteIndex() != list.items.indexOf(e); i++) {
            press(list.getAbsoluteIndex() < list.items.indexOf(e) ? 56 : 50);
        }
    }

    @Test
    public void job7aStatusAndEquipment() throws Exception {
        toMainMenu();
        newGame();
        final HeroScene h = CGame.player;
        // Setup: two swords and a level-5 chain mail, given the way the game gives equipment.
        final Equipment sword = Equipment.create((short) 0, (short) 0);
        h.addEquipment(sword);
        h.addEquipment(Equipment.create((short) 0, (short) 0));
        h.addEquipment(Equipment.create((short) 0, (short) 2));
        // Attack before any equipment is put on, the base for the +5 checks.
        final int attack = h.stats[4];
        // Key 7 opens the menu; status is the first button.
        press(7);
        waitMenu(0);
        press(53);
        waitMenu(1);
        leaveMenu();
        // Touch opens it too; then the equipment page, the weapon slot, the first sword given.
        tap(20, 20);
        waitMenu(0);
        // x 101 = 35 + 66 * 1, the second bar button.
        tap(101, 15);
        waitMenu(2);
        press(53);
        down(sword);
        press(53);
        until(() -> h.stats[20] == sword.getId());
        assertEquals(attack + 5, h.stats[4]);
        // The other sword by touch (select the row, tap it again): the first one comes off.
        press(53);
        tap(50, 83);
        tap(50, 83);
        until(() -> h.stats[20] != sword.getId());
        final int swapped = h.stats[4];
        // Armour slot: the chain mail needs level 5 and is refused.
        press(56);
        press(53);
        press(56);
        press(53);
        frames(5);
        assertEquals(-1, h.stats[21]);
        leaveMenu();
        // The swap leaves attack at the same +5, so only the first sword came off.
        assertEquals(attack + 5, swapped);
    }

    @Test
    public void job7bForge() throws Exception {
        final HeroScene h = CGame.player;
        // Relies on job7a's sword sitting in the first equipped slot.
        final Equipment sword = h.getEquippedItems()[0];
        press(7);
        // x 233 = 35 + 66 * 3, the fourth bar button.
        tap(233, 15);
        waitMenu(4);
        // No red amber: the upgrade is refused.
        press(53);
        press(7);
        assertEquals(1, sword.getLevel());
        // Setup: ten red ambers into the bag; re-entering the page counts them.
        for (int i = 0; i < 10; i++) {
            h.addToBag(Equipment.create((short) 1, (short) 17));
        }
        // The ten ambers stack into one bag entry; its count drops by one per try.
        final Equipment gems = (Equipment) h.bagItems.get("4113");
        tap(233, 15);
        // Try (keys, then the bar's select button by touch) until one success and one failure;
        // a gem is used either way, and a success adds the stronger sword's attack.
        boolean won = false;
        boolean lost = false;
        // n is the gem count expected after this try, from 9 down to 0, so ten gems allow ten
        // tries. The loop stops once both outcomes were seen.
        for (int n = 9; n >= 0 && !(won && lost); n--) {
            final int level = sword.getLevel();
            // Attack from everything but the sword, so a success must equal this plus the upgraded
            // sword's attack.
            final int other = h.stats[4] - sword.stats[4];
            if (n % 2 == 0) {
                press(53);
            } else {
                tap(30, 226);
            }
            final int left = n;
            until(() -> gems.getCount() == left);
            if (sword.getLevel() == level + 1) {
                won = true;
                assertEquals(other + sword.stats[4], h.stats[4]);
            } else {
                assertEquals(level, sword.getLevel());
                lost = true;
            }
            tap(360, 140);
        }
        assertTrue(won && lost);
        leaveMenu();
    }

    @Test
    public void job7cSkills() throws Exception {
        final HeroScene h = CGame.player;
        // Earn a skill point the game's way: walk to the scene-2 enemy and kill it.
        walkRight(() -> h.posXFixed >> 8 >= 340);
        // Attacks up to 200 times until the kill yields a skill point.
        for (int i = 0; i < 200 && h.stats[36] <= 0; i++) {
            press(53);
        }
        final int points = h.stats[36];
        assertTrue(points > 0);
        final Equipment spell = h.spells[0];
        press(7);
        // x 299 = 35 + 66 * 4, the fifth bar button.
        tap(299, 15);
        waitMenu(5);
        // Tap the selected first skill: the kill's point goes into it, one point for one point.
        tap(50, 55);
        until(() -> h.stats[36] == 0);
        // Points and skill level match one for one, so every earned point went in.
        assertEquals(points, spell.info[4]);
        // No points left: confirm by key spends nothing.
        press(7);
        press(53);
        assertEquals(points, spell.info[4]);
        leaveMenu();
    }

    @Test
    public void job7dBag() throws Exception {
        final HeroScene h = CGame.player;
        // Setup: one more small red potion (one was picked up on the way) and a return scroll.
        h.addToBag(Equipment.create((short) 1, (short) 0));
        final Equipment potion = (Equipment) h.bagItems.get("4096");
        final int potions = potion.getCount();
        final Equipment scroll = Equipment.create((short) 1, (short) 6);
        h.addToBag(scroll);
        // The bag by keys: right twice on the bar, confirm. Use one potion.
        press(7);
        press(54);
        press(54);
        press(53);
        waitMenu(3);
        final long gold = h.gold;
        down(potion);
        press(53);
        // Two confirms: the first opens the item's choices and the second uses it.
        press(53);
        until(() -> potion.getCount() == potions - 1);
        // Sell one: the choice by keys, OK in the quantity box by touch; it brings price / 10.
        press(53);
        press(56);
        press(53);
        waitMenu(12);
        tap(155, 174);
        until(() -> potion.getCount() == potions - 2);
        // The sell brings price / 10. Example: a price of 50 gives 5 gold for the one potion sold.
        assertEquals(gold + 5, h.gold);
        // While story variable 10 is set the return scroll is refused (no script in the data sets it).
        Script.variables[10] = 1;
        down(scroll);
        press(53);
        press(53);
        frames(5);
        assertEquals(20, CGame.state);
        assertEquals(1, scroll.getCount());
        press(7);
        Script.variables[10] = 0;
        // Allowed: confirm twice more and the hero is back in town.
        for (int i = 0; i < 10 && CGame.state == 20; i++) {
            press(53);
        }
        // Up to 30 s for the town scene to load.
        waitFor(() -> CGame.sceneId == 3 && CGame.state == 4, 30000);
        assertEquals(0, scroll.getCount());
    }

    @Test
    public void job7eSystem() throws Exception {
        // The system page by touch; music (row 0) on by key, off by a tap on the selected row.
        tap(20, 20);
        // x 365 = 35 + 66 * 5, the sixth bar button.
        tap(365, 15);
        waitMenu(7);
        // Music is off here because the sound prompt was answered "no".
        assertFalse(SoundPlayer.enabled);
        press(53);
        until(() -> SoundPlayer.enabled);
        tap(200, 73);
        until(() -> !SoundPlayer.enabled);
        // Help (row 1) and back to the menu.
        press(56);
        press(53);
        waitState(9);
        press(7);
        waitMenu(7);
        // Quests (row 3): two taps open the quest log, back returns.
        tap(200, 169);
        tap(200, 169);
        waitMenu(6);
        press(7);
        waitMenu(7);
        // Main menu (row 2) asks first; confirming leaves the game.
        press(50);
        press(53);
        frames(5);
        // Still the menu state after one confirm: the question is showing, and the second confirm
        // leaves.
        assertEquals(20, CGame.state);
        press(53);
        waitState(2);
    }
}
