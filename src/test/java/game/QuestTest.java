package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.DataRecord;
import unnamed.Script;

/** Job 6: accept a quest from the giver, complete it, hand it in for the reward; the quest log. */
public class QuestTest extends GameHarness {

    /**
     * Reads a private static field of MenuController.
     */
    static Object menu(String name) throws Exception {
        Field f = MenuController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Reads a private static boolean of CGame.
     */
    static boolean flag(String name) throws Exception {
        Field f = CGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** Walks into the scene-2 NPC, answers "yes" and waits for its quest list. */
    static void openQuestList(int key) throws InterruptedException {
        walkUntil(key, new Condition() {
            public boolean holds() {
                return CGame.state == 15;
            }
        });
        press(53);
        waitState(18);
        press(53);
        waitState(14);
    }

    @Test
    public void job6AcceptCompleteHandInAndLog() throws Exception {
        toMainMenu();
        newGame();
        final DataRecord quest = DataRecord.records[0];
        openQuestList(54);
        press(53);
        press(53);
        // Status 1 means accepted.
        assertEquals(1, quest.status);
        press(53);
        // Handing it in before it is done only shows the notice: no reward.
        int gold = CGame.player.stats[14];
        press(53);
        assertTrue(flag("questAcceptedNotice"));
        assertEquals(1, quest.status);
        assertEquals(gold, CGame.player.stats[14]);
        press(53);
        press(7);
        waitState(4);
        // The quest log: menu key, then by touch the settings page and its "tasks" row (twice).
        press(7);
        waitState(20);
        tap(365, 15);
        // Tapped twice: the first tap highlights the row, the second confirms it.
        tap(200, 169);
        tap(200, 169);
        // Menu state 6 is the quest log, listing only the accepted quest.
        assertEquals(6, ((Integer) menu("state")).intValue());
        String[][] rows = (String[][]) menu("menuRows");
        assertEquals(1, rows.length);
        assertTrue(rows[0][0].startsWith(quest.name));
        press(7);
        press(7);
        waitState(4);
        // Kill the enemy: the quest is done (99).
        walkUntil(54, new Condition() {
            public boolean holds() {
                return CGame.player.posXFixed >> 8 > 330;
            }
        });
        // At most 100 attacks, stopping as soon as the quest is done.
        for (int i = 0; i < 100 && quest.status != 99; i++) {
            press(53);
        }
        assertEquals(99, quest.status);
        // Hand in at the NPC: finish text, reward text, then 100 gold, 50 exp and 2 potions.
        frames(20);
        gold = CGame.player.stats[14];
        int exp = CGame.player.stats[35];
        int potions = CGame.player.countItemById(0, 0);
        // The NPC is now to the left.
        openQuestList(52);
        press(53);
        press(53);
        press(53);
        assertEquals(100, quest.status);
        assertEquals(gold + 100, CGame.player.stats[14]);
        assertEquals(exp + 50, CGame.player.stats[35]);
        assertEquals(potions + 2, CGame.player.countItemById(0, 0));
        // The handed-in quest no longer counts as active.
        assertEquals(0, Script.getActiveQuestIds().length);
        press(7);
        waitState(4);
    }
}
