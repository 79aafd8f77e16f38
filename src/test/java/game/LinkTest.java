package game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2's link: the main menu's link asks the host to open the site, then the game ends. */
public class LinkTest extends GameHarness {

    @Test
    public void job2LinkOpensSiteAndEnds() throws Exception {
        toMainMenu();
        tap(40, 30);
        frames(5);
        // After the link, running is false within five frames: the game has ended.
        assertFalse(CGame.running);
    }
}
