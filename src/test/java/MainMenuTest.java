/*
 * On a fresh start the Continue and Levels entries are hidden. The test checks that the cursor
 * skips them and wraps from the first visible entry to the last, and that opening and closing the
 * settings list returns to the same menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MainMenuTest extends GameDriver {
    @Test
    public void cursorWrapsPastHiddenEntriesAndListsOpenAndClose() {
        boot();
        toMainMenu(false);
        ItemList menu = canvas.currentPanel;
        assertFalse(((MenuItem) get(canvas, "continueButton")).visible);
        assertFalse(((MenuItem) get(canvas, "levelsButton")).visible);
        assertSame(get(canvas, "playButton"), menu.getCursorItem());

        key(Emu.UP); // past the hidden Continue, round to the last entry
        assertSame(get(canvas, "nextButton"), menu.getCursorItem());
        key(Emu.DOWN);
        assertSame(get(canvas, "playButton"), menu.getCursorItem());

        // bgOffsetX is read before the settings round trip and must differ afterwards, so the
        // background offset changed while the lists were open.
        int background = (Integer) get(canvas, "bgOffsetX");
        choose("soundButton");
        assertSame(panel("settingsPanel"), canvas.currentPanel);
        key(Emu.SOFT_RIGHT);
        assertSame(menu, canvas.currentPanel);
        assertNotEquals(background, get(canvas, "bgOffsetX"));
        assertEquals(6, screenState());
    }
}
