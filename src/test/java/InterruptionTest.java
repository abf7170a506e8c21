/*
 * Simulates the phone hiding the game mid-ride through pauseApp. It checks that the music stops,
 * the pause panel shows and the level's frame count freezes, and that fire returns to the level
 * menu, where resuming starts both the music and the frames again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest extends GameDriver {
    @Test
    public void hidingTheGameInALevelStopsMusicAndPausesUntilFire() {
        rideNewGame(true);
        waitFor(() -> musicState() == Player.STARTED, 5000);
        int frames = (Integer) get(scene(), "frameCount");

        MIDletBridge.getMIDletAccess().pauseApp(); // the phone hides the game
        assertEquals(0, musicState());
        assertSame(panel("pausePanel"), canvas.currentPanel);
        assertEquals(6, screenState());
        // Two frame counts taken 500 ms apart must match, which shows the level does not advance
        // while hidden.
        pause(500);
        int stopped = (Integer) get(scene(), "frameCount");
        pause(500);
        assertEquals(stopped, get(scene(), "frameCount"));

        key(Emu.FIRE); // back where it was: the level's menu
        assertSame(panel("levelPanel"), canvas.currentPanel);
        choose("backButton");
        waitFor(() -> screenState() == 7 && musicState() == Player.STARTED, 5000);
        assertEquals(3, sceneState());
        waitFor(() -> (Integer) get(scene(), "frameCount") > stopped, 5000);
        // The count taken while hidden is not below the one taken before hiding, so hiding did not
        // rewind the level.
        assertEquals(true, stopped >= frames);
    }
}
