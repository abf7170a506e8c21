/*
 * In one run with the file record store, changes the volume, a best score and the unlocked levels,
 * then stops. It resets those statics by hand and starts again to check that all three are read
 * back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SavingTest extends GameDriver {
    @Test
    public void progressScoresAndVolumeAreReadBackAtTheNextStart() throws InterruptedException {
        // Deleting the .microemulator folder in the home directory clears whatever earlier runs
        // left there.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        boot("--rms", "file");
        toMainMenu(true);
        choose("soundButton");
        key(Emu.RIGHT);
        ((int[]) get(GameCanvas.class, "levelScores"))[1] = 777;
        set(GameCanvas.class, "maxLevel", 2);
        key(Emu.SOFT_RIGHT); // leaving the settings saves
        // The statics outlive the first run in this JVM, so they are reset below to show that the
        // second boot reads its values from the store.
        stopGame();

        // a phone starts the next run with the game's first values
        SoundPlayer.setVolume(50);
        ((int[]) get(GameCanvas.class, "levelScores"))[1] = 0;
        set(GameCanvas.class, "maxLevel", 0);
        boot("--rms", "file");
        assertEquals(75, SoundPlayer.getVolume());
        assertEquals(777, ((int[]) get(GameCanvas.class, "levelScores"))[1]);
        assertEquals(2, get(GameCanvas.class, "maxLevel"));
        assertTrue(((MenuItem) get(canvas, "levelsButton")).visible);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
