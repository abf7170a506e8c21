import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws the game's texts with the phone's fonts.
 * Font ids: 0 titles and menu entries, 1 body text in dialogs, 32 the entry under the list cursor
 * (and prompts), 64 the ad entry.
 */
public final class TextUtil {
    public static Graphics graphics;
    private static Font largeFont;
    private static Font smallFont;

    public static void init() {
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static Font getFont(int font) {
        return font == 1 ? smallFont : largeFont;
    }

    public static int measureText(int font, String text) {
        return getFont(font).stringWidth(text);
    }

    public static int getFontHeight(int font) {
        return getFont(font).getHeight();
    }

    /** Distance between two lines of the font. */
    public static int getLineHeight(int font) {
        return getFont(font).getHeight() + 2;
    }

    /**
     * Draws one line. A line anchored at its top is centred on y (MenuItem moves half a font
     * height into its row); a line anchored at its bottom is kept on the screen.
     */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.TOP) != 0) {
            y -= getFontHeight(font) / 2;
        } else if (y > GameCanvas.screenHeight) {
            y = GameCanvas.screenHeight;
        }
        graphics.setFont(getFont(font));
        if (font != 1) {
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
        }
        graphics.setColor(font == 1 ? 0 : font == 32 ? 0xFFE040 : font == 64 ? 0xFF9020 : 0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }

    /** Breaks a text into lines no wider than width; '|' and '\n' force a break. */
    public static String[] wrap(String text, int width, int font) {
        Font f = getFont(font);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        int length = text.length();
        while (start <= length) {
            int end = start;
            while (end < length && " |\n".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && f.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end == length || text.charAt(end) != ' ') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Lines drawn from here on are clipped by the list's clip, which MIDP's Graphics already does. */
    public static void beginScrolledText() {
    }
}
