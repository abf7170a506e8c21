/*
 * Models one entry of a menu screen whose content depends on kind: text from GameCanvas.texts by
 * key or a String value (kinds 0, 1 and 6), the lines of a String[] (kind 2), an Image (kind 3), a
 * cyclable option (kind 4), an AnimationState (kind 5) or a two-part row (kind 7). Each
 * constructor sets kind, value and font first and then caches width and height from them, so those
 * fields reflect the state at construction or at the last refresh. draw, drawHeader and drawFooter
 * lay the item out through TextUtil and Graphics, and cycleOption changes which option a kind 4
 * item shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
    public static final String[] marks = {"", "II", "IIII", "IIIIII", "IIIIIIII"};
    public int padding;
    public byte kind;
    private Object value;
    /**
     * Key into GameCanvas.texts for an optional label drawn above the content; -1 means no label,
     * and only refresh sets it.
     */
    private int textKey = -1;
    /**
     * Key into GameCanvas.texts for the item's own text; when non-negative it wins over a String
     * value for width, height and drawing of the text kinds.
     */
    private int keyIndex = -1;
    public int font;
    public int height;
    public int width;
    public boolean visible = true;
    public boolean enabled = true;
    /**
     * Current option of a kind 4 item, an index into a String[] of labels or an int[] of text
     * keys; cycleOption wraps it inside that array.
     */
    public byte selectedIndex = 0;
    public ItemList handler;

    /**
     * A negative key leaves keyIndex at -1 and value null, so both width and height come out 0;
     * font is set before width and height because both measure with it.
     */
    public MenuItem(int keyIndex) {
        if (keyIndex >= 0) {
            this.keyIndex = keyIndex;
        }
        this.kind = 0;
        this.font = this.getDefaultFont();
        this.width = this.computeWidth();
        this.height = this.computeHeight();
    }

    /**
     * Fixed entry using text key 52 and font 64, bypassing getDefaultFont.
     */
    public MenuItem() {
        this.keyIndex = 52;
        this.kind = 0;
        this.font = 64;
        this.width = this.computeWidth();
        this.height = this.computeHeight();
    }

    /**
     * kind is assigned before getDefaultFont, which switches on it, and value before computeWidth
     * and computeHeight, which read it.
     */
    public MenuItem(byte kind, Object value) {
        this.kind = kind;
        this.value = value;
        this.font = this.getDefaultFont();
        this.width = this.computeWidth();
        this.height = this.computeHeight();
    }

    public MenuItem(byte kind, int font, Object value) {
        this.kind = kind;
        this.value = value;
        this.font = font;
        this.width = this.computeWidth();
        this.height = this.computeHeight();
    }

    /**
     * Turns on the label with text key 17 and recomputes height so it gains one line height for
     * that label; width keeps its earlier value.
     */
    public final void refresh() {
        this.textKey = 17;
        this.height = this.computeHeight();
        if (this.textKey >= 0) {
            TextUtil.measureText(0, GameCanvas.texts[this.textKey]);
        }
    }

    /**
     * Font 0 for kinds 0 and 4, 32 for kind 6, and 1 for every other kind.
     */
    private int getDefaultFont() {
        switch (this.kind) {
            case 0:
            case 4:
                return 0;
            case 1:
            case 2:
                return 1;
            case 6:
                return 32;
            default:
                return 1;
        }
    }

    /**
     * Content height plus one line height when a label is set; kind 5 and unknown kinds report 0.
     * Example for kind 2 with three lines, line height 14 and font height 12: 3 * 14 - 12 = 30,
     * plus the label line if any.
     */
    private int computeHeight() {
        int labelHeight = 0;
        if (this.textKey >= 0) {
            labelHeight = TextUtil.getLineHeight(this.font);
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 6:
                // Kinds 0, 1 and 6 take one line when they have a text key or a String value; a
                // String[] without a key takes one line per entry, and anything else gives 0.
                if (!(this.value instanceof String) && this.keyIndex < 0) {
                    if (this.value instanceof String[]) {
                        return TextUtil.getLineHeight(this.font) * ((String[]) this.value).length + labelHeight;
                    }
                    return 0;
                }
                return TextUtil.getLineHeight(this.font) + labelHeight;
            case 2:
                // Kind 2 casts value to String[] without a check, so its value must be one.
                return TextUtil.getLineHeight(this.font) * ((String[]) this.value).length - TextUtil.getFontHeight(this.font) + labelHeight;
            case 3:
                if (this.value != null) {
                    return ((Image) this.value).getHeight() + labelHeight;
                }
                return 0;
            case 4:
                return TextUtil.getLineHeight(this.font) + labelHeight;
            case 7:
                return TextUtil.getLineHeight(this.font) + labelHeight;
            default:
                return 0;
        }
    }

    /**
     * Only the text kinds 0, 1, 4 and 6 and images (kind 3) get a width; a text key wins over a
     * String value, and a String[] value, kind 2, 5 and 7 all give 0.
     */
    private int computeWidth() {
        int w = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 4:
            case 6:
                if (this.keyIndex >= 0) {
                    w = TextUtil.measureText(this.font, GameCanvas.texts[this.keyIndex]);
                    break;
                } else if (this.value instanceof String) {
                    w = TextUtil.measureText(this.font, (String) this.value);
                }
                break;
            case 3:
                if (this.value != null) {
                    w = ((Image) this.value).getWidth();
                }
                break;
            default:
                break;
        }
        return w;
    }

    /**
     * Draws at the left edge: text kinds with anchor 36 (Graphics.BOTTOM | Graphics.LEFT) at
     * screenHeight + 2, images with 20 (TOP | LEFT) raised by half of 12 + height. Example: an
     * image 20 high gets y = screenHeight - 16.
     */
    public final void drawHeader(Graphics graphics) {
        if (this.kind != 3) {
            this.draw(graphics, 12, GameCanvas.screenHeight + 2, 36, 0);
        } else {
            this.draw(graphics, 12, GameCanvas.screenHeight - (12 + this.height) / 2, 20, 0);
        }
    }

    /**
     * Mirror of drawHeader at x = screenWidth - 12, using the right-edge anchors 40 (BOTTOM |
     * RIGHT) and 24 (TOP | RIGHT).
     */
    public final void drawFooter(Graphics graphics) {
        if (this.kind != 3) {
            int y = GameCanvas.screenHeight + 2;
            this.draw(graphics, GameCanvas.screenWidth - 12, y, 40, 0);
        } else {
            int y = GameCanvas.screenHeight - (12 + this.height) / 2;
            this.draw(graphics, GameCanvas.screenWidth - 12, y, 24, 0);
        }
    }

    /**
     * Draws the optional label and then the content below it; gap is used only by kind 7. An item
     * of kind -1 or with visible false draws nothing.
     */
    public final void draw(Graphics graphics, int x, int y, int anchor, int gap) {
        if (this.kind == -1) {
            return;
        }
        if (this.visible) {
            if (this.textKey >= 0) {
                TextUtil.drawText(this.font, GameCanvas.texts[this.textKey], x, y, anchor);
                // The content starts one line height below the label.
                y += TextUtil.getLineHeight(this.font);
            }
            // Text kinds drop a further half font height; images and animations keep the y reached
            // so far.
            if (this.kind != 5 && this.kind != 3) {
                y += TextUtil.getFontHeight(this.font) / 2;
            }
            switch (this.kind) {
                case 0:
                case 1:
                case 6:
                    if (this.keyIndex >= 0) {
                        TextUtil.drawText(this.font, GameCanvas.texts[this.keyIndex], x, y, anchor);
                        break;
                    } else if (!(this.value instanceof String[])) {
                        TextUtil.drawText(this.font, (String) this.value, x, y, anchor);
                        break;
                    }
                    // a string array draws its lines as kind 2 does
                case 2:
                    String[] items = (String[]) this.value;
                    int lineHeight = TextUtil.getLineHeight(this.font);
                    for (int i = 0; i < items.length; i++) {
                        TextUtil.drawText(this.font, items[i], x, y, anchor);
                        y += lineHeight;
                    }
                    break;
                case 3:
                    Image img;
                    if ((img = (Image) this.value) != null) {
                        graphics.drawImage(img, x, y, anchor);
                        break;
                    }
                    break;
                case 4:
                    if (this.value instanceof String[]) {
                        // A String[] entry at selectedIndex is drawn directly; an int[] holds text
                        // keys looked up in GameCanvas.texts.
                        TextUtil.drawText(this.font, ((String[]) this.value)[this.selectedIndex], x, y, anchor);
                    } else if (this.value instanceof int[]) {
                        TextUtil.drawText(this.font, GameCanvas.texts[((int[]) this.value)[this.selectedIndex]], x, y, anchor);
                    }
                    break;
                case 5:
                    ((AnimationState) this.value).paint(graphics, x, y);
                    break;
                case 7:
                    // Only parts[0] and parts[1] are drawn, at x - gap/2 with anchor 20 and at x +
                    // gap/2 with anchor 24 (TOP | LEFT and TOP | RIGHT in Graphics terms), so gap
                    // spaces the two parts around x.
                    String[] parts = (String[]) this.value;
                    TextUtil.drawText(this.font, parts[0], x - gap / 2, y, 20);
                    TextUtil.drawText(this.font, parts[1], x + gap / 2, y, 24);
            }
        }
    }

    /**
     * Action 16384 moves to the next option and 4096 to the previous one, wrapping at both ends;
     * other actions and other kinds change nothing. Example with three options: 2 becomes 3, which
     * exceeds 2, so it wraps to 0, and 0 becomes -1, which wraps to 2.
     */
    public final void cycleOption(int action) {
        if (this.kind == 4) {
            if (action == 16384) {
                if (this.value instanceof String[]) {
                    String[] items = (String[]) this.value;
                    this.selectedIndex++;
                    if (this.selectedIndex > items.length - 1) {
                        this.selectedIndex = 0;
                    }
                } else if (this.value instanceof int[]) {
                    int[] items = (int[]) this.value;
                    this.selectedIndex++;
                    if (this.selectedIndex > items.length - 1) {
                        this.selectedIndex = 0;
                    }
                }
            } else if (action == 4096) {
                if (this.value instanceof String[]) {
                    String[] items = (String[]) this.value;
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte) (items.length - 1);
                    }
                } else if (this.value instanceof int[]) {
                    int[] items = (int[]) this.value;
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte) (items.length - 1);
                    }
                }
            }
        }
    }
}
