/*
 * Drives both ways a ride can fail, falling and running out of time, and checks that each ends
 * with exitMode 1, that fire restarts the level from its start, and that the right soft key leaves
 * for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FailingTest extends GameDriver {
    @Test
    public void fallingOrRunningOutOfTimeFailsThenFireRestartsAndBackLeaves() {
        rideNewGame(false);
        waitFor(() -> sceneState() == 7, 20000); // no switching: the rider falls through the gap
        assertEquals(1, get(scene(), "exitMode"));
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 15, 5000); // the level again, from its start
        // 96 is the rider's x at the level's start, in world units, the same value a restart from
        // the level menu gives.
        assertEquals(96, riderX());
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 3, 5000);

        set(scene(), "frameCount", GameConfig.timeLimits[0] * 18);
        // The frame count was just set to the first level's time limit times 18, which leaves no
        // time, so timeLeft must read 0.
        waitFor(() -> sceneState() == 7, 5000); // out of time
        assertEquals(1, get(scene(), "exitMode"));
        assertEquals(0, get(scene(), "timeLeft"));
        key(Emu.SOFT_RIGHT);
        waitFor(() -> screenState() == 6, 5000);
        assertSame(panel("mainMenu"), canvas.currentPanel);
    }
}
