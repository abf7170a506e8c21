/*
 * Plants a best score and three unlocked levels, then uses the clear entry of the settings.
 * Declining changes nothing; confirming zeroes the scores, hides the Levels entry and writes the
 * cleared values to record 1 of COMMON.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResetProgressTest extends GameDriver {
    @Test
    public void confirmedResetClearsScoresAndUnlockedLevelsAndSaves() throws Exception {
        ((int[]) get(GameCanvas.class, "levelScores"))[4] = 5000;
        set(GameCanvas.class, "maxLevel", 3);
        boot();
        toMainMenu(false);
        MenuItem levels = (MenuItem) get(canvas, "levelsButton");
        assertTrue(levels.visible);

        choose("soundButton");
        choose("clearButton");
        // The cursor rests on the confirmation question, whose value is text 15.
        assertEquals(text(15), get(canvas.currentPanel.getCursorItem(), "value"));
        key(Emu.SOFT_RIGHT); // no: nothing changes
        assertSame(panel("settingsPanel"), canvas.currentPanel);
        assertEquals(5000, ((int[]) get(GameCanvas.class, "levelScores"))[4]);

        choose("clearButton");
        key(Emu.SOFT_LEFT);
        assertSame(panel("settingsPanel"), canvas.currentPanel);
        assertEquals(0, ((int[]) get(GameCanvas.class, "levelScores"))[4]);
        assertFalse(levels.visible);
        RecordStore store = RecordStore.openRecordStore("COMMON", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(3);
        assertEquals(0, saved.readInt()); // unlocked levels
        // Past the unlocked-levels int, skipping 4 more bytes and the scores of levels 1 to 4 (4 *
        // 4 bytes) reaches the score of level 5, which is index 4 in levelScores.
        saved.skipBytes(4 + 4 * 4);
        assertEquals(0, saved.readInt()); // score of level 5
    }
}
