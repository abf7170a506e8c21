/*
 * Boots the MIDlet once and runs six checks of lower-level helpers inside it: text list checksums,
 * line wrapping, score formatting, play-once effects, sliding block drawing and transforms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, checked inside the running MIDlet (fonts and sprites need it). */
public class RulesTest extends GameDriver {
    @Test
    public void rules() throws Exception {
        boot();
        textListsAreRefusedWhenTheirChecksumIsWrong();
        wrappedLinesFitTheWidthAndBarsBreakLines();
        scoresAreWrittenWithThousandsPoints();
        playOnceAnimationsStopEachTimeTheyAreShown();
        slidingBlocksOfEveryRangeDraw();
        transformsScaleShearAndMove();
    }

    private void textListsAreRefusedWhenTheirChecksumIsWrong() throws Exception {
        Method read = GameCanvas.class.getDeclaredMethod("readStringArray", DataInputStream.class);
        read.setAccessible(true);
        // The list built below holds a count of 2, the two strings and a checksum. The value 'G' +
        // 'S', the sum of each string's first char, is accepted, and one more than that makes
        // readStringArray return null.
        assertArrayEquals(new String[] {"Go", "Stop"}, (String[]) read.invoke(null, list('G' + 'S')));
        assertNull(read.invoke(null, list('G' + 'S' + 1)));
    }

    private static DataInputStream list(int checksum) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeUTF("Go");
        out.writeUTF("Stop");
        out.writeShort(checksum);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private void wrappedLinesFitTheWidthAndBarsBreakLines() {
        // Ten words wrapped at width 60 in font 1 must give more than two lines, and each line
        // must measure at most 60.
        String[] lines = TextUtil.wrap("one two three four five six seven eight nine ten", 60, 1);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], TextUtil.measureText(1, lines[i]) <= 60);
        }
        // A bar forces a break even where the text would fit, and a word wider than the width
        // stays whole on its own line.
        assertArrayEquals(new String[] {"a", "b c"}, TextUtil.wrap("a|b c", 170, 1));
        assertArrayEquals(new String[] {"unbreakable"}, TextUtil.wrap("unbreakable", 5, 0));
    }

    private void scoresAreWrittenWithThousandsPoints() throws Exception {
        Method format = GameScreen.class.getDeclaredMethod("formatTime", int.class);
        format.setAccessible(true);
        // Groups of three digits are set off with a point: 45000 gives "45.000", 1234567 gives
        // "1.234.567", and 0 stays "0".
        assertEquals("0", format.invoke(null, 0));
        assertEquals("45.000", format.invoke(null, 45000));
        assertEquals("1.234.567", format.invoke(null, 1234567));
    }

    private void playOnceAnimationsStopEachTimeTheyAreShown() {
        Cursor effect = AudioSetup.slots[3];
        // Each of the two showings must end with the sprite inactive within 200 updates.
        for (int run = 0; run < 2; run++) {
            effect.show();
            for (int tick = 0; tick < 200 && effect.sprite.active; tick++) {
                effect.sprite.update();
            }
            assertFalse("run " + run, effect.sprite.active);
        }
    }

    private void slidingBlocksOfEveryRangeDraw() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        boolean[] buttons = {true, true, true, true, true};
        // There are nine ranges: the first six go to vertical blocks built with a second argument
        // of 0 to 5, and the last three go to horizontal blocks reusing 0 to 2. A block passes if
        // painting it throws nothing.
        int[][] ranges = {{2, 3}, {2, 4}, {2, 5}, {3, 4}, {3, 5}, {4, 5}, {2, 3}, {2, 4}, {3, 4}};
        for (int i = 0; i < ranges.length; i++) {
            Sprite block = new Sprite(4, i % 6);
            block.horizontal = i >= 6;
            block.setRange(ranges[i][0], ranges[i][1]); // resting fully out
            // Unused sheets are dropped before every paint, so each block is drawn straight after
            // an unload.
            SpriteSheet.unloadUnused();
            block.paint(g, 0, 0, buttons, 0, 0, 176, 208);
        }
    }

    private void transformsScaleShearAndMove() {
        Transform t = new Transform();
        t.load(new short[] {9, 9, 5, -4, 2048, 1024, 4096, 2048}, 2); // move (5, -4), x' = x + y / 2, y' = 2x + y
        // Following the transform's comment, (10, 6) maps to x = 5 + 10 + 6 / 2 = 18 and y = -4 +
        // 2 * 10 + 6 = 22, and y is read back through getY.
        assertEquals(5 + 10 + 3, t.transformPoint(10, 6));
        assertEquals(-4 + 20 + 6, t.getY());
        // The byte line holds two points, (0, 0) and (1, 2), which map to (5, -4) and (7, 0).
        assertArrayEquals(new int[] {5, -4, 5 + 1 + 1, -4 + 2 + 2}, t.transformLine(new byte[] {0, 0, 1, 2}, 0));
    }
}
