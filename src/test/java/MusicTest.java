/*
 * Turns menu music on at the prompt and checks that it really plays, that hiding the game through
 * pauseApp stops it and shows the pause panel, and that fire returns to the main menu with the
 * music started again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest extends GameDriver {
    @Test
    public void menuMusicPlaysStopsWhenTheGameIsHiddenAndResumes() {
        boot();
        toMainMenu(true);
        waitFor(() -> musicState() == Player.STARTED, 5000);
        Player player = (Player) get(SoundPlayer.class, "currentPlayer");
        // A media time that grows over 500 ms shows the player is advancing, not only reporting
        // STARTED.
        long start = player.getMediaTime();
        pause(500);
        assertTrue(player.getMediaTime() > start);

        MIDletBridge.getMIDletAccess().pauseApp(); // the phone hides the game
        assertEquals(0, musicState());
        assertSame(panel("pausePanel"), canvas.currentPanel);

        key(Emu.FIRE);
        assertSame(panel("mainMenu"), canvas.currentPanel);
        waitFor(() -> musicState() == Player.STARTED, 5000);
    }
}
