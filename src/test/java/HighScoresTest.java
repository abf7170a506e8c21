/*
 * Checks the score list against a best score planted before boot: there is one line per level,
 * each holding a label and a score, and holding the down key scrolls the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HighScoresTest extends GameDriver {
    @Test
    public void oneLinePerLevelWithItsBestScoreAndTheListScrolls() {
        ((int[]) get(GameCanvas.class, "levelScores"))[2] = 4321;
        // The score goes into the static array before boot, so the list already shows it; index 2
        // is the third level, hence the "3" in the label.
        boot();
        toMainMenu(false);
        choose("scoresButton");
        ItemList scores = canvas.currentPanel;
        assertSame(panel("scorePanel"), scores);
        Vector lines = (Vector) get(scores, "items");
        assertEquals(GameConfig.levelCount, lines.size());
        String[] third = (String[]) get(lines.elementAt(2), "value");
        assertEquals(text(35) + "  3 ", third[0]);
        assertEquals("4321", third[1]);

        // Press and release are called apart so that down is held for 600 ms, which scrolls the
        // list; key() would only tap it.
        Emu.press(Emu.DOWN);
        pause(600);
        Emu.release(Emu.DOWN);
        assertTrue(scores.scrollY < 0);
        key(Emu.SOFT_RIGHT);
        assertSame(panel("mainMenu"), canvas.currentPanel);
    }
}
