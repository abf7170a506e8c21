import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Walks through the level menu that the right soft key opens during a ride: resume, about, music
 * settings, restart, main menu and exit. For each entry it checks where it leads, and it checks
 * that the level's music stops while the menu shows and starts again on resume.
 */
public class InGameMenuTest extends GameDriver {
    @Test
    public void rightSoftKeyOpensTheLevelMenuWhoseEntriesWork() {
        rideNewGame(true);
        waitFor(() -> musicState() == Player.STARTED, 5000);
        key(Emu.SOFT_RIGHT);
        ItemList menu = panel("levelPanel");
        assertSame(menu, canvas.currentPanel);
        assertEquals(6, screenState());
        assertEquals(0, musicState()); // the level's music stops in its menu

        choose("backButton"); // resume
        waitFor(() -> screenState() == 7 && musicState() == Player.STARTED, 5000);
        assertEquals(3, sceneState());

        key(Emu.SOFT_RIGHT);
        choose("aboutButton");
        // The about panel opened from inside a level has anchor 3, and its right soft key goes
        // back to the level menu rather than to the main menu.
        assertEquals(3, canvas.currentPanel.anchor);
        key(Emu.SOFT_RIGHT);
        assertSame(menu, canvas.currentPanel);
        choose("musicButton");
        assertSame(panel("soundPanel"), canvas.currentPanel);
        key(Emu.SOFT_RIGHT);
        assertSame(menu, canvas.currentPanel);

        choose("resetButton"); // restart the level
        waitFor(() -> screenState() == 7 && sceneState() == 15, 5000);
        // A restart puts the rider back at x 96 and waits for fire in state 15, as the first start
        // of the level does.
        assertEquals(96, riderX());
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 3, 5000);

        key(Emu.SOFT_LEFT); // level 1 has no pause
        assertFalse((Boolean) get(scene(), "paused"));

        key(Emu.SOFT_RIGHT);
        choose("prevButton"); // main menu, after a confirm
        key(Emu.SOFT_LEFT);
        assertSame(panel("mainMenu"), canvas.currentPanel);
        // Leaving for the main menu drops the level, so gameScene reads null.
        assertTrue(scene() == null);

        choose("playButton");
        toRide();
        key(Emu.SOFT_RIGHT);
        choose("closeButton"); // exit, after a confirm
        key(Emu.SOFT_LEFT);
        waitFor(Emu::destroyed, 5000);
    }
}
