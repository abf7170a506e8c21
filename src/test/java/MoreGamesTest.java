/*
 * Opens the ad screen (screen state 8) from the menu and follows its link, which puts up the pause
 * panel until fire brings the ad back. It then closes the ad with the right soft key, which clears
 * extraScreen and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MoreGamesTest extends GameDriver {
    @Test
    public void adEntryOpensTheAdScreenWhichOpensItsLinkAndCloses() {
        boot();
        toMainMenu(false);
        choose("adItem");
        waitFor(() -> screenState() == 8, 5000);

        key(Emu.SOFT_LEFT); // open the link: the game steps aside with its pause panel
        waitFor(() -> canvas.currentPanel == panel("pausePanel"), 5000);
        key(Emu.FIRE);
        waitFor(() -> screenState() == 8, 5000);

        key(Emu.SOFT_RIGHT);
        waitFor(() -> get(canvas, "extraScreen") == null, 5000);
        assertSame(panel("mainMenu"), canvas.currentPanel);
        assertEquals(6, screenState());
    }
}
