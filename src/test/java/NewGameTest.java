import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameDriver {
    @Test
    public void playShowsStoryTutorialTourAndStartOfLevelOne() {
        boot();
        toMainMenu(false);
        choose("playButton");
        // Play opens level 1 on its story pages, state 5.
        waitFor(() -> scene() != null && sceneState() == 5, 10000);
        assertEquals(0, levelIndex());
        key(Emu.FIRE); // next page
        assertEquals(1, get(scene(), "pageIndex"));
        key(Emu.SOFT_RIGHT); // skip the rest
        waitFor(() -> sceneState() == 2, 20000); // the tutorial stage's tour
        assertEquals(0, get(scene(), "stageIndex"));
        key(Emu.FIRE);
        // State 1 is the level's tour, shown inside the game screen, state 7.
        waitFor(() -> sceneState() == 1, 20000); // loaded, the level's tour
        assertEquals(7, screenState());
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 15, 10000); // press to start
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 3, 5000);
        int x = riderX();
        pause(1000);
        // No key is held, so any gain in x comes from the game itself.
        assertEquals(true, riderX() > x); // the rider runs by itself
    }
}
