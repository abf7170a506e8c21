/*
 * Abstract drawing back end: subclasses fill the protected tile, mask, index, palette and frame
 * arrays and implement painting an AnimationState, rendering at a position, releasing a frame
 * variant, and per-step tile, pixel and index lookups.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Renderer {
    protected byte[][] tileData;
    protected byte[][] maskData;
    protected byte[] tileIndex;
    protected byte[] maskIndex;
    protected int[] palette;
    protected short[][] frames;

    public abstract void paintAt(AnimationState state, int animation, int step);

    public abstract void render(Graphics graphics, int x, int y, int animation, int step, int flags, int variant, int offsetBase, int unused);

    public abstract void release(byte frame, byte variant);

    public abstract short getTile(int animation, int step, int slot);

    public abstract int getPixel(int animation, int step);

    public abstract int getIndex(int animation, int step);
}
