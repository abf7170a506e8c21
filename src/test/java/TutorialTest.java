import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TutorialTest extends GameDriver {
    @Test
    public void demoPressesButtonsAndShowsHintsByItselfRetriesWhenItFailsAndFireSkipsToTheLevel() {
        boot();
        toMainMenu(false);
        choose("playButton");
        // State 5 is the story screen, where the right soft key skips.
        waitFor(() -> scene() != null && sceneState() == 5, 10000);
        key(Emu.SOFT_RIGHT);
        waitFor(() -> sceneState() == 4, 30000); // the tour ends, the demo runs
        // stage 0's script: a bubble over button 1 and a pointer, then presses 1
        waitFor(() -> (Integer) get(scene(), "bubbleCount") > 0 && (Integer) get(scene(), "pointerCount") > 0, 10000);
        waitFor(() -> !((boolean[]) get(scene(), "buttonOn"))[0], 10000);
        // After button 1 is pressed, the first bubble slot reads 0.
        assertEquals(0, ((int[]) get(scene(), "bubbleSlots"))[0]);
        assertFalse(((boolean[]) get(scene(), "buttonOn"))[0]);
        set(scene(), "frameCount", GameConfig.timeLimits[0] * 18 + 1);
        // The frame count was pushed one past stage 0's limit times 18, so a limit of 60 would
        // give 1081.
        waitFor(() -> sceneState() == 7, 5000); // the demo fails: out of time
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 2, 5000); // the retry runs the stage's tour and demo again
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 1, 20000); // the level itself
        assertEquals(0, levelIndex());
    }

    @Test
    public void everyStageDemoRunsItsWholeScriptAndReachesItsFlag() {
        boot();
        toMainMenu(false);
        int[] stageIds = (int[]) get(GameScreen.class, "stageIds");
        String[] scripts = (String[]) get(GameScreen.class, "scripts");
        for (int k = 0; k < stageIds.length; k++) {
            choose("playButton");
            // The level index is switched while the story shows, so the skip starts stage k.
            waitFor(() -> scene() != null && sceneState() == 5, 10000);
            set(GameScreen.class, "levelIndex", stageIds[k]);
            key(Emu.SOFT_RIGHT); // the story's skip starts the level's stage
            waitFor(() -> sceneState() == 4, 30000);
            assertEquals(k, get(scene(), "stageIndex"));
            int[] scriptPos = new int[1];
            // This records the script position on every poll while the demo runs, keeping the last
            // value before the state changes.
            waitFor(() -> {
                if (sceneState() != 4) {
                    return true;
                }
                scriptPos[0] = (Integer) get(scene(), "scriptPos");
                return false;
            }, 30000);
            // State 7 here means the demo failed.
            assertNotEquals("stage " + k + " fell", 7, sceneState());
            // The demo must have used its whole script by the time it reached the flag.
            assertEquals("stage " + k + " reached its flag before its script's end", scripts[k].length(), scriptPos[0]);
            waitFor(() -> sceneState() == 1, 20000); // the level's tour
            assertEquals(stageIds[k], levelIndex());
            key(Emu.SOFT_RIGHT);
            choose("prevButton"); // main menu, after a confirm
            // The left soft key confirms leaving for the main menu.
            key(Emu.SOFT_LEFT);
        }
    }
}
