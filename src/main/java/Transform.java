/**
 * The transform of a SpriteSheet sub-shape: the six values readFrame stores per command,
 * a translation (x, y) and a 2x2 matrix (scaleX, shearX, shearY, scaleY) with 11 fraction bits.
 */
public final class Transform {
    public int scaleX;
    public int scaleY;
    private int translateX;
    private int translateY;
    private int shearX;
    private int shearY;
    private int lastY;
    private final int[] line = new int[4];
    private final int[] triangle = new int[6];

    public final void load(short[] commands, int offset) {
        translateX = commands[offset];
        translateY = commands[offset + 1];
        scaleX = commands[offset + 2];
        shearX = commands[offset + 3];
        shearY = commands[offset + 4];
        scaleY = commands[offset + 5];
    }

    /** Returns the transformed x; getY() gives the transformed y. */
    public final int transformPoint(int x, int y) {
        lastY = (x * shearY + y * scaleY >> 11) + translateY;
        return (x * scaleX + y * shearX >> 11) + translateX;
    }

    public final int getY() {
        return lastY;
    }

    public final int[] transformLine(byte[] data, int offset) {
        return transformPoints(data, offset, line);
    }

    public final int[] transformTriangle(byte[] data, int offset) {
        return transformPoints(data, offset, triangle);
    }

    private int[] transformPoints(byte[] data, int offset, int[] points) {
        for (int i = 0; i < points.length; i += 2) {
            points[i] = transformPoint(data[offset + i], data[offset + i + 1]);
            points[i + 1] = lastY;
        }
        return points;
    }
}
