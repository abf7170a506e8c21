import javax.microedition.lcdui.Graphics;

public abstract class Renderer {
    protected byte[][] tileData;
    protected byte[][] maskData;
    protected byte[] tileIndex;
    protected byte[] maskIndex;
    protected int[] palette;
    protected short[][] frames;

    public abstract void paintAt(AnimationState animation, int x, int y);

    public abstract void render(Graphics graphics, int x, int y, int clipX0, int clipY0, int clipX1, int clipY1, int frameIndex, int flags);

    public abstract void setOffset(byte offsetX, byte offsetY);

    public abstract short getTile(int x, int y, int frame);

    public abstract int getPixel(int x, int y);

    public abstract int getIndex(int x, int y);
}
