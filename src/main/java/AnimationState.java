import javax.microedition.lcdui.Graphics;

public final class AnimationState {

    private Renderer renderer;
    public  int      frame;
    public  int      subFrame;
    public  boolean  active;
    public  int      offsetX;
    public  int      offsetY;
    public  boolean  visible = true;   // clear to suppress painting
    public  byte     flags;
    public  byte     extraFlags;
    public  byte     anchor = 8;
    byte             stateA;
    byte             stateB;
    private byte     stateC;
    public  int      spriteId;
    private boolean  released;

    /** Construction path that obtains the renderer from a SpriteSheet. */
    protected AnimationState(int spriteId, byte sentinel) {
        this.spriteId = spriteId;
        renderer = SpriteSheet.acquire(spriteId);
        stateA   = 0;
        stateB   = 0;
        stateC   = 0;
        resetState();
    }

    /** Convenience wrapper – delegates to the public single-argument constructor. */
    public AnimationState(int spriteId, char sentinel) {
        // The char argument is ignored. It only picks this TileLayer-backed path over the
        // protected byte overload, which uses SpriteSheet.
        this(spriteId);
    }

    /** Primary public constructor – drives rendering via a TileLayer. */
    public AnimationState(int spriteId) {
        this.spriteId = spriteId;
        stateA   = 0;
        renderer = TileLayer.acquire(spriteId, 0, 0);
        stateB   = 0;
        stateC   = 0;
        resetState();
    }

    /** Clears all cached playback position to the uninitialised sentinel value. */
    private void resetState() {
        frame    = -1;
        subFrame = -1;
        active   = false;
    }

    /**
     * Sets the current frame/sub-frame and marks the animation as active.
     * All cosmetic flag bytes are reset.
     */
    public final void showFrame(int f) {
        frame      = f;
        subFrame   = 0;
        flags      = 0;
        extraFlags = 0;
        // stateC is left untouched here. setFrameSub clears neither stateA nor stateB.
        stateA     = 0;
        stateB     = 0;
        active     = true;
    }

    /**
     * Sets the given frame/sub-frame position and marks the animation as inactive.
     * All cosmetic flag bytes are reset.
     */
    public final void setFrameSub(int f, int s) {
        frame      = f;
        subFrame   = s;
        flags      = 0;
        extraFlags = 0;
        active     = false;
    }

    /** Passes the current position to the renderer while active and a frame is set. */
    public final void update() {
        // Frame -1 is the "no frame yet" value set by resetState, so nothing reaches the renderer
        // until showFrame runs. setFrameSub leaves active false, so a position set there is never
        // passed on here.
        if (frame < 0 || !active) return;
        renderer.paintAt(this, frame, subFrame);
    }

    /** Renders the current frame at (ox + offsetX, oy + offsetY). No-op when !visible. */
    public final void paint(Graphics g, int ox, int oy) {
        if (!visible) return;
        renderer.render(g, ox + offsetX, oy + offsetY,
                        frame, subFrame, anchor, 0, 0, 0);
    }

    /** Renders at an explicit sub-frame override. No-op when !visible. */
    public final void paintWithFlags(Graphics g, int ox, int oy, int subOverride, byte anchorOverride) {
        if (!visible) return;
        // The frame is always passed as 0 here, not the cached frame.
        renderer.render(g, ox + offsetX, oy + offsetY,
                        0, subOverride, anchorOverride, 0, 0, 0);
    }

    /** Gives the renderer back, once. */
    public final void release() {
        // The flag makes repeat calls do nothing, so the renderer is given back only once.
        if (!released) {
            renderer.release((byte) 0, (byte) 0);
            released = true;
        }
    }

    /** Reads the frame-index value for the given animation ID. */
    public final int readFrameData(int animId) {
        return renderer.getIndex(0, animId);
    }

    /** Reads the 16-bit value for the given animation, frame and slot. */
    public final short readShort(int animId, int frameId, int slot) {
        return renderer.getTile(animId, frameId, slot);
    }

    /** Extracts the high byte (signed) of the value stored at (animId, frameId). */
    public final byte readHighByte(int animId, int frameId) {
        // The arithmetic shift keeps the sign, e.g. 0xFF000000 >> 24 = -1, cast to byte -1.
        return (byte)(renderer.getPixel(animId, frameId) >> 24);
    }

    /** Extracts bits 16-23 (signed) of the value stored at (animId, 0). */
    public final byte readMidByte(int animId) {
        // The cast keeps only bits 16-23, e.g. 0x00800000 >> 16 = 0x80, cast to byte -128.
        return (byte)(renderer.getPixel(animId, 0) >> 16);
    }

    /** Extracts bits 8-15 as unsigned int from the value at (animId, frameId). */
    public final int readMidUnsignedByte(int animId, int frameId) {
        // Shift binds tighter than the mask, so this is (value >> 8) & 0xff. The mask drops sign
        // extension, e.g. 0xFFFF8000 >> 8 = 0xFFFFFF80, masked to 128.
        return renderer.getPixel(animId, frameId) >> 8 & 0xff;
    }

    /** Extracts the low byte as unsigned int from the value at (animId, frameId). */
    public final int readUnsignedByte(int animId, int frameId) {
        return renderer.getPixel(animId, frameId) & 0xff;
    }

    /** Extracts the high byte (signed) from the cached (frame, subFrame) entry. */
    public final byte readCurrentHighByte() {
        // Until showFrame or setFrameSub runs, this reads position (-1, -1).
        return (byte)(renderer.getPixel(frame, subFrame) >> 24);
    }

    /** Extracts bits 16-23 (signed) from the cached (frame, subFrame) entry. */
    public final byte readCurrentMidByte() {
        return (byte)(renderer.getPixel(frame, subFrame) >> 16);
    }

    /** Extracts bits 8-15 as unsigned int from the cached (frame, subFrame) entry. */
    public final int readCurrentMidUnsignedByte() {
        return renderer.getPixel(frame, subFrame) >> 8 & 0xff;
    }

    /** Extracts the low byte as unsigned int from the cached (frame, subFrame) entry. */
    public final int readCurrentUnsignedByte() {
        return renderer.getPixel(frame, subFrame) & 0xff;
    }
}
