/**
 * Stores a width, height and byte array exactly as passed; the static entries array is shared by
 * the whole class.
 */
public final class Frame {
    public static Frame[] entries;
    public short width;
    public short height;
    public byte[] data;

    public Frame(short width, short height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
