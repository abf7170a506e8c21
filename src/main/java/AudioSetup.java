import javax.microedition.lcdui.Graphics;

public final class AudioSetup {

    public static Cursor[] slots;

    /** Creates the 8 cursor slots, each constructed with its slot index. */
    public static void initSlots() {
        slots = new Cursor[8];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Cursor(i);
        }
    }

    /** Advances all active cursor animations by one frame. */
    public static void updateSlots() {
        int i = slots.length;
        while (--i >= 0) {
            Cursor c;
            if ((c = slots[i]).sprite.active) c.sprite.update();
        }
    }

    /** Calls hide() on every slot. */
    public static void tickSlots() {
        int i = slots.length;
        while (--i >= 0) slots[i].hide();
    }

    /** Paints all active slots with the given offset applied. */
    public static void paintSlots(Graphics g, int ox, int oy) {
        int i = slots.length;
        while (--i >= 0) {
            if (slots[i].sprite.active) slots[i].sprite.paint(g, ox, oy);
        }
    }
}
