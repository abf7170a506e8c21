/*
 * Completes the first level by cheat and checks its results: the score stored for the level, the
 * next level saved, the same values in record 1 of COMMON, and that fire goes on to the second
 * level's story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelCompleteTest extends GameDriver {
    @Test
    public void resultsSaveTheScoreAndNextLevelThenFireGoesOn() throws Exception {
        rideNewGame(false);
        cheat("946"); // completes the level
        waitFor(() -> sceneState() == 7, 5000);
        assertEquals(0, get(scene(), "exitMode"));
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 9, 5000); // results
        int timeLeft = (Integer) get(scene(), "savedTime");
        // With no stars taken the score is only savedTime times 1000; for example, a savedTime of
        // 42 gives 42000.
        int total = timeLeft * 1000; // no stars taken: no star points, no bonus
        assertEquals(total, ((int[]) get(GameCanvas.class, "levelScores"))[0]);
        assertEquals(1, get(GameCanvas.class, "savedLevel"));
        assertEquals(total, GameCanvas.savedMode);

        RecordStore store = RecordStore.openRecordStore("COMMON", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // As read here, record 1 holds 3 leading bytes, an int of unlocked levels, 4 more bytes,
        // one int of best score per level, then the running total and the saved level.
        saved.skipBytes(3);
        assertEquals(1, saved.readInt()); // unlocked levels
        saved.skipBytes(4);
        assertEquals(total, saved.readInt()); // best score of level 1
        saved.skipBytes(4 * (GameConfig.levelCount - 1));
        assertEquals(total, saved.readInt()); // running total
        assertEquals(1, saved.readInt()); // saved level

        key(Emu.FIRE);
        waitFor(() -> sceneState() == 5, 10000); // level 2's story
        assertEquals(1, levelIndex());
        assertTrue(timeLeft > 0);
    }
}
