/*
 * GameData: writes the data files that the game reads through Main.openResource("/name").
 *
 *     java src/data/GameData.java <outDir>
 *
 * Files written, and the classes that read them:
 *   l0      texts: title, credits, menu/dialog texts, story lines        GameCanvas.run, readStringArray
 *   i       user-interface images (PNG)                                  GameCanvas.run, readImage, skipImageEntries
 *   sd, si  bitmap animations 0..25 and their PNG sheets                 TileLayer
 *   vd, vi  vector sprites 0..6: surfaces, slider tables, outline table  SpriteSheet, Outline, Sprite
 *   s       music clips (Standard MIDI Files)                            SoundPlayer.loadClips
 *   bd, bi  level maps (path nodes, surfaces, objects) and tile sets      TileMap, GameScreen.load
 *
 * Everything is placeholder art made of plain shapes, drawn here with java.awt (this is a build
 * tool, not game code). Units: the game's world units are 1.5 per screen pixel (1 px = 1.5 world).
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class GameData {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java src/data/GameData.java <outDir>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path out = Paths.get(args[0]);
        Files.createDirectories(out);

        write(out, "l0", texts());
        write(out, "i", interfaceImages());
        List<Sheet> sheets = bitmapAnimations();
        write(out, "sd", bitmapDescriptions(sheets));
        write(out, "si", bitmapImages(sheets));
        List<VectorSprite> sprites = vectorSprites();
        byte[][] vectors = vectorFiles(sprites);
        write(out, "vd", vectors[0]);
        write(out, "vi", vectors[1]);
        write(out, "s", music());
        write(out, "bd", levelMaps());
        write(out, "bi", tileSets());
    }

    static void write(Path dir, String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
    }

    // =====================================================================================
    // /l0: texts
    // =====================================================================================

    static final String TITLE = "Switch Rider";

    static final String CREDITS = TITLE + "||A ride-and-switch game: the rider runs by itself, "
            + "you switch the coloured blocks with keys 1 to 5.||Made by the " + TITLE + " developers."
            + "|Art, music and levels: placeholders made by the game's data generator.||Thanks for playing!";

    /** texts[k]: the caller that reads k is named beside it. Indexes that nothing reads stay "". */
    static String[] menuTexts() {
        String[] t = new String[53];
        java.util.Arrays.fill(t, "");
        t[1] = "Play";                    // main menu: new game
        t[2] = "Continue";                // main menu: saved game
        t[3] = "Sound";                   // main menu and in-game menu: sound settings
        t[4] = "About";                   // credits text
        t[5] = "Info";                    // title and version
        t[6] = "Exit";                    // main menu and in-game menu: quit (confirm texts[15])
        t[7] = "Play with music?";        // start-up prompt
        t[8] = "Yes";                     // left soft key of prompts
        t[9] = "No";                      // right soft key of prompts
        t[12] = "Resume";                 // in-game menu: back to the level
        t[13] = "Main menu";              // in-game menu (confirm texts[16])
        t[15] = "Are you sure?";         // exit and reset-progress confirm
        t[16] = "Leave this level and go back to the main menu?";
        t[17] = "Music volume";           // label above the volume option
        t[20] = "Reset progress";         // settings entry
        t[22] = "Off";                    // volume option 0 (the others are bars)
        t[23] = "High scores";
        t[30] = "Paused. Press 5 to go on.";
        t[32] = "Restart level";          // in-game menu
        t[33] = "Loading...";
        t[35] = "Level";                  // "Level 3" in lists; level total on the results screen
        t[36] = "Level complete!";
        t[37] = "Total score";            // running total on the results screen
        t[38] = "Start a new game? Your saved game will be lost.";
        t[39] = "Levels";                 // main menu: replay unlocked levels
        t[40] = "Congratulations! You have ridden every track of the Switch Works.";
        t[41] = "The ride is over!";      // failure: fell off or out of time
        t[42] = "Fire: try again. Right key: main menu.";
        t[48] = "Results";
        t[49] = "All stars bonus";
        t[50] = "Press any key to start";
        t[52] = "More games";             // the ad entry
        return t;
    }

    /**
     * Story lines, one per story page, in GameScreen.pageSlots order (pages before levels 1, 2, 3, 4,
     * 6, 12, 15, 17, 18, 20, 22, 23, 24, 26, 27, 28, 30, then the ending). The speaker is the picture
     * of the page's slot: 0 Mira the engineer (animation set 5), 1 Kip the rider (6), 2 Bolt the robot (7).
     */
    static final String[][] STORY = {
        { "Welcome to the Switch Works, Kip! Our test track is ready.",
          "Beep. The track is made of coloured blocks. Each colour has a switch.",
          "Switches? I thought I just had to ride.",
          "You ride by yourself. You switch the blocks with keys 1 to 5.",
          "A switched-off block is only an outline. Outlines cannot hold you up.",
          "Got it: solid blocks carry me, outlines let me fall through. Let's go!" },
        { "Nice ride! Now pass the checkpoints. The edge arrow shows the next one.",
          "And I have to pass them in order?",
          "Correct. The goal counts only after the last checkpoint." },
        { "Blue blocks glide between two points. Switch them on for a lift.",
          "So I can ride a moving block across a gap?",
          "If you time it well. Beep." },
        { "What are those shiny stars along the track?",
          "Each star you collect adds to your score. All of them give a bonus.",
          "Then I will grab every single one!" },
        { "Red blocks are bouncy. Land on them hard and you fly off again.",
          "Calculating... high speed, high bounce." },
        { "Orange blocks are sticky: they slow you down and turn you around." },
        { "Purple blocks slide out and back when you press 5.",
          "They can block the way or build a bridge.",
          "Watch which way they face before you press." },
        { "Teleporters ahead. Ride into an open portal to come out at its exit.",
          "Does it tickle?" },
        { "Springs and bumpers push you away.",
          "Use them to reach high ledges.",
          "Boing! I like this track already." },
        { "Warning: some pick-ups change the rules for a few seconds.",
          "Good changes or bad changes?",
          "Both. The green clock gives you time, the red clock takes it away.",
          "I will look before I grab." },
        { "The ice crystal turned every block grey!",
          "The colours come back soon. Remember which switch is which." },
        { "Why can't I press the switches now?",
          "The brown lock holds the switches for ten seconds. Plan ahead." },
        { "The green orb turns every block green for a while.",
          "So they all follow switch 1?",
          "Correct. One key for the whole track.",
          "Finally a break!" },
        { "Kip, the last part of the track is the hardest.",
          "Harder than the bouncing red blocks?",
          "Much harder. Every colour, every pick-up, and very little time.",
          "What do I win at the end?",
          "Data. Lovely data.",
          "And maybe a piece of Mira's cake.",
          "Beep. That part was a joke." },
        { "Halfway through the final tracks. Your speed is impressive." },
        { "Sensors show a shield pick-up on this track.",
          "What does it do?",
          "It holds you in place for a few seconds.",
          "That sounds useful and dangerous.",
          "Correct on both counts.",
          "Use it to wait for a moving block." },
        { "This is the final track. Good luck, Kip!" },
        { "Test complete. All tracks ridden.",
          "I did it! Every switch, every block!",
          "Your results are stored. Beep beep.",
          "So... is there cake?",
          "Ask Mira.",
          "There is cake, Kip. You earned it.",
          "Tomorrow we build a new track. Will you test it?",
          "Please say yes. I need more data.",
          "Of course. See you on the track!" },
    };

    /** Lines per story page: the lengths of GameScreen.pageSlots. */
    static final int[] PAGE_LINES = { 6, 3, 3, 3, 2, 1, 3, 2, 3, 4, 2, 2, 4, 7, 1, 6, 1, 9 };

    static byte[] texts() {
        List<String> story = new ArrayList<>();
        for (int p = 0; p < STORY.length; p++) {
            if (STORY[p].length != PAGE_LINES[p]) {
                throw new IllegalStateException("story page " + p + " needs " + PAGE_LINES[p] + " lines");
            }
            story.addAll(List.of(STORY[p]));
        }
        Out o = new Out();
        o.utf(TITLE);            // + " " + MIDlet-Version = the Info text
        o.utf(CREDITS);          // '|' breaks a line
        stringList(o, menuTexts());
        stringList(o, story.toArray(new String[0]));
        return o.bytes();
    }

    /** readStringArray: count, the strings, then the sum of their first characters as a short. */
    static void stringList(Out o, String[] strings) {
        o.s16(strings.length);
        short checksum = 0;
        for (String s : strings) {
            o.utf(s);
            if (!s.isEmpty()) {
                checksum += s.charAt(0);
            }
        }
        o.s16(checksum);
    }

    // =====================================================================================
    // Colours and drawing helpers
    // =====================================================================================

    static final int INK = 0x182840;           // frames, bars, outlines
    static final int WHITE = 0xFFFFFF;
    static final int GREY = 0x8890A0;
    static final int DARK = 0x202020;
    static final int YELLOW = 0xFFD83A;
    /** Surface kinds 0..4 (the colours Sprite.palette uses for switched-off outlines). */
    static final int[] KIND = { 0x19B602, 0x0DA6FD, 0x990000, 0xFE9919, 0xBC03DA };

    interface Painter {
        void paint(Graphics2D g);
    }

    static byte[] png(int w, int h, Painter p) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        p.paint(g);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static Color c(int rgb) {
        return new Color(rgb);
    }

    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, h);
    }

    static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(c(rgb));
        g.fillOval(x, y, w, h);
    }

    static void poly(Graphics2D g, int rgb, int... xy) {
        Polygon p = new Polygon();
        for (int k = 0; k < xy.length; k += 2) {
            p.addPoint(xy[k], xy[k + 1]);
        }
        g.setColor(c(rgb));
        g.fillPolygon(p);
    }

    /** A filled box with a one pixel outline. */
    static void box(Graphics2D g, int fill, int line, int x, int y, int w, int h) {
        rect(g, line, x, y, w, h);
        rect(g, fill, x + 1, y + 1, w - 2, h - 2);
    }

    /** A filled disc with a one pixel outline. */
    static void disc(Graphics2D g, int fill, int line, int x, int y, int w, int h) {
        oval(g, line, x, y, w, h);
        oval(g, fill, x + 1, y + 1, w - 2, h - 2);
    }

    static void ring(Graphics2D g, int rgb, int x, int y, int w, int h, float width) {
        g.setColor(c(rgb));
        g.setStroke(new BasicStroke(width));
        g.drawOval(x, y, w, h);
    }

    /** Five-pointed star filling a size x size square at (x, y). */
    static void star(Graphics2D g, int fill, int x, int y, int size) {
        int[] xy = new int[20];
        double r = size / 2.0;
        for (int k = 0; k < 10; k++) {
            double a = StrictMath.PI * k / 5 - StrictMath.PI / 2;
            double rr = k % 2 == 0 ? r : r * 0.45;
            xy[2 * k] = (int) StrictMath.round(x + r + rr * StrictMath.cos(a));
            xy[2 * k + 1] = (int) StrictMath.round(y + r + 0.5 + rr * StrictMath.sin(a));
        }
        poly(g, fill, xy);
    }

    /** Paints a (2s x 2s) rounded box and keeps only quadrant (qx, qy) of it: frame corners. */
    static Painter quadrant(int s, int qx, int qy, Painter wholeBox) {
        return g -> {
            g.translate(-s * qx, -s * qy);
            wholeBox.paint(g);
        };
    }

    // =====================================================================================
    // /i: user-interface images
    // Entries: flags byte (0: a plain PNG), u16 length, PNG bytes. GameCanvas.run reads entries 0-2
    // as the start-up pictures (0 and 1 splash screens on white, 2 the picture under the title on the
    // loading screen), entry 3 as images[1], then entries 4..26 as images[2..24].
    // =====================================================================================

    static byte[] interfaceImages() {
        List<byte[]> entries = List.of(
            png(64, 64, GameData::splashStudio),        // splash 1
            png(100, 40, GameData::splashBlocks),       // splash 2
            png(136, 64, GameData::loadingPicture),     // loading screen, under the title
            png(152, 56, GameData::titleLogo),          // images[1]: title (loading screen, menu tops)
            png(11, 16, GameData::scrollArrows),        // images[2]: up arrow (top half), down (bottom half)
            softKey(GameData::keyOk),                   // images[3]: select / OK / continue
            softKey(GameData::keySkip),                 // images[4]: skip (story, tour, demo), failure: menu
            softKey(GameData::keyBack),                 // images[5]: back
            softKey(GameData::keyMenu),                 // images[6]: in-game menu
            softKey(GameData::keyNext),                 // images[7]: next page
            softKey(GameData::keyPlay),                 // images[8]: play / resume / start (also blinks in demos)
            softKey(GameData::keyPause),                // images[9]: pause
            softKey(GameData::keyView),                 // images[10]: route tour (also blinks during it)
            png(32, 32, GameData::backgroundTile),      // images[11]: tiled menu background
            png(7, 7, quadrant(7, 0, 0, GameData::dialogBox)),   // images[12]: dialog top-left corner
            png(7, 7, quadrant(7, 1, 0, GameData::dialogBox)),   // images[13]: dialog top-right corner
            png(7, 7, quadrant(7, 1, 1, GameData::dialogBox)),   // images[14]: dialog bottom-right corner
            png(7, 7, quadrant(7, 0, 1, GameData::dialogBox)),   // images[15]: dialog bottom-left corner
            png(3, 8, g -> rect(g, INK, 0, 0, 3, 8)),           // images[16]: dialog side border
            png(8, 3, g -> rect(g, INK, 0, 0, 8, 3)),           // images[17]: dialog top/bottom border
            png(14, 9, GameData::dialogPointer),        // images[18]: pointer under a story dialog
            png(1, 1, g -> { }),                        // images[19]: not drawn by the game
            png(1, 1, g -> { }),                        // images[20]: not drawn by the game
            png(8, 8, quadrant(8, 0, 0, GameData::resultsBox)),  // images[21]: results top-left
            png(8, 8, quadrant(8, 1, 0, GameData::resultsBox)),  // images[22]: results top-right
            png(8, 8, quadrant(8, 1, 1, GameData::resultsBox)),  // images[23]: results bottom-right
            png(8, 8, quadrant(8, 0, 1, GameData::resultsBox))); // images[24]: results bottom-left
        Out o = new Out();
        for (byte[] png : entries) {
            o.u8(0);
            o.u16(png.length);
            o.raw(png);
        }
        return o.bytes();
    }

    static void splashStudio(Graphics2D g) {
        box(g, INK, INK, 0, 0, 64, 64);
        for (int k = 0; k < 4; k++) {
            box(g, KIND[k], DARK, 8 + (k % 2) * 26, 8 + (k / 2) * 26, 22, 22);
        }
    }

    static void splashBlocks(Graphics2D g) {
        for (int k = 0; k < 5; k++) {
            box(g, KIND[k], DARK, k * 20, 10, 18, 18);
        }
    }

    static void loadingPicture(Graphics2D g) {
        rect(g, 0x2E78C0, 0, 0, 136, 64);
        for (int k = 0; k < 5; k++) {
            box(g, KIND[k], DARK, 4 + k * 26, 44, 24, 16);
        }
        disc(g, WHITE, DARK, 56, 26, 18, 18);
        rect(g, DARK, 68, 31, 2, 3);
    }

    static void titleLogo(Graphics2D g) {
        g.setColor(c(INK));
        g.fillRoundRect(0, 0, 152, 56, 16, 16);
        g.setColor(c(WHITE));
        g.setStroke(new BasicStroke(2));
        g.drawRoundRect(1, 1, 149, 53, 14, 14);
        for (int k = 0; k < 5; k++) {
            box(g, KIND[k], DARK, 14 + k * 25, 32, 24, 14);
        }
        disc(g, WHITE, DARK, 64, 10, 20, 20);
        rect(g, DARK, 77, 16, 2, 4);
    }

    static void scrollArrows(Graphics2D g) {
        poly(g, DARK, 5, 0, 11, 7, 0, 7);
        poly(g, WHITE, 5, 2, 8, 6, 2, 6);
        poly(g, DARK, 0, 8, 11, 8, 5, 15);
        poly(g, WHITE, 2, 9, 8, 9, 5, 13);
    }

    /** Soft-key labels: 14 x 12 white symbols with a dark edge, drawn in the bottom bar's corners. */
    static byte[] softKey(Painter symbol) {
        return png(14, 12, g -> {
            g.translate(1, 1);
            g.setComposite(AlphaComposite.SrcOver);
            BufferedImage shape = new BufferedImage(12, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D s = shape.createGraphics();
            symbol.paint(s);
            s.dispose();
            for (int dy = -1; dy <= 1; dy++) {          // dark edge: the symbol's shadow all around
                for (int dx = -1; dx <= 1; dx++) {
                    g.drawImage(tint(shape, DARK), dx, dy, null);
                }
            }
            g.drawImage(shape, 0, 0, null);
        });
    }

    static BufferedImage tint(BufferedImage src, int rgb) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                out.setRGB(x, y, (src.getRGB(x, y) & 0xFF000000) | rgb);
            }
        }
        return out;
    }

    static void keyOk(Graphics2D g) {
        g.setColor(c(WHITE));
        g.setStroke(new BasicStroke(2));
        g.drawPolyline(new int[] { 1, 4, 10 }, new int[] { 5, 8, 1 }, 3);
    }

    static void keySkip(Graphics2D g) {
        poly(g, WHITE, 0, 0, 6, 5, 0, 10);
        poly(g, WHITE, 6, 0, 12, 5, 6, 10);
    }

    static void keyBack(Graphics2D g) {
        poly(g, WHITE, 0, 5, 6, 0, 6, 10);
        rect(g, WHITE, 6, 3, 6, 4);
    }

    static void keyMenu(Graphics2D g) {
        for (int k = 0; k < 3; k++) {
            rect(g, WHITE, 0, k * 4, 12, 2);
        }
    }

    static void keyNext(Graphics2D g) {
        rect(g, WHITE, 0, 3, 6, 4);
        poly(g, WHITE, 6, 0, 12, 5, 6, 10);
    }

    static void keyPlay(Graphics2D g) {
        poly(g, WHITE, 2, 0, 10, 5, 2, 10);
    }

    static void keyPause(Graphics2D g) {
        rect(g, WHITE, 2, 0, 3, 10);
        rect(g, WHITE, 7, 0, 3, 10);
    }

    static void keyView(Graphics2D g) {
        ring(g, WHITE, 1, 1, 10, 8, 1.5f);
        rect(g, WHITE, 5, 4, 2, 2);
    }

    static void backgroundTile(Graphics2D g) {
        rect(g, 0x3070B8, 0, 0, 32, 32);
        rect(g, 0x3878C2, 0, 0, 16, 16);
        rect(g, 0x3878C2, 16, 16, 16, 16);
    }

    /** The 14 x 14 dialog box the frame corners are cut from: 3 px border, white inside. */
    static void dialogBox(Graphics2D g) {
        g.setColor(c(INK));
        g.fillRoundRect(0, 0, 14, 14, 8, 8);
        g.setColor(c(WHITE));
        g.fillRoundRect(3, 3, 8, 8, 3, 3);
        g.fillRect(5, 3, 4, 8);
        g.fillRect(3, 5, 8, 4);
    }

    static void dialogPointer(Graphics2D g) {
        poly(g, INK, 0, 0, 14, 0, 7, 9);
        poly(g, WHITE, 4, 0, 10, 0, 7, 5);
    }

    /** The 16 x 16 white ring the results panel corners are cut from (3 px, like its edges). */
    static void resultsBox(Graphics2D g) {
        g.setColor(c(WHITE));
        g.fillRoundRect(0, 0, 16, 16, 12, 12);
        g.setComposite(AlphaComposite.Clear);
        g.fillRoundRect(3, 3, 10, 10, 6, 6);
    }

    // =====================================================================================
    // /sd + /si: bitmap animations (TileLayer), ids 0..25
    //
    // Each id is a Sheet: frames (a picture and where it sits relative to the point the game draws
    // at) and animations (a list of frame + ticks steps; the game runs at 18 ticks a second).
    // All frames of a sheet are packed into one PNG. Every frame carries its bounds, read by the game
    // with getPixel as (x << 24) | (y << 16) | (w << 8) | h, x and y signed:
    //   - map objects and the rider: bounds in world units (the drawn rectangle times 1.5), since the
    //     game tests them against world positions; they are anchored at their bottom centre;
    //   - everything else: bounds in pixels, equal to the drawn rectangle.
    // A mirrored sheet also ships flipped copies of its PNG, so anchors 4 (flip x) and 2 (flip y) work.
    // =====================================================================================

    static final class Frame {
        final int w, h, ox, oy, bounds;
        final Painter painter;
        int sheetX, sheetY;

        Frame(int w, int h, int ox, int oy, int bounds, Painter painter) {
            this.w = w;
            this.h = h;
            this.ox = ox;
            this.oy = oy;
            this.bounds = bounds;
            this.painter = painter;
        }
    }

    static final class Sheet {
        final String name;
        final boolean mirrored;
        final List<Frame> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();    // { loops, endMode, frame, ticks, frame, ticks, ... }
        int sheetW, sheetH;

        Sheet(String name, boolean mirrored) {
            this.name = name;
            this.mirrored = mirrored;
        }

        /** A frame w x h drawn with its top-left corner at (ox, oy); bounds in pixels = that rectangle. */
        int frame(int w, int h, int ox, int oy, Painter p) {
            return add(new Frame(w, h, ox, oy, packBounds(ox, oy, w, h), p));
        }

        /** A map-object or rider frame: bounds in world units (the drawn rectangle times 1.5). */
        int object(int w, int h, int ox, int oy, Painter p) {
            return add(new Frame(w, h, ox, oy, packBounds(ox * 3 / 2, oy * 3 / 2, w * 3 / 2, h * 3 / 2), p));
        }

        private int add(Frame f) {
            frames.add(f);
            return frames.size() - 1;
        }

        /** An animation that loops forever: frame, ticks, frame, ticks, ... */
        void loop(int... steps) {
            anim(0, 0, steps);
        }

        /** An animation that plays once and then stops on its last step (end mode 1). */
        void once(int... steps) {
            anim(1, 1, steps);
        }

        void anim(int loops, int endMode, int... steps) {
            int[] a = new int[steps.length + 2];
            a[0] = loops;
            a[1] = endMode;
            System.arraycopy(steps, 0, a, 2, steps.length);
            anims.add(a);
        }

        /** Shelf-packs the frames into one sheet no wider than 255 px (source rectangles are bytes). */
        void pack() {
            int x = 0, y = 0, rowH = 0;
            for (Frame f : frames) {
                if (x + f.w > 255) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                f.sheetX = x;
                f.sheetY = y;
                x += f.w;
                rowH = Math.max(rowH, f.h);
                sheetW = Math.max(sheetW, x);
            }
            sheetH = y + rowH;
            if (sheetW > 255 || sheetH > 255) {
                throw new IllegalStateException(name + ": sheet too big");
            }
        }

        byte[] png() {
            return GameData.png(sheetW, sheetH, g -> {
                for (Frame f : frames) {
                    Graphics2D fg = (Graphics2D) g.create(f.sheetX, f.sheetY, f.w, f.h);
                    f.painter.paint(fg);
                    fg.dispose();
                }
            });
        }
    }

    static int packBounds(int x, int y, int w, int h) {
        if (x < -128 || x > 127 || y < -128 || y > 127 || w > 255 || h > 255) {
            throw new IllegalArgumentException("bounds out of range");
        }
        return (x & 0xFF) << 24 | (y & 0xFF) << 16 | w << 8 | h;
    }

    static List<Sheet> bitmapAnimations() {
        List<Sheet> s = new ArrayList<>();
        s.add(rider());                  // 0
        s.add(goal());                   // 1  trigger group 1: the goal at the end of the route
        s.add(switchIcons());            // 2
        s.add(bottomBar());              // 3
        s.add(hints());                  // 4
        s.add(portrait("Mira", GameData::mira));   // 5  story picture, slot 0
        s.add(portrait("Kip", GameData::kip));     // 6  story picture, slot 1
        s.add(portrait("Bolt", GameData::bolt));   // 7  story picture, slot 2
        s.add(teleporter());             // 8
        s.add(bumper());                 // 9
        s.add(pickUp("freeze: colours turn grey", g -> poly(g, 0xA8E8FF, 6, 0, 12, 6, 6, 12, 0, 6)));  // 10
        s.add(checkpoint());             // 11
        s.add(pickUp("float: low gravity", g -> disc(g, WHITE, GREY, 0, 2, 12, 8)));                  // 12
        s.add(pickUp("all blocks follow switch 1", g -> disc(g, KIND[0], DARK, 0, 0, 12, 12)));       // 13
        s.add(pickUp("ignore slopes", g -> poly(g, 0xFF8C1A, 0, 12, 12, 0, 12, 12)));                 // 14
        s.add(timeIcons());              // 15
        s.add(pickUp("slow on every block", g -> {                                                   // 16
            rect(g, 0xE03030, 0, 0, 4, 12);
            rect(g, 0xE03030, 8, 0, 4, 12);
            rect(g, 0xE03030, 0, 8, 12, 4);
        }));
        s.add(pickUp("switches locked", g -> {                                                       // 17
            box(g, 0x8B5A2B, DARK, 0, 0, 12, 12);
            rect(g, WHITE, 3, 5, 6, 2);
        }));
        s.add(pickUp("shield: hold still", g -> ring(g, 0x30D0E0, 1, 1, 10, 10, 2f)));               // 18
        s.add(pickUp("less time", g -> clock(g, 0xE03030, 12)));                                       // 19
        s.add(stars());                  // 20
        s.add(pickUp("heavy", g -> poly(g, 0x505860, 3, 0, 9, 0, 12, 12, 0, 12)));                   // 21
        s.add(arrows());                 // 22
        s.add(shield());                 // 23
        s.add(screenFrame());            // 24
        s.add(effects());                // 25
        return s;
    }

    /** 0: the rider. Drawn with its feet at the drawing point; bounds (world) are the test box. */
    static Sheet rider() {
        Sheet s = new Sheet("rider", true);
        int normal = s.object(12, 12, -6, -12, g -> riderBody(g, 12, 12));
        int bob = s.object(12, 12, -6, -13, g -> riderBody(g, 12, 12));
        int squash = s.object(14, 10, -7, -10, g -> riderBody(g, 14, 10));
        int stretch = s.object(10, 14, -5, -14, g -> riderBody(g, 10, 14));
        int small = s.object(6, 6, -3, -6, g -> riderBody(g, 6, 6));
        s.loop(normal, 1);                  // 0 still (bounds read here: step 0)
        s.loop(normal, 3, bob, 3);          // 1 running
        s.loop(normal, 1);                  // 2 on a slope
        s.loop(normal, 1);                  // 3 (not used)
        s.loop(normal, 1);                  // 4 (not used)
        s.loop(squash, 1);                  // 5 landing hard / braking
        s.loop(stretch, 1);                 // 6 floating (low gravity)
        s.loop(normal, 2, small, 2);        // 7 teleporting
        s.loop(stretch, 1);                 // 8 in the air
        s.loop(stretch, 1);                 // 9 falling
        s.loop(normal, 3, bob, 3);          // 10 held by the shield (the shield, id 23, follows its steps)
        s.loop(normal, 3, bob, 3);          // 11 level done
        return s;
    }

    static void riderBody(Graphics2D g, int w, int h) {
        g.setColor(c(DARK));
        g.fillRoundRect(0, 0, w, h, 6, 6);
        g.setColor(c(WHITE));
        g.fillRoundRect(1, 1, w - 2, h - 2, 5, 5);
        rect(g, 0xE03030, 1, 1, w - 2, Math.max(1, h / 4));     // helmet
        rect(g, DARK, w - 4, h / 2 - 1, 2, 2);                  // eye: faces right, mirrored for left
    }

    /** 1: the goal flag (animation 0). */
    static Sheet goal() {
        Sheet s = new Sheet("goal", false);
        s.loop(s.object(16, 28, -8, -28, g -> {
            rect(g, DARK, 1, 0, 2, 28);
            for (int k = 0; k < 12; k++) {
                rect(g, (k + k / 4) % 2 == 0 ? WHITE : DARK, 3 + (k % 4) * 3, 1 + (k / 4) * 3, 3, 3);
            }
        }), 1);
        return s;
    }

    /** 2: the five switch icons of the bottom bar: animation 3i+k for switch i, k 0 on, 1 off, 2 unused. */
    static Sheet switchIcons() {
        Sheet s = new Sheet("switch icons", false);
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 3; k++) {
                int kind = KIND[i], pips = i + 1, state = k;
                s.loop(s.frame(22, 20, 0, -10, g -> {
                    if (state == 0) {
                        box(g, kind, WHITE, 0, 0, 22, 20);
                    } else if (state == 1) {
                        box(g, INK, kind, 0, 0, 22, 20);
                        g.setColor(c(kind));
                        g.drawRect(1, 1, 19, 17);
                    } else {
                        box(g, 0x404858, GREY, 0, 0, 22, 20);
                    }
                    int x0 = 11 - (3 * pips - 1) / 2;
                    for (int p = 0; p < pips; p++) {                 // one dot per key number
                        rect(g, state == 2 ? GREY : WHITE, x0 + 3 * p, 9, 2, 2);
                    }
                }), 1);
            }
        }
        return s;
    }

    /** 3: the bottom bar, 33 px high above the drawing point: steps 0 left end, 1 middle tile, 2 right end. */
    static Sheet bottomBar() {
        Sheet s = new Sheet("bottom bar", false);
        int left = s.frame(8, 33, 0, -33, g -> barPiece(g, true, false));
        int middle = s.frame(8, 33, 0, -33, g -> barPiece(g, false, false));
        int right = s.frame(8, 33, 0, -33, g -> barPiece(g, false, true));
        s.loop(left, 1, middle, 1, right, 1);
        return s;
    }

    static void barPiece(Graphics2D g, boolean leftEnd, boolean rightEnd) {
        rect(g, INK, 0, 0, 8, 33);
        rect(g, 0x5070A0, 0, 0, 8, 2);
        if (leftEnd) {
            rect(g, 0x5070A0, 0, 0, 2, 33);
        }
        if (rightEnd) {
            rect(g, 0x5070A0, 6, 0, 2, 33);
        }
    }

    /** 4: tutorial hints, centred on the drawing point: 0 an arrow pointing up, 1 one pointing down. */
    static Sheet hints() {
        Sheet s = new Sheet("hints", false);
        s.loop(s.frame(14, 14, -7, -7, g -> {
            poly(g, DARK, 7, 0, 14, 8, 10, 8, 10, 14, 4, 14, 4, 8, 0, 8);
            poly(g, YELLOW, 7, 2, 12, 7, 9, 7, 9, 13, 5, 13, 5, 7, 2, 7);
        }), 1);
        s.loop(s.frame(14, 14, -7, -7, g -> {
            poly(g, DARK, 7, 14, 14, 6, 10, 6, 10, 0, 4, 0, 4, 6, 0, 6);
            poly(g, YELLOW, 7, 12, 12, 7, 9, 7, 9, 1, 5, 1, 5, 7, 2, 7);
        }), 1);
        return s;
    }

    /** 5-7: story pictures, 48 x 80 (animation 0); the story screen places them by their bounds. */
    static Sheet portrait(String name, Painter p) {
        Sheet s = new Sheet(name, false);
        s.loop(s.frame(48, 80, 0, 0, p), 1);
        return s;
    }

    static void mira(Graphics2D g) {
        poly(g, 0x2A9D8F, 8, 80, 12, 40, 36, 40, 40, 80);       // coat
        disc(g, 0xF1C27D, DARK, 12, 10, 24, 26);                // head
        g.setColor(c(0x6B3E26));
        g.fillArc(10, 6, 28, 22, 0, 180);                       // hair
        rect(g, DARK, 18, 22, 3, 3);
        rect(g, DARK, 27, 22, 3, 3);
    }

    static void kip(Graphics2D g) {
        g.setColor(c(DARK));
        g.fillRoundRect(4, 30, 40, 40, 18, 18);
        g.setColor(c(WHITE));
        g.fillRoundRect(6, 32, 36, 36, 16, 16);
        rect(g, 0xE03030, 8, 32, 32, 8);                        // helmet
        rect(g, DARK, 32, 46, 4, 5);                            // eye
        rect(g, DARK, 12, 70, 6, 10);                           // legs
        rect(g, DARK, 30, 70, 6, 10);
    }

    static void bolt(Graphics2D g) {
        rect(g, DARK, 23, 0, 2, 10);                            // antenna
        disc(g, 0xE03030, DARK, 20, 0, 8, 8);
        box(g, 0xA8B0B8, DARK, 8, 10, 32, 26);                  // head
        rect(g, 0x30D0E0, 14, 18, 7, 5);                        // eyes
        rect(g, 0x30D0E0, 27, 18, 7, 5);
        box(g, 0x788088, DARK, 6, 40, 36, 40);                  // body
    }

    /**
     * 8: teleporter. 2 an open entrance (looping), 1 an exit, 0 the exit flashing as the rider
     * arrives: 10 steps played once (GameScreen waits for step 8), then the game shows 1 again.
     */
    static Sheet teleporter() {
        Sheet s = new Sheet("teleporter", false);
        int bright = s.object(16, 24, -8, -24, g -> portal(g, 0xF080FF, WHITE));
        int flash = s.object(16, 24, -8, -24, g -> portal(g, WHITE, WHITE));
        int exit = s.object(16, 24, -8, -24, g -> portal(g, GREY, INK));
        int open = s.object(16, 24, -8, -24, g -> portal(g, 0xB040D0, 0x301040));
        s.once(bright, 1, flash, 1, bright, 1, flash, 1, bright, 1,
               flash, 1, bright, 1, flash, 1, bright, 1, flash, 1);    // 0 (bounds: step 0)
        s.loop(exit, 1);                                                // 1
        s.loop(open, 3, bright, 3);                                     // 2
        return s;
    }

    static void portal(Graphics2D g, int rim, int inside) {
        oval(g, rim, 0, 0, 16, 24);
        oval(g, inside, 3, 3, 10, 18);
    }

    /**
     * 9: bumpers. 0 (and 1) a spring that pushes up; its bounds are taller than wide, so the game
     * pushes vertically (anchor 2 flips it to push down). 2 a side bumper with its pad on the left,
     * pushing left; its bounds are wider than tall (anchor 4 flips it to push right).
     */
    static Sheet bumper() {
        Sheet s = new Sheet("bumper", true);
        int spring = s.object(16, 24, -8, -24, g -> {
            rect(g, DARK, 0, 20, 16, 4);
            g.setColor(c(GREY));
            g.setStroke(new BasicStroke(2));
            g.drawPolyline(new int[] { 8, 3, 13, 3, 13, 8 }, new int[] { 20, 17, 13, 10, 7, 5 }, 6);
            box(g, 0xE03030, DARK, 0, 0, 16, 5);
        });
        int side = s.object(24, 16, -12, -16, g -> {
            rect(g, DARK, 20, 0, 4, 16);
            rect(g, GREY, 6, 6, 14, 4);
            box(g, 0xE03030, DARK, 0, 0, 6, 16);
        });
        s.loop(spring, 1);
        s.loop(spring, 1);
        s.loop(side, 1);
        return s;
    }

    /** 11: checkpoints: 0 passed, 1 the next one (blinking), 2 still to come. */
    static Sheet checkpoint() {
        Sheet s = new Sheet("checkpoint", false);
        int passed = s.object(12, 20, -6, -20, g -> flag(g, 0x3CC050));
        int next = s.object(12, 20, -6, -20, g -> flag(g, YELLOW));
        int nextLit = s.object(12, 20, -6, -20, g -> flag(g, WHITE));
        int waiting = s.object(12, 20, -6, -20, g -> flag(g, GREY));
        s.loop(passed, 1);
        s.loop(next, 4, nextLit, 4);
        s.loop(waiting, 1);
        return s;
    }

    static void flag(Graphics2D g, int rgb) {
        rect(g, DARK, 0, 0, 2, 20);
        poly(g, DARK, 2, 0, 12, 4, 2, 9);
        poly(g, rgb, 2, 1, 10, 4, 2, 8);
    }

    static void clock(Graphics2D g, int rgb, int size) {
        int m = size / 2;
        disc(g, rgb, DARK, 0, 0, size, size);
        int hands = rgb == WHITE ? DARK : WHITE;
        rect(g, hands, m - 1, 2, 2, m - 1);
        rect(g, hands, m - 1, m - 1, m - 2, 2);
    }

    /** Trigger groups 10, 12-19, 21: pick-ups, 12 x 12 (animation 0). */
    static Sheet pickUp(String name, Painter p) {
        Sheet s = new Sheet(name, false);
        s.loop(s.object(12, 12, -6, -12, p), 1);
        return s;
    }

    /*
     * Results-screen icons (ids 15 and 20, animations 1 and 2) are 14 x 14 pixels. The screen draws
     * them at (x, rowY + 2 - height) and the row's text from rowY + 8 down, so their picture sits
     * 20 px (height + 6) below the drawing point, level with the text.
     */
    static final int ICON = 14, ICON_DROP = ICON + 6;

    /** 15: 0 the "more time" pick-up (trigger group 15); 1 the clock on the results screen's time row. */
    static Sheet timeIcons() {
        Sheet s = new Sheet("time", false);
        s.loop(s.object(12, 12, -6, -12, g -> clock(g, 0x3CC050, 12)), 1);
        s.loop(s.frame(ICON, ICON, 0, ICON_DROP, g -> clock(g, WHITE, ICON)), 1);
        return s;
    }

    /** 20: stars. 0 a star in a level (trigger group 20); 1 collected and 2 missed, on the results screen. */
    static Sheet stars() {
        Sheet s = new Sheet("stars", false);
        s.loop(s.object(12, 12, -6, -12, g -> { star(g, DARK, 0, 0, 12); star(g, YELLOW, 1, 1, 10); }), 1);
        s.loop(s.frame(ICON, ICON, 0, ICON_DROP, g -> { star(g, DARK, 0, 0, ICON); star(g, YELLOW, 1, 1, ICON - 2); }), 1);
        s.loop(s.frame(ICON, ICON, 0, ICON_DROP, g -> { star(g, DARK, 0, 0, ICON); star(g, GREY, 1, 1, ICON - 2); }), 1);
        return s;
    }

    /** 22: the arrow to the next checkpoint, centred: 0 up, 1 down, 2 left, 3 right, 4-7 diagonals. */
    static Sheet arrows() {
        Sheet s = new Sheet("arrows", false);
        int[][] directions = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { 1, -1 }, { -1, -1 }, { -1, 1 }, { 1, 1 } };
        for (int[] d : directions) {
            s.loop(s.frame(14, 14, -7, -7, g -> arrow(g, d[0], d[1])), 1);
        }
        return s;
    }

    /** An arrow pointing along (dx, dy): the right-pointing arrow below, turned about the centre. */
    static void arrow(Graphics2D g, int dx, int dy) {
        int[] outline = { 13, 7, 7, 1, 7, 4, 1, 4, 1, 10, 7, 10, 7, 13 };
        int[] inside = { 11, 7, 8, 4, 8, 5, 2, 5, 2, 9, 8, 9, 8, 10 };
        poly(g, DARK, turn(outline, dx, dy));
        poly(g, YELLOW, turn(inside, dx, dy));
    }

    static int[] turn(int[] xy, int dx, int dy) {
        double a = StrictMath.atan2(dy, dx), cos = StrictMath.cos(a), sin = StrictMath.sin(a);
        int[] out = new int[xy.length];
        for (int k = 0; k < xy.length; k += 2) {
            double x = xy[k] - 7, y = xy[k + 1] - 7;
            out[k] = (int) StrictMath.round(7 + x * cos - y * sin);
            out[k + 1] = (int) StrictMath.round(7 + x * sin + y * cos);
        }
        return out;
    }

    /** 23: the shield drawn over the rider while it is held (rider animation 10): 0 facing right, 1 left. */
    static Sheet shield() {
        Sheet s = new Sheet("shield", false);
        int a = s.frame(20, 20, -10, -16, g -> ring(g, 0x30D0E0, 1, 1, 17, 17, 2f));
        int b = s.frame(20, 20, -10, -16, g -> ring(g, 0xA0F0F8, 1, 1, 17, 17, 2f));
        s.loop(a, 3, b, 3);
        s.loop(a, 3, b, 3);
        return s;
    }

    /** 24: the frame around the level view: steps 0 side tile (4 x 8), 1 top tile (8 x 4), 2 corner (8 x 8). */
    static Sheet screenFrame() {
        Sheet s = new Sheet("screen frame", true);
        int side = s.frame(4, 8, 0, 0, g -> rect(g, INK, 0, 0, 4, 8));
        int top = s.frame(8, 4, 0, 0, g -> rect(g, INK, 0, 0, 8, 4));
        int corner = s.frame(8, 8, 0, 0, g -> {
            rect(g, INK, 0, 0, 8, 4);
            rect(g, INK, 0, 0, 4, 8);
            rect(g, INK, 4, 4, 1, 1);
        });
        s.loop(side, 1, top, 1, corner, 1);
        return s;
    }

    /**
     * 25: short effects, one animation per AudioSetup slot; each plays once and stops.
     * 0 a star collected (ring), 1 a hard landing (dust at the feet), 7 the results sparkles;
     * 2-6 are not shown by the game and sparkle too.
     */
    static Sheet effects() {
        Sheet s = new Sheet("effects", false);
        int ring1 = s.frame(8, 8, -4, -4, g -> ring(g, YELLOW, 1, 1, 5, 5, 1.5f));
        int ring2 = s.frame(14, 14, -7, -7, g -> ring(g, YELLOW, 1, 1, 11, 11, 1.5f));
        int ring3 = s.frame(20, 20, -10, -10, g -> ring(g, 0xFFF0A0, 1, 1, 17, 17, 1f));
        int dust1 = s.frame(10, 4, -5, -4, g -> oval(g, 0xC8C8C8, 0, 0, 10, 4));
        int dust2 = s.frame(16, 5, -8, -5, g -> { oval(g, 0xC8C8C8, 0, 0, 7, 5); oval(g, 0xC8C8C8, 9, 0, 7, 5); });
        int dust3 = s.frame(22, 4, -11, -4, g -> { oval(g, 0xE0E0E0, 0, 0, 6, 4); oval(g, 0xE0E0E0, 16, 0, 6, 4); });
        int spark1 = s.frame(5, 5, -2, -2, g -> { rect(g, WHITE, 2, 0, 1, 5); rect(g, WHITE, 0, 2, 5, 1); });
        int spark2 = s.frame(9, 9, -4, -4, g -> { rect(g, WHITE, 4, 0, 1, 9); rect(g, WHITE, 0, 4, 9, 1);
                                                  rect(g, YELLOW, 3, 3, 3, 3); });
        s.once(ring1, 2, ring2, 2, ring3, 2);              // 0
        s.once(dust1, 2, dust2, 2, dust3, 2);              // 1
        for (int slot = 2; slot <= 7; slot++) {
            s.once(spark1, 2, spark2, 3, spark1, 2);       // 2-7
        }
        return s;
    }

    /**
     * /sd: u16 length of the shared part, then the shared part:
     *   u8 sheet count; per sheet a byte (1: one frame variant); u8 image group count; per group a byte
     *   (low nibble: images in it (1); bits 4-6: 0 a PNG, 1/2/3 the base image flipped in x/y/both);
     *   u16 source-rectangle count; per group u8 count + its rectangles (x, y, w, h as bytes).
     * Then per sheet: u16 length, and
     *   header: flags (4: frames carry bounds), u8 image count, the image indexes it uses;
     *   u8 frame count; per frame: u8 pieces (1), s16 rectangle, s8 x, s8 y of the piece,
     *     flags (1/2: may be flipped in x/y, 4: bounds follow), s32 bounds;
     *   u8 animation count; per animation: u8 steps, loop count (0 forever), end mode (1 stop),
     *     per step: frame, ticks - 1.
     */
    static byte[] bitmapDescriptions(List<Sheet> sheets) {
        Out shared = new Out();
        shared.u8(sheets.size());
        int groups = 0, rects = 0;
        for (Sheet s : sheets) {
            shared.u8(1);
            s.pack();
            groups += s.mirrored ? 4 : 1;
            rects += s.frames.size();
        }
        shared.u8(groups);
        for (Sheet s : sheets) {
            shared.u8(0x01);
            if (s.mirrored) {
                shared.u8(0x11);        // flipped in x (TRANS_MIRROR)
                shared.u8(0x21);        // flipped in y (TRANS_MIRROR_ROT180)
                shared.u8(0x31);        // flipped in both (TRANS_ROT180)
            }
        }
        shared.u16(rects);
        for (Sheet s : sheets) {
            shared.u8(s.frames.size());
            for (Frame f : s.frames) {
                shared.s32(f.sheetX << 24 | f.sheetY << 16 | f.w << 8 | f.h);
            }
            if (s.mirrored) {
                shared.u8(0).u8(0).u8(0);
            }
        }
        Out o = new Out();
        o.u16(shared.size()).raw(shared.bytes());

        int image = 0, rect = 0;
        for (Sheet s : sheets) {
            int images = s.mirrored ? 4 : 1;
            Out layer = new Out();
            layer.u8(4).u8(images);
            for (int k = 0; k < images; k++) {
                layer.u8(image + k);
            }
            layer.u8(s.frames.size());
            for (Frame f : s.frames) {
                layer.u8(1).s16(rect++).s8(f.ox).s8(f.oy);
                layer.u8((s.mirrored ? 3 : 0) | 4).s32(f.bounds);
            }
            layer.u8(s.anims.size());
            for (int[] a : s.anims) {
                layer.u8((a.length - 2) / 2).s8(a[0]).s8(a[1]);
                for (int k = 2; k < a.length; k += 2) {
                    layer.u8(a[k]).u8(a[k + 1] - 1);
                }
            }
            o.u16(layer.size()).raw(layer.bytes());
            image += images;
        }
        return o.bytes();
    }

    /** /si: per image, in order: 0, u16 length, PNG; a flipped copy is only the byte 0x80. */
    static byte[] bitmapImages(List<Sheet> sheets) {
        Out o = new Out();
        for (Sheet s : sheets) {
            byte[] png = s.png();
            o.u8(0).u16(png.length).raw(png);
            if (s.mirrored) {
                o.u8(0x80).u8(0x80).u8(0x80);
            }
        }
        return o.bytes();
    }

    // =====================================================================================
    // /vd + /vi: vector sprites (SpriteSheet)
    //
    // Outline table (sprite 5): the shapes that level maps place as surfaces, by index 0..47.
    // Points are in world units (1 px = 1.5), relative to the surface's position, which is the shape's
    // BOTTOM-LEFT corner: shapes reach right (x >= 0) and up (y <= 0). U = 24 world units = 16 px.
    //   0-15   block (2 + i/4) U wide, (1 + i%4) U high      (0: 2x1, 1: 2x2, ... 4: 3x1 ... 15: 5x4)
    //   16     block 1 x 1 U
    //   17-20  column 1 U wide, 2..5 U high
    //   21-24  slab 2..5 U wide, 1/2 U high
    //   25-28  wall 1/2 U wide, 2..5 U high
    //   29-32  ramp rising to the right, 1..4 U wide, 1 U high
    //   33-36  ramp falling to the right, 1..4 U wide, 1 U high
    //   37-40  ramp rising to the right, 2..5 U wide and high (45 degrees)
    //   41-44  ramp falling to the right, 2..5 U wide and high (45 degrees)
    //   45     slab 1 x 1/2 U;  46  wall 1/2 x 1 U;  47  block 1/2 x 1/2 U
    // Points go clockwise on screen (top-left, top-right, ...), so edge normals face outwards.
    // Sprite.paint also draws outlines 0, 4, 8, 12 and 17, 18, 19 as the full reach of sliding
    // blocks (stages 2..5 across, 2..4 down), which is what those entries are.
    //
    // Sprites: 0-3 the solid surfaces of each kind (animation 0, step = outline index); 4 the sliding
    // blocks; 5 the outline table; 6 the outline drawing of a switched-off surface (its colour is
    // replaced by the kind's colour when drawn).
    // =====================================================================================

    static final int U = 24, HALF = 12;

    static List<int[]> outlines() {
        List<int[]> o = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            o.add(block((2 + i / 4) * U, (1 + i % 4) * U));
        }
        o.add(block(U, U));
        for (int n = 2; n <= 5; n++) o.add(block(U, n * U));
        for (int n = 2; n <= 5; n++) o.add(block(n * U, HALF));
        for (int n = 2; n <= 5; n++) o.add(block(HALF, n * U));
        for (int n = 1; n <= 4; n++) o.add(rampUp(n * U, U));
        for (int n = 1; n <= 4; n++) o.add(rampDown(n * U, U));
        for (int n = 2; n <= 5; n++) o.add(rampUp(n * U, n * U));
        for (int n = 2; n <= 5; n++) o.add(rampDown(n * U, n * U));
        o.add(block(U, HALF));
        o.add(block(HALF, U));
        o.add(block(HALF, HALF));
        return o;
    }

    static int[] block(int w, int h) {
        return new int[] { 0, -h, w, -h, w, 0, 0, 0 };
    }

    static int[] rampUp(int w, int h) {
        return new int[] { 0, 0, w, -h, w, 0 };
    }

    static int[] rampDown(int w, int h) {
        return new int[] { 0, -h, w, 0, 0, 0 };
    }

    /** Drawing commands (SpriteSheet.drawCommands): opcode (top two bits: palette bank), colour, operands. */
    static final class Commands {
        final Out out = new Out();
        int count;

        Commands fillRect(int colour, int x, int y, int w, int h) {
            add(0x03, colour).s8(x).s8(y).u8(w).u8(h);
            return this;
        }

        /** Outline of a rectangle w + 1 by h + 1 pixels (Graphics.drawRect). */
        Commands drawRect(int colour, int x, int y, int w, int h) {
            add(0x02, colour).s8(x).s8(y).u8(w).u8(h);
            return this;
        }

        /** Filled triangle with its outline in a second colour. */
        Commands triangle(int colour, int line, int... xy) {
            add(0x0F, colour).u8(line);
            for (int v : xy) out.s8(v);
            return this;
        }

        Commands drawTriangle(int colour, int... xy) {
            add(0x04, colour);
            for (int v : xy) out.s8(v);
            return this;
        }

        private Out add(int opcode, int colour) {
            count++;
            return out.u8(opcode).u8(colour);
        }

        byte[] bytes() {
            return new Out().u8(count).raw(out.bytes()).bytes();
        }
    }

    // Shared palette (palette2): 0 black, 1 white, 2-6 kind fills, 7-11 kind edges.
    static final int[] PALETTE = { 0x000000, 0xFFFFFF,
            KIND[0], KIND[1], KIND[2], KIND[3], KIND[4],
            0x0C5B01, 0x07537E, 0x4C0000, 0x7F4C0C, 0x5E016D };
    static final int FILL = 2, EDGE = 7, GHOST = 1;

    static final class VectorSprite {
        final String name;
        final List<byte[]> drawings = new ArrayList<>();   // one command list per frame
        final List<int[]> values = new ArrayList<>();      // per frame: shorts read by getTile (or null)
        final List<int[]> anims = new ArrayList<>();       // per animation: frame index per step

        VectorSprite(String name) {
            this.name = name;
        }

        int frame(byte[] drawing, int... shorts) {
            drawings.add(drawing);
            values.add(shorts.length == 0 ? null : shorts);
            return drawings.size() - 1;
        }

        /** readFrame's layout; see vectorFiles for the shared part. */
        byte[] bytes() {
            Out o = new Out();
            o.s32(0).s16(0).s16(0);              // no sub-shapes, no sub-shape offsets, no transforms
            o.u8(anims.size());
            for (int k = 0; k < 4 * anims.size(); k++) {
                o.u8(0);                         // loop counts, end modes, modes, flags: all 0
            }
            for (int[] a : anims) {
                o.u8(a.length);
                for (int f : a) o.u8(f);         // frame of each step
                for (int f : a) o.u8(1);         // ticks of each step
            }
            o.s16(drawings.size());
            for (int k = 0; k < drawings.size(); k++) o.s32(0);    // per-frame ints (not read)
            Out draw = new Out();
            int[] offsets = new int[drawings.size()];
            for (int k = 0; k < drawings.size(); k++) {
                offsets[k] = draw.size();
                draw.raw(drawings.get(k));
            }
            o.s32(draw.size()).raw(draw.bytes());
            o.s16(offsets.length);
            for (int off : offsets) o.s32(off);
            for (int[] v : values) o.u8(v == null ? 0 : 1);
            for (int[] v : values) {
                if (v != null) {
                    o.s8(v.length);
                    for (int s : v) o.s16(s);
                }
            }
            return o.bytes();
        }
    }

    static int px(int world) {
        return world * 2 / 3;
    }

    /** Draws one outline (world points) in pixels: solid in a kind's colours, or as a thin outline. */
    static byte[] drawOutline(int[] points, int kind, boolean solid) {
        Commands c = new Commands();
        if (points.length == 8) {                           // blocks: top-left corner, width, height
            int x = px(points[0]), y = px(points[1]), w = px(points[2] - points[0]), h = px(points[5] - points[1]);
            if (solid) {
                c.fillRect(FILL + kind, x, y, w, h).drawRect(EDGE + kind, x, y, w - 1, h - 1);
            } else {
                c.drawRect(GHOST, x, y, w - 1, h - 1).drawRect(GHOST, x + 1, y + 1, w - 3, h - 3);
            }
        } else {                                            // ramps
            int[] xy = new int[6];
            for (int k = 0; k < 6; k++) xy[k] = px(points[k]);
            if (solid) {
                c.triangle(FILL + kind, EDGE + kind, xy);
            } else {
                c.drawTriangle(GHOST, xy);
            }
        }
        return c.bytes();
    }

    static List<VectorSprite> vectorSprites() {
        List<int[]> table = outlines();
        int[] allSteps = new int[table.size()];
        for (int k = 0; k < allSteps.length; k++) allSteps[k] = k;

        List<VectorSprite> sprites = new ArrayList<>();
        for (int kind = 0; kind < 4; kind++) {              // 0-3: solid surfaces
            VectorSprite s = new VectorSprite("surfaces of kind " + kind);
            for (int[] points : table) s.frame(drawOutline(points, kind, true));
            s.anims.add(allSteps);
            sprites.add(s);
        }
        sprites.add(slidingBlocks());                       // 4
        VectorSprite outlineTable = new VectorSprite("outline table");      // 5
        byte[] nothing = new Commands().bytes();
        for (int[] points : table) {
            int[] packed = new int[points.length / 2];
            for (int k = 0; k < packed.length; k++) {
                packed[k] = (points[2 * k] << 8) | (points[2 * k + 1] & 0xFF);
            }
            outlineTable.frame(nothing, packed);
        }
        outlineTable.anims.add(allSteps);
        sprites.add(outlineTable);
        VectorSprite ghosts = new VectorSprite("switched-off outlines");    // 6
        for (int[] points : table) ghosts.frame(drawOutline(points, 0, false));
        ghosts.anims.add(allSteps);
        sprites.add(ghosts);
        return sprites;
    }

    /**
     * 4: sliding blocks (kind 4). A block reaches (stage * 24 + sub * 4) world units from its map
     * position (Sprite.getCorners), stage 2..5, sub 0..5; it is drawn at step (stage - 2) * 6 + sub.
     * Animation 0 (19 steps, stages 2..5): blocks reaching across (map types 4 and 6), 16 px high,
     *   drawn right of and above the point (Sprite.paint shifts them left when mirrored).
     * Animation 1 (13 steps, stages 2..4): blocks reaching down (map types 5 and 7), 16 px wide,
     *   drawn up from the point (Sprite.paint shifts them down by the reach unless mirrored).
     * Each frame's one short is its far corner in pixels, (x << 8) | (y & 0xff): Outline.init reads the
     * reach from x of animation 0 and from y of animation 1 (taking absolute values).
     */
    static VectorSprite slidingBlocks() {
        VectorSprite s = new VectorSprite("sliding blocks");
        int[] across = new int[19], down = new int[13];
        for (int j = 0; j < across.length; j++) {
            int reach = reach(j);
            across[j] = s.frame(new Commands().fillRect(FILL + 4, 0, -16, reach, 16)
                    .drawRect(EDGE + 4, 0, -16, reach - 1, 15).bytes(), reach << 8 | (-16 & 0xFF));
        }
        for (int j = 0; j < down.length; j++) {
            int reach = reach(j);
            down[j] = s.frame(new Commands().fillRect(FILL + 4, 0, -reach, 16, reach)
                    .drawRect(EDGE + 4, 0, -reach, 15, reach - 1).bytes(), 16 << 8 | (-reach & 0xFF));
        }
        s.anims.add(across);
        s.anims.add(down);
        return s;
    }

    /** Pixels reached at step j = (stage - 2) * 6 + sub: (stage * 24 + sub * 4) world units. */
    static int reach(int j) {
        int world = (2 + j / 6) * 24 + (j % 6) * 4;
        return (world * 2 + 1) / 3;
    }

    /**
     * /vd: s16 palette size + colours; s16 + shorts (visibility masks: none); s32 + bytes (none);
     * u8 sprite count; per sprite a byte count of the bitmap animations it uses (0); then each
     * sprite's data (readFrame). /vi: the offset of each sprite's data in /vd, as ints.
     */
    static byte[][] vectorFiles(List<VectorSprite> sprites) {
        Out vd = new Out();
        vd.s16(PALETTE.length);
        for (int colour : PALETTE) vd.s32(colour);
        vd.s16(0).s32(0);
        vd.u8(sprites.size());
        for (int k = 0; k < sprites.size(); k++) vd.u8(0);
        Out vi = new Out();
        for (VectorSprite s : sprites) {
            vi.s32(vd.size());
            vd.raw(s.bytes());
        }
        return new byte[][] { vd.bytes(), vi.bytes() };
    }

    // =====================================================================================
    // /s: music. u8 clip count; per clip: type (index into SoundPlayer.mimeSubtypes, 0 = audio/midi),
    // u16 length, data. Clip 0 plays in the menus, 1 and 2 in the levels (chosen at random).
    // =====================================================================================

    static byte[] music() {
        byte[][] clips = {
            midi(500_000, 0, new int[] { 60, 64, 67, 72, 67, 64, 60, 55, 57, 60, 64, 60 }, 240),
            midi(400_000, 80, new int[] { 62, 65, 69, 65, 62, 65, 69, 74, 72, 69, 65, 62 }, 120),
            midi(450_000, 24, new int[] { 67, 71, 74, 71, 67, 64, 67, 71, 69, 66, 62, 66 }, 180),
        };
        Out o = new Out();
        o.u8(clips.length);
        for (byte[] clip : clips) {
            o.u8(0).u16(clip.length).raw(clip);
        }
        return o.bytes();
    }

    /** A Standard MIDI File, format 0: tempo (microseconds per beat), program, notes of equal length. */
    static byte[] midi(int tempo, int program, int[] notes, int ticksPerNote) {
        Out track = new Out();
        track.u8(0).u8(0xFF).u8(0x51).u8(3).u8(tempo >> 16).u8(tempo >> 8 & 0xFF).u8(tempo & 0xFF);
        track.u8(0).u8(0xC0).u8(program);
        for (int note : notes) {
            track.u8(0).u8(0x90).u8(note).u8(96);
            varLength(track, ticksPerNote);
            track.u8(0x80).u8(note).u8(0);
        }
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Out file = new Out();
        file.raw("MThd".getBytes()).s32(6).u16(0).u16(1).u16(240);
        file.raw("MTrk".getBytes()).s32(track.size()).raw(track.bytes());
        return file.bytes();
    }

    static void varLength(Out o, int value) {
        if (value >= 0x80) {
            varLength7(o, value >> 7);
        }
        o.u8(value & 0x7F);
    }

    private static void varLength7(Out o, int value) {
        if (value >= 0x80) {
            varLength7(o, value >> 7);
        }
        o.u8(0x80 | value & 0x7F);
    }

    // =====================================================================================
    // /bd + /bi: level maps (TileMap, GameScreen.load)
    //
    // /bd: u8 tile-set count (the entries of /bi), then per map a u16 length and the map:
    //   flags (0: no compression bits); u8 n, the n tile sets it uses (indexes into /bi, ascending)
    //   and n image variants (readImage's wanted index: 0); s16 tile-code count and the codes as ints
    //   (bits 0-7 the tile in its 16 x 16 strip, 8-11 the set's slot in that list, 12-13 transform,
    //   16-31 a foreground tile: none); a type byte per code; s16 width, s16 height in tiles
    //   (16 px = 1 U); width * height cells, each a tile-code index.
    //   Live maps go on: u8 node count; per path node s16 x, s16 y (world units; y | 0x8000 when a
    //   link list follows: u8 count, the linked node indexes); the object count twice (TileMap skips
    //   one byte, GameScreen.load reads the other); per object: type, kind, s16 x, s16 y, mirror, frame.
    // Maps: levels 0..29, tutorial stages 30..47, backgrounds 48..50 (GameScreen.startSession).
    //
    // Only the background is painted (parallax); a level map gives the world size (its tiles: the
    // outer wall, Outline.setFrame) and the live objects. Falling to its bottom fails the level.
    // Object types (GameScreen.load), positions in world units:
    //   0      the rider's start: its feet (VehiclePhysics.start); mirror 4 faces left
    //   1      the goal (trigger group 1)
    //   2, 3   a surface: kind (below), frame = outline table index, position = its bottom-left
    //          corner. Type 2 is solid while its button is on (as a level starts), type 3 while off.
    //   4..7   sliding blocks on button 5 (Sprite.getCorners): 4 and 6 reach right (mirror 4: left),
    //          1 U high above the point; 5 and 7 reach down (mirror 2: up), 1 U wide right of it.
    //          4 and 5 start out and draw in when 5 is pressed, 6 and 7 the other way round;
    //          frame picks the reach in U: across 0: 2-3, 1: 2-4, 2: 2-5, 3: 3-4, 4: 3-5, 5: 4-5;
    //          down 0: 2-3, 1: 2-4, 2: 3-4.
    //   8..21  triggers: bitmap animation group = type, frame = its animation, drawn at the point
    //          (bottom centre); mirror = the animation's anchor
    // Kinds: 0 orange (sticky: half speed; button 4), 1 green (button 1), 2 red (bouncy on hard
    // landings; button 3), 3 blue moving platforms (button 2): a blue surface must sit on a path
    // node whose first two links are the ends of its run (the first not the node itself), on one
    // line through it. The rider turns round at the wall of any kind.
    // Path nodes: the route runs from the node at the rider's start along the links (two per node)
    // to a node with one link; checkpoints and the goal sit on route nodes (matched by position).
    // An open teleporter (group 8, animation 2) sits on a node whose first link is the node of its
    // exit (group 8, animation 1).
    // =====================================================================================

    static final int LEVELS = 30, BACKGROUNDS = 3;
    static final int ORANGE = 0, GREEN = 1, RED = 2, BLUE = 3;        // surface kinds
    static final int ON = 2, OFF = 3;                                 // solid while the button is on / off
    static final int START = 0, GOAL = 1, HANGING = 7, TELEPORT = 8, BUMPER = 9,
            CHECKPOINT = 11, STAR = 20;
    static final int ENTRANCE = 2, EXIT = 1;                          // teleporter animations

    static byte[] levelMaps() {
        Out o = new Out();
        o.u8(BACKGROUNDS);
        byte[] track = track();
        for (int k = 0; k < LEVELS; k++) {
            o.u16(track.length).raw(track);
        }
        for (byte[] map : stages()) {
            o.u16(map.length).raw(map);
        }
        for (int k = 0; k < BACKGROUNDS; k++) {
            byte[] map = background(k);
            o.u16(map.length).raw(map);
        }
        return o.bytes();
    }

    /** The head of a map: one tile set, tiles 0..codes-1 of its strip, then the cells. */
    static Out mapHead(int tileSet, int codes, int w, int h, byte[] cells) {
        Out o = new Out();
        o.u8(0).u8(1).u8(tileSet).u8(0);
        o.s16(codes);
        for (int k = 0; k < codes; k++) o.s32(k);
        for (int k = 0; k < codes; k++) o.u8(0);
        return o.s16(w).s16(h).raw(cells);
    }

    /** Outline table index of a block w x h U: w 2..5 and h 1..4, or a 1 U wide column up to 5 high. */
    static int blockOutline(int w, int h) {
        return w == 1 ? (h == 1 ? 16 : 15 + h) : (w - 2) * 4 + h - 1;
    }

    /** The live part of a map: path nodes and objects, in world units. */
    static final class Live {
        final List<int[]> nodes = new ArrayList<>();       // x, y, linked nodes...
        final List<int[]> objects = new ArrayList<>();     // type, kind, x, y, mirror, frame

        void node(int x, int y, int... links) {
            int[] n = new int[2 + links.length];
            n[0] = x;
            n[1] = y;
            System.arraycopy(links, 0, n, 2, links.length);
            nodes.add(n);
        }

        void object(int type, int kind, int x, int y, int mirror, int frame) {
            objects.add(new int[] { type, kind, x, y, mirror, frame });
        }

        void trigger(int group, int x, int y, int animation) {
            object(group, 0, x, y, 0, animation);
        }

        /** Blocks of one kind covering columns x0..x1-1 (U), top at row top, h U high (h <= 4). */
        void blocks(int type, int kind, int x0, int x1, int top, int h) {
            for (int x = x0; x < x1; ) {
                int w = x1 - x <= 5 ? x1 - x : x1 - x == 6 ? 4 : 5;      // pieces of 2..5 U (or one 1 U)
                object(type, kind, x * U, (top + h) * U, 0, blockOutline(w, h));
                x += w;
            }
        }

        void write(Out o) {
            o.u8(nodes.size());
            for (int[] n : nodes) {
                boolean linked = n.length > 2;
                o.s16(n[0]).u16(n[1] | (linked ? 0x8000 : 0));
                if (linked) {
                    o.u8(n.length - 2);
                    for (int k = 2; k < n.length; k++) o.u8(n[k]);
                }
            }
            o.u8(objects.size()).u8(objects.size());
            for (int[] b : objects) {
                o.u8(b[0]).u8(b[1]).s16(b[2]).s16(b[3]).u8(b[4]).u8(b[5]);
            }
        }
    }

    static final int TRACK_W = 72, TRACK_H = 14;    // in U (tiles)

    /**
     * The one plain track, used by every level (U = 24 world units; rows count
     * down from the top; the map's bottom is row 14). The rider runs right by itself and turns
     * round at any wall:
     *   0-9    start floor, row 6 (green). Start at column 4; a star at 7.
     *   9-10   the gap. A green bridge (type 3: solid while key 1 is off) spans 6-13 over the
     *          floors' ends: press 1 while the rider is on 6-9 (the floors turn to outlines, the
     *          bridge solid), and 1 again while it is on 10-13 (the floors come back before the
     *          bridge ends). Not pressing drops the rider through the gap, out of the map.
     *   10-24  floor row 6, red at 18-20; the checkpoint at 16, freeze at 21.
     *   24-26  a shaft down to the map's bottom. Its blue 2 U lift (type 3: solid once 2 is
     *          pressed) runs between tops at rows 12 and 7; the rider drops onto it, rides to and
     *          fro between the shaft walls, and rolls off to the right while its top is above
     *   26-41  floor row 9: shield 18 at 30, more time 15 at 33, a star at 35, the teleporter
     *          entrance at 39.
     *   43-50  floor row 10 behind a post at 43: the teleporter exit at 45, a spring (bumper) at
     *          49, sunk 14 units into the floor so the rider runs over its centre, throws the
     *          rider up the step to
     *   50-72  floor row 9: float 12 at 52, heavy 21 at 54, no slopes 14 at 56, slow 16 at 58;
     *          at 61 a purple block hangs from a ceiling (type 7): key 5 lowers it to the floor,
     *          and the rider rides to and fro between it and the post at 43 until 5 is pressed
     *          again; lock 17 at 64, less time 19 at 66, a star at 67, all-green 13 at 68, the
     *          goal at 70, an orange post at 71.
     * Level 1 is won by key 1 at ticks 20-49 of the ride, 1 again at 60-87 and 2 before the
     * rider reaches the shaft (tick 190); it then takes about 46 s.
     */
    static byte[] track() {
        Live t = new Live();
        // path nodes: the route 0-8 (start, gap, checkpoint, lift, teleporter entrance and exit,
        // spring, hanging block, goal), then the lift's run: 9 its start (bottom), to 10 and back
        t.node(4 * U, 6 * U, 1);                    // 0 rider start
        t.node(10 * U, 6 * U, 0, 2);                // 1 the gap
        t.node(16 * U, 6 * U, 1, 3);                // 2 checkpoint
        t.node(25 * U, 9 * U, 2, 4);                // 3 the lift's shaft
        t.node(39 * U, 9 * U, 5, 3);                // 4 teleporter entrance (first link: its exit)
        t.node(45 * U, 10 * U, 4, 6);               // 5 teleporter exit
        t.node(49 * U, 10 * U, 5, 7);               // 6 spring
        t.node(61 * U, 9 * U, 6, 8);                // 7 hanging block
        t.node(70 * U, 9 * U, 7);                   // 8 goal
        t.node(24 * U, 13 * U, 10, 9);              // 9 lift start (bottom), runs to 10 and back
        t.node(24 * U, 8 * U);                      // 10 lift top

        t.object(START, 0, 4 * U, 6 * U, 0, 0);
        t.blocks(ON, GREEN, 0, 9, 6, 2);
        t.blocks(OFF, GREEN, 6, 13, 6, 1);          // the bridge over the gap
        t.blocks(ON, GREEN, 10, 18, 6, 2);
        t.blocks(ON, RED, 18, 20, 6, 2);
        t.blocks(ON, GREEN, 20, 24, 6, 2);
        t.object(ON, GREEN, 23 * U, 13 * U, 0, blockOutline(1, 5));    // left wall of the shaft
        t.object(OFF, BLUE, 24 * U, 13 * U, 0, blockOutline(2, 1));    // the lift
        t.blocks(ON, GREEN, 26, 41, 9, 4);
        t.object(ON, GREEN, 43 * U, 10 * U, 0, blockOutline(1, 2));    // post
        t.blocks(ON, GREEN, 43, 50, 10, 2);
        t.blocks(ON, GREEN, 50, TRACK_W, 9, 3);
        t.blocks(ON, GREEN, 60, 63, 4, 2);          // ceiling of the hanging block
        t.object(HANGING, 0, 61 * U, 6 * U, 0, 0);  // reaches 2 U down, 3 U when 5 is pressed
        t.blocks(ON, ORANGE, 71, 72, 7, 2);

        t.trigger(STAR, 7 * U, 6 * U, 0);
        t.trigger(CHECKPOINT, 16 * U, 6 * U, 2);
        t.trigger(10, 21 * U, 6 * U, 0);            // freeze: colours turn grey
        t.trigger(18, 30 * U, 9 * U, 0);            // shield: holds the rider
        t.trigger(15, 33 * U, 9 * U, 0);            // more time
        t.trigger(STAR, 35 * U, 9 * U, 0);
        t.trigger(TELEPORT, 39 * U, 9 * U, ENTRANCE);
        t.trigger(TELEPORT, 45 * U, 10 * U, EXIT);
        t.trigger(BUMPER, 49 * U, 10 * U + 14, 0);  // spring
        t.trigger(12, 52 * U, 9 * U, 0);            // float
        t.trigger(21, 54 * U, 9 * U, 0);            // heavy
        t.trigger(14, 56 * U, 9 * U, 0);            // ignore slopes
        t.trigger(16, 58 * U, 9 * U, 0);            // slow on every block
        t.trigger(17, 64 * U, 9 * U, 0);            // switches locked
        t.trigger(19, 66 * U, 9 * U, 0);            // less time
        t.trigger(STAR, 67 * U, 9 * U, 0);
        t.trigger(13, 68 * U, 9 * U, 0);            // all blocks follow switch 1
        t.trigger(GOAL, 70 * U, 9 * U, 0);

        Out o = mapHead(0, 1, TRACK_W, TRACK_H, new byte[TRACK_W * TRACK_H]);
        t.write(o);
        return o.bytes();
    }

    static final int SLIDING = 4;                  // stages: a sliding block (map type 4), not a surface kind
    static final int GROUND = 14;                  // stages: the floor's top row, 1 U thick, the map's last

    /**
     * The tutorial stages 0..17 (maps 30..47), each made from its script in GameScreen.scripts
     * (F n rides n ticks, P ms holds the rider, C k presses button k, U x,y and D x,y put an arrow
     * pointing up or down at world point x,y while the script goes on):
     *   start, goal   columns (U) of the rider's start (facing the goal) and the goal flag, the
     *                 route's two nodes. The rider runs 2.5 units a tick on red, half on orange, so
     *                 it passes each arrow while the arrow shows, and reaches the flag only after
     *                 the script's last step.
     *   floor         a kind whose button the script never presses (red, orange in stage 2), so it
     *                 carries the rider to the flag whatever the script presses and when.
     *   blocks        arrow, kind, x, y (world units, as in the script) of each arrow: a 2 x 1 U
     *                 block of the group the script bubbles or presses then, just above an up arrow
     *                 or below a down one, well over the rider's head. A group pressed without an
     *                 arrow gets a block near the rider.
     * The floor is the map's bottom row, so the camera rests on it and shows every arrow.
     */
    static List<byte[]> stages() {
        byte[] plain = stage(3, 8, RED);                                // the stages with no script
        List<byte[]> s = new ArrayList<>();
        s.add(stage(17, 4, RED, 'U', GREEN, 290, 187, 'U', BLUE, 204, 262));          // 0
        s.add(stage(3, 14, RED, 'D', GREEN, 96, 168, 'D', GREEN, 168, 240));          // 1
        s.add(stage(7, 16, ORANGE, 'U', GREEN, 192, 252, 'U', RED, 324, 252));        // 2 (green: no arrow)
        s.add(plain);                                                                 // 3
        s.add(stage(4, 10, RED, 'U', GREEN, 168, 240));                               // 4
        s.add(stage(4, 12, RED, 'U', GREEN, 108, 180, 'D', GREEN, 156, 252));         // 5
        s.add(stage(2, 12, RED, 'U', GREEN, 96, 252, 'U', ORANGE, 204, 252));         // 6 (green: no arrow)
        for (int k = 7; k <= 10; k++) s.add(plain);                                   // 7-10
        s.add(s.get(4));                                                              // 11: 4's script
        s.add(plain);                                                                 // 12
        s.add(stage(7, 19, RED, 'U', SLIDING, 204, 252, 'U', SLIDING, 372, 252));     // 13
        s.add(plain);                                                                 // 14
        s.add(plain);                                                                 // 15
        s.add(stage(5, 10, RED, 'D', GREEN, 72, 192, 'D', BLUE, 120, 192,             // 16: bubbles 1-5,
                'D', RED, 168, 192, 'D', ORANGE, 216, 192, 'D', SLIDING, 264, 192));  // the arrow at 168
        s.add(plain);                                                                 // 17
        return s;
    }

    static byte[] stage(int start, int goal, int floor, int... blocks) {
        int w = Math.max(start, goal) + 4;
        Live t = new Live();
        t.node(start * U, GROUND * U, 1);           // 0 rider start
        t.node(goal * U, GROUND * U, 0);            // 1 goal
        t.object(START, 0, start * U, GROUND * U, goal < start ? 4 : 0, 0);
        t.blocks(ON, floor, 0, w, GROUND, 1);
        for (int k = 0; k < blocks.length; k += 4) {
            int kind = blocks[k + 1];
            int x = blocks[k + 2] - U, y = blocks[k + 3] + (blocks[k] == 'U' ? -HALF : U + HALF);
            if (kind == SLIDING) {
                t.object(4, 0, x, y, 0, 0);         // 2-3 U across, drawn in by 5
            } else {
                if (kind == BLUE) {                 // a platform rising 1 U and back
                    t.node(x, y, t.nodes.size() + 1, t.nodes.size());
                    t.node(x, y - U);
                }
                t.object(OFF, kind, x, y, 0, blockOutline(2, 1));
            }
        }
        t.trigger(GOAL, goal * U, GROUND * U, 0);
        Out o = mapHead(0, 1, w, GROUND + 1, new byte[w * (GROUND + 1)]);
        t.write(o);
        return o.bytes();
    }

    // Backgrounds: 32 x 14 tiles from a strip of four (sky, haze, block top, block face), one
    // colour theme per map and tile set.
    static final int BG_W = 32, BG_H = 14;
    static final int[][] THEMES = {     // sky, haze, block top, block face
        { 0x6FB7E8, 0x9DD0F0, 0x4C7FA8, 0x3A6488 },
        { 0x8A6FB8, 0xC09AC8, 0x5C4A80, 0x463866 },
        { 0x5FB8A8, 0x9AD8C8, 0x3F8070, 0x2E6458 },
    };

    static byte[] background(int k) {
        byte[] cells = new byte[BG_W * BG_H];
        for (int x = 0; x < BG_W; x++) {
            int top = 8 + (x * 7 + x / 3 * 5) % 4;       // a skyline of far blocks
            for (int y = 0; y < BG_H; y++) {
                cells[y * BG_W + x] = (byte) (y < 6 ? 0 : y < top ? 1 : y == top ? 2 : 3);
            }
        }
        return mapHead(k, 4, BG_W, BG_H, cells).bytes();
    }

    /** /bi: the tile sets, entries as in /i (flags 0, u16 length, PNG). */
    static byte[] tileSets() {
        Out o = new Out();
        for (int[] theme : THEMES) {
            byte[] png = png(64, 16, g -> {
                rect(g, theme[0], 0, 0, 16, 16);
                rect(g, theme[1], 16, 0, 16, 16);
                rect(g, theme[3], 32, 0, 16, 16);
                rect(g, theme[2], 32, 0, 16, 3);
                rect(g, theme[3], 48, 0, 16, 16);
                rect(g, theme[2], 48, 0, 1, 16);
            });
            o.u8(0).u16(png.length).raw(png);
        }
        return o.bytes();
    }

    // =====================================================================================
    // Big-endian output with range checks (DataOutputStream, as the game's DataInputStream reads it)
    // =====================================================================================

    static final class Out {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(buffer);

        Out u8(int v) { return put(v, 0, 255, 1); }
        Out s8(int v) { return put(v, -128, 127, 1); }
        Out u16(int v) { return put(v, 0, 65535, 2); }
        Out s16(int v) { return put(v, -32768, 32767, 2); }
        Out s32(int v) { return put(v, Integer.MIN_VALUE, Integer.MAX_VALUE, 4); }

        private Out put(int v, int min, int max, int size) {
            if (v < min || v > max) {
                throw new IllegalArgumentException(v + " out of range " + min + ".." + max);
            }
            try {
                if (size == 1) data.writeByte(v);
                else if (size == 2) data.writeShort(v);
                else data.writeInt(v);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out utf(String s) {
            try {
                data.writeUTF(s);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out raw(byte[] b) {
            buffer.write(b, 0, b.length);
            return this;
        }

        int size() {
            return buffer.size();
        }

        byte[] bytes() {
            return buffer.toByteArray();
        }
    }
}
