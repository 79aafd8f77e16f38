package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lt.sms.dx.LTSMSDX;

/**
 * Job 10: death, by the enemy or by a countdown that runs out, shows the game-over options; revive
 * asks the billing stand-in; main menu.
 */
public class DeathTest extends GameHarness {

    @Test
    public void job10DeathReviveUnpaidMainMenu() throws Exception {
        toMainMenu();
        newGame();
        // In the town, a zone starts a countdown and a later one stops it.
        walkRight(() -> CGame.countdown);
        assertEquals(3, CGame.sceneId);
        assertTrue(CGame.timer > 0);
        walkRight(() -> !CGame.countdown);
        assertEquals(0, CGame.timer);
        walkRight(new Condition() {
            public boolean holds() {
                return CGame.state == 40;
            }
        });
        // The trial refills HP: activate the game at the town gate with the test's own paid call.
        try {
            // Paid answers are switched on only inside the try. The finally switches them back
            // even if the wait fails, so later steps and tests meet unpaid answers.
            LTSMSDX.answerPaid(true);
            press(6);
            waitState(40);
        } finally {
            LTSMSDX.answerPaid(false);
        }
        assertTrue(MenuController.characterOwned[0]);
        tap(290, 194);
        // At most 20 confirms, so a stuck dialog fails in waitState instead of looping forever.
        for (int i = 0; i < 20 && CGame.state != 4; i++) {
            press(53);
        }
        waitState(4);
        frames(10);
        // Continue at the town's save point; the countdown, started again and shortened, runs out.
        backToMainMenu();
        tap(200, 26 + 26 + 12);
        waitState(3);
        walkRight(() -> CGame.countdown);
        // The timer is shortened directly so the countdown ends within waitState's 20 s limit.
        CGame.timer = 500;
        waitState(23);
        // At most five taps, stopping as soon as the state leaves 23.
        for (int i = 0; i < 5 && CGame.state == 23; i++) {
            tap(200, 158);
        }
        waitState(2);
        frames(25);
        // A new game over the save, then wait by the enemy of the first scene.
        press(50);
        press(53);
        newGame();
        walkRight(new Condition() {
            public boolean holds() {
                return x() > 360;
            }
        });
        // The hero, left with 1 HP, stands by the enemy until its blow kills him.
        CGame.player.stats[0] = 1;
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.state == 23;
            }
        }, 60000);
        // The options keep the last choice: revive is chosen by touch, then by key; the billing
        // stand-in answers unpaid, so back to the options.
        tap(200, 114);
        press(6);
        frames(5);
        assertEquals(23, CGame.state);
        assertTrue(CGame.player.stats[0] <= 0);
        // Main menu by touch (select, then press).
        tap(200, 158);
        tap(200, 158);
        waitState(2);
    }
}
