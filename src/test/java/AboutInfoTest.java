/*
 * Checks the about and info screens: holding DOWN scrolls the credits list, the right soft key
 * returns to the main menu, and entering the cheat on the info panel keeps that panel open while
 * adding the build line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutInfoTest extends GameDriver {
    @Test
    public void creditsScrollAndInfoShowsVersionAndBuildLineAfterCheat() {
        boot();
        toMainMenu(false);
        choose("aboutButton");
        ItemList credits = canvas.currentPanel;
        assertEquals(3, credits.anchor);
        int top = credits.scrollY;
        // Holding DOWN for 600 ms lets the list scroll over several frames, so scrollY must fall
        // below its start.
        Emu.press(Emu.DOWN);
        pause(600);
        Emu.release(Emu.DOWN);
        assertTrue(credits.scrollY < top);
        key(Emu.SOFT_RIGHT);
        assertSame(panel("mainMenu"), canvas.currentPanel);

        choose("infoButton");
        assertEquals(4, canvas.currentPanel.anchor);
        assertTrue(GameCanvas.versionTitle.endsWith(" 1.0.0")); // MIDlet-Version of game.jad
        assertFalse(infoText().contains("ACME STUDIO"));
        cheat("28453");
        assertEquals(4, canvas.currentPanel.anchor);
        assertTrue(infoText().contains("ACME STUDIO"));
    }

    /**
     * Reads each item's value field by reflection and appends '|' after it, so one contains()
     * searches every line.
     */
    private String infoText() {
        StringBuffer text = new StringBuffer();
        java.util.Vector items = (java.util.Vector) get(canvas.currentPanel, "items");
        for (int i = 0; i < items.size(); i++) {
            text.append(get(items.elementAt(i), "value")).append('|');
        }
        return text.toString();
    }
}
