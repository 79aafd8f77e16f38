package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.EnemyEntity;
import unnamed.HeroScene;

/**
 * Job 4: a fight with the scene-2 enemy, its rewards and the level-up. Then the parts of job 3
 * that need this scene's ground: a quick potion with a potion in the bag, and the platform.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameHarness {

    static EnemyEntity enemy;
    static boolean heroHurt;
    static boolean numbersShown;

    static HeroScene hero() {
        return CGame.player;
    }

    static int potions() {
        Equipment potion = (Equipment) hero().bagItems.get("4096");
        // A missing "4096" entry counts as zero potions; otherwise the count is read from info[2].
        return potion == null ? 0 : potion.info[2];
    }

    /** Polls for n frames, noting hits on the hero and damage digits on screen. */
    static void watch(int n) throws Exception {
        // The private static list of floating numbers is read by reflection. A non-empty list
        // counts as damage digits shown.
        Field f = FloatingNumbers.class.getDeclaredField("instances");
        f.setAccessible(true);
        // Polls every 10 ms for n frames of 50 ms. The flags are ORed, so a sighting stays
        // recorded across calls.
        for (long end = System.currentTimeMillis() + n * 50L; System.currentTimeMillis() < end; Thread.sleep(10)) {
            heroHurt |= hero().actionId == 5;
            numbersShown |= ((Vector) f.get(null)).size() > 0;
        }
    }

    static int dx() {
        // Positions carry 8 fraction bits, so >> 8 gives pixels. Example: a difference of 0x1C00
        // gives 28. The result is positive when the enemy is to the right.
        return (enemy.posXFixed - hero().posXFixed) >> 8;
    }

    /** A step toward the enemy unless close, keeping clear of the door at x 600. */
    static void approach() throws Exception {
        // Moves only when more than 28 px apart. Moving right stops at x 540, short of the door at
        // 600; moving left is always allowed.
        if (Math.abs(dx()) > 28 && (dx() < 0 || hero().posXFixed >> 8 < 540)) {
            hold(dx() > 0 ? 54 : 52, 1);
        }
    }

    @Test
    public void job4FightRewardsLevelUp() throws Exception {
        toMainMenu();
        newGame();
        // Takes the first EnemyEntity among the actors and stops looking once one is found.
        for (int i = 0; i < CGame.actors.length && enemy == null; i++) {
            if (CGame.actors[i] instanceof EnemyEntity) {
                enemy = (EnemyEntity) CGame.actors[i];
            }
        }
        // Walking right meets the NPC: through its dialog, answer "不了"; a pan and a dialog follow.
        CMIDlet.canvas.keyPressed(54);
        // The walk right is held until anything interrupts play (state 4), i.e. the NPC's dialog.
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.state != 4;
            }
        }, 10000);
        CMIDlet.canvas.keyReleased(54);
        waitState(15);
        for (int i = 0; i < 10 && CGame.state != 18; i++) {
            press(53);
        }
        waitState(18);
        waitFor(new Condition() {
            public boolean holds() {
                return unnamed.ScreenEffects.effectDone;
            }
        }, 2000);
        press(56);
        press(53);
        // Up to 100 frames, confirming only while a dialog state (15 or 18) shows, until play
        // resumes.
        for (int i = 0; i < 100 && CGame.state != 4; i++) {
            if (CGame.state == 15 || CGame.state == 18) {
                press(53);
            }
            frames(1);
        }
        waitState(4);
        // On to the enemy, picking up the potion and the coins on the way; wait for its blow.
        long gold = hero().gold;
        for (int i = 0; i < 100 && dx() > 28; i++) {
            approach();
        }
        assertEquals(1, potions());
        assertTrue(hero().gold > gold);
        for (int i = 0; i < 200 && !heroHurt; i++) {
            approach();
            watch(1);
        }
        assertTrue("the enemy attacks", heroHurt);
        // Attack it by key and by the on-screen button until it dies.
        gold = hero().gold;
        assertEquals(1, hero().stats[19]);
        for (int i = 0; i < 80 && enemy.stats[0] > 0; i++) {
            // Turns toward the enemy before attacking when the facing sign differs from the side
            // it stands on.
            if ((dx() > 0 ? 1 : -1) != hero().getFacing()) {
                press(dx() > 0 ? 54 : 52);
            }
            if (Math.abs(dx()) > 40) {
                approach();
            } else if (i % 2 == 0) {
                press(53);
            } else {
                tap(376, 216);
            }
            watch(1);
        }
        assertTrue("damage numbers", numbersShown);
        assertEquals(0, enemy.stats[0]);
        assertEquals(4, enemy.actionId);
        // Experience levels the hero up, and the enemy drops 2 x 20 gold and a potion (counted
        // on the ground or already picked up). Drops on the floor are picked up; one that lands
        // on the platform is out of reach, so one coin is required.
        assertEquals(2, hero().stats[19]);
        // Coins already taken show as gold gained / 20; coins still lying are added. Example: +20
        // gold with one coin on the ground gives 2.
        int coins = (int) (hero().gold - gold) / 20 + drops(6, false);
        // The one potion picked up before the fight is not a drop, hence the - 1.
        int items = potions() - 1 + drops(5, false);
        assertEquals(2, coins);
        assertEquals(1, items);
        // Runs until at least one coin's gold has arrived and no drop is left on the floor. Each
        // step walks toward the last floor drop counted.
        for (int i = 0; i < 300 && (hero().gold < gold + 20 || drops(5, true) + drops(6, true) > 0); i++) {
            if (drops(5, true) + drops(6, true) > 0) {
                hold(nearest.posXFixed > hero().posXFixed ? 54 : 52, 1);
            } else {
                frames(1);
            }
        }
        assertTrue("gold " + hero().gold, hero().gold >= gold + 20);
    }

    /**
     * Set by drops() to the last actor it counted.
     */
    static unnamed.Entity nearest;

    /** Dropped actors of a behaviour (5 item, 6 coins); floor: only those on the floor (y 367). */
    static int drops(int kind, boolean floor) {
        int n = 0;
        // Walks the active actors as a linked list: from activeHead through nextLinks until a
        // negative slot.
        for (int slot = CGame.activeHead; slot >= 0; slot = CGame.nextLinks[slot]) {
            unnamed.Entity e = CGame.actors[slot];
            // A negative actorId marks a dropped actor; its class's itemArgs entry gives its
            // behaviour.
            if (e.actorId < 0 && unnamed.GameDataLoader.itemArgs[e.classId] == kind
                    && (!floor || e.posYFixed >> 8 == 367)) {
                n++;
                nearest = e;
            }
        }
        return n;
    }

    @Test
    public void job4ThenQuickPotionAndPlatform() throws Exception {
        // Job 3 on the way: quick potion '*' uses the potion picked up before the fight.
        int n = potions();
        assertTrue(n > 0);
        // Key 42 is '*'.
        press(42);
        assertEquals(n - 1, potions());
        // Job 3's platform: under it (x 496..559), a double jump lands on it (feet at y 287),
        // crouch there, then down again drops through to the floor.
        frames(10);
        walkUntil(54, new Condition() {
            public boolean holds() {
                return hero().posXFixed >> 8 >= 524;
            }
        });
        frames(5);
        // Two presses make the double jump.
        press(50);
        press(50);
        waitFor(new Condition() {
            public boolean holds() {
                return hero().posYFixed >> 8 == 287 && hero().actionId == 0;
            }
        }, 5000);
        press(56);
        waitFor(new Condition() {
            public boolean holds() {
                return hero().animKind == unnamed.ActionIds.ANIMS[9][0];
            }
        }, 2000);
        // Up to five tries at dropping through, 20 frames apart.
        for (int i = 0; i < 5 && hero().posYFixed >> 8 != 367; i++) {
            press(56);
            frames(20);
        }
        assertEquals(367, hero().posYFixed >> 8);
    }
}
