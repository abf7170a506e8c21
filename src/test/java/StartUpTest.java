/*
 * Boots the game through the shared driver and checks the start-up music prompt: once loading has
 * progressed, answering yes starts music and its state later reaches 400, while answering no
 * leaves music off with state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest extends GameDriver {
    @Test
    public void loadsThenAsksForMusicAndYesPlaysIt() {
        boot();
        assertTrue((Integer) get(canvas, "loadingProgress") >= 31);
        assertEquals(1, canvas.currentPanel.anchor); // the music prompt
        toMainMenu(true);
        assertTrue(GameCanvas.musicPlaying);
        waitFor(() -> musicState() == 400, 5000);
    }

    @Test
    public void noLeavesMusicOff() {
        boot();
        toMainMenu(false);
        assertFalse(GameCanvas.musicPlaying);
        assertEquals(0, musicState());
    }
}
