/*
 * Jumps to the end of the game with a cheat, then follows it through the last results, the ending
 * story pages, the closing text and the credits, back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameCompleteTest extends GameDriver {
    @Test
    public void endingPagesClosingTextAndCreditsFollowTheLastLevel() {
        rideNewGame(false);
        cheat("9464"); // ends the game
        waitFor(() -> sceneState() == 7, 5000);
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 9, 5000);
        // After the last level, maxLevel equals levelCount and savedLevel drops back to 0, unlike
        // the 1 that the first level's results store.
        assertEquals(GameConfig.levelCount - 1, levelIndex());
        assertEquals(GameConfig.levelCount, get(GameCanvas.class, "maxLevel"));
        assertEquals(0, get(GameCanvas.class, "savedLevel"));
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 6, 10000); // the ending pages
        assertEquals(17, get(scene(), "storyIndex"));
        key(Emu.FIRE);
        assertEquals(1, get(scene(), "pageIndex"));
        key(Emu.SOFT_RIGHT);
        waitFor(() -> sceneState() == 13, 20000); // after the closing text, the credits scroll
        waitFor(() -> screenState() == 6, 30000);
        assertSame(panel("mainMenu"), canvas.currentPanel);
    }
}
