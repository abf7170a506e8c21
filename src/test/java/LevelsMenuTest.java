/*
 * Unlocks every level by cheat and replays levels 2 and 3 from the levels list. It checks that a
 * replay keeps a score only when it beats the stored best, and that it leaves savedLevel and
 * maxLevel as they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LevelsMenuTest extends GameDriver {
    @Test
    public void unlockedLevelReplaysKeepingABetterScoreOnlyAndLeavingProgress() {
        ((int[]) get(GameCanvas.class, "levelScores"))[1] = 1;
        ((int[]) get(GameCanvas.class, "levelScores"))[2] = 1000000;
        // Best scores of 1 for level 2 and 1000000 for level 3 are planted first, so any
        // completion beats the first, and the test expects no completion to reach the second.
        boot();
        toMainMenu(false);
        cheat("946"); // a level's cheat with no level running does nothing
        choose("aboutButton");
        cheat("255"); // unlocks every level
        key(Emu.SOFT_RIGHT);
        assertEquals(GameConfig.levelCount, get(GameCanvas.class, "maxLevel"));
        choose("levelsButton");
        ItemList levels = canvas.currentPanel;
        assertSame(panel("levelListPanel"), levels);
        assertEquals(GameConfig.levelCount, ((Vector) get(levels, "items")).size());

        // From the first entry of the list, one down step reaches level 2; levelIndex counts from
        // 0, hence the 1 below.
        key(Emu.DOWN, Emu.FIRE); // level 2
        toRide();
        assertEquals(1, levelIndex());
        completeToResults();
        assertTrue(((int[]) get(GameCanvas.class, "levelScores"))[1] > 1);
        assertEquals(0, get(GameCanvas.class, "savedLevel"));
        assertEquals(GameConfig.levelCount, get(GameCanvas.class, "maxLevel"));
        key(Emu.FIRE);
        waitFor(() -> screenState() == 6, 10000);
        assertSame(panel("mainMenu"), canvas.currentPanel);

        choose("levelsButton");
        key(Emu.DOWN, Emu.FIRE); // level 3: a worse score than the best is not kept
        toRide();
        completeToResults();
        assertEquals(1000000, ((int[]) get(GameCanvas.class, "levelScores"))[2]);
    }
}
