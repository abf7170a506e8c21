/*
 * STAND-IN for the ad service ("More games"), an outside SDK and server that this project
 * can't have. It offers the menu entry when the MIDlet descriptor names a link in the
 * property InfoScreen-URL, shows a plain screen instead of an ad, opens the link with the
 * left soft key or fire, and goes back to the menu with the right soft key.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class InfoScreen {
    public static boolean adEnabled;
    private static String link;

    public static void init(MIDlet midlet) {
        link = midlet.getAppProperty("InfoScreen-URL");
        adEnabled = link != null;
    }

    /** The stand-in holds no ad content to free. */
    public static void release() {
    }

    public final void open() {
        GameCanvas.showExtraScreen();
    }

    public final void keyPressed(int flag, int action) {
        if (flag == 2 || action == 8) {
            GameCanvas.openLink(link, false);
        } else if (flag == 4) {
            GameCanvas.closeExtraScreen();
        }
    }

    public final void paint(Graphics g, int width, int height) {
        g.setColor(0x203060);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("More games", width / 2, height / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString(link, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Open", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Back", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
