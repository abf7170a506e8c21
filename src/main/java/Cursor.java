/**
 * Holds one AnimationState and a frame index fixed at construction; show displays that frame, hide
 * clears the sprite's active flag, and setPosition writes its offsets.
 */
public final class Cursor {
    public AnimationState sprite;
    private int frame;

    public Cursor(int frame) {
        this.frame = frame;
        this.sprite = new AnimationState(25, '\0');
    }

    public final void show() {
        this.sprite.showFrame(this.frame);
    }

    public final void hide() {
        this.sprite.active = false;
    }

    public final void setPosition(int x, int y) {
        this.sprite.offsetX = x;
        this.sprite.offsetY = y;
    }
}
