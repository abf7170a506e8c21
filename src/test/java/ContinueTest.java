/*
 * Seeds a saved level and running total before boot, then continues from the main menu. It checks
 * that pausing freezes the frame counter, and that finishing the level adds its score to the total
 * and advances the saved level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest extends GameDriver {
    @Test
    public void continueResumesTheSavedLevelWithItsRunningTotal() {
        set(GameCanvas.class, "savedLevel", 2);
        GameCanvas.savedMode = 5000;
        boot();
        toMainMenu(false);
        assertTrue(((MenuItem) get(canvas, "continueButton")).visible);
        choose("continueButton");
        toRide();
        assertEquals(2, levelIndex());

        key(Emu.SOFT_LEFT); // pause: the clock stops
        assertTrue((Boolean) get(scene(), "paused"));
        // While paused, the frame count must stay the same across 500 ms.
        int frames = (Integer) get(scene(), "frameCount");
        pause(500);
        assertEquals(frames, get(scene(), "frameCount"));
        key(Emu.SOFT_LEFT);
        assertFalse((Boolean) get(scene(), "paused"));

        completeToResults();
        int total = ((int[]) get(GameCanvas.class, "levelScores"))[2];
        assertEquals(5000 + total, GameCanvas.savedMode);
        assertEquals(3, get(GameCanvas.class, "savedLevel"));
    }
}
