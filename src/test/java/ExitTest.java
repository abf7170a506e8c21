/*
 * Checks that the main menu's nextButton entry asks for a confirmation first: the right soft key
 * declines and keeps the MIDlet running, and the left soft key ends it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExitTest extends GameDriver {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        boot();
        toMainMenu(false);
        choose("nextButton");
        key(Emu.SOFT_RIGHT); // no
        assertSame(panel("mainMenu"), canvas.currentPanel);
        assertFalse(Emu.destroyed());
        choose("nextButton");
        key(Emu.SOFT_LEFT); // yes
        waitFor(Emu::destroyed, 5000);
    }
}
