import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TutorialTest extends GameDriver {
    @Test
    public void demoPressesButtonsAndShowsHintsByItselfAndFireSkipsToTheLevel() {
        boot();
        toMainMenu(false);
        choose("playButton");
        waitFor(() -> scene() != null && sceneState() == 5, 10000);
        key(Emu.SOFT_RIGHT);
        waitFor(() -> sceneState() == 4, 30000); // the tour ends, the demo runs
        // stage 0's script: a bubble over button 1 and a pointer, then presses 1
        waitFor(() -> (Integer) get(scene(), "bubbleCount") > 0 && (Integer) get(scene(), "pieceCount") > 0, 10000);
        waitFor(() -> !((boolean[]) get(scene(), "buttonOn"))[0], 10000);
        assertEquals(0, ((int[]) get(scene(), "bubbleSlots"))[0]);
        assertFalse(((boolean[]) get(scene(), "buttonOn"))[0]);
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 1, 20000); // the level itself
        assertEquals(0, levelIndex());
    }
}
