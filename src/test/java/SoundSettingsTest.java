/*
 * Steps the volume slider in the settings list and checks the volume each step sets. Music starts
 * above 0 and stops at 0, left from 0 wraps to the top step, and leaving the settings saves the
 * volume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundSettingsTest extends GameDriver {
    @Test
    public void volumeCyclesWithMusicFollowingAndIsSaved() throws Exception {
        boot();
        toMainMenu(false);
        choose("soundButton");
        MenuItem volume = (MenuItem) get(canvas, "volumeSlider");
        assertSame(volume, canvas.currentPanel.getCursorItem());

        key(Emu.RIGHT);
        assertEquals(1, volume.selectedIndex);
        // Index 1 gives 25 and index 4 gives 100, so each step is worth 25.
        assertEquals(25, SoundPlayer.getVolume());
        assertTrue(GameCanvas.musicPlaying);
        // 400 is the value of Player.STARTED.
        waitFor(() -> musicState() == 400, 5000);

        key(Emu.LEFT);
        assertEquals(0, volume.selectedIndex);
        assertFalse(GameCanvas.musicPlaying);
        assertEquals(0, musicState());

        key(Emu.LEFT); // wraps round to the loudest step
        assertEquals(4, volume.selectedIndex);
        assertEquals(100, SoundPlayer.getVolume());
        key(Emu.SOFT_RIGHT);
        assertSame(panel("mainMenu"), canvas.currentPanel);
        RecordStore store = RecordStore.openRecordStore("COMMON", false);
        // Byte 1 of record 1 in COMMON holds the volume, 100 here.
        assertEquals(100, store.getRecord(1)[1]);
        store.closeRecordStore();
    }
}
