/*
 * Moving level objects kept in the static arrays platforms and sliders. updateAll advances them
 * once per tick: entries of platforms travel along a path in fixed steps, entries of sliders grow
 * or shrink in stages toward a limit chosen by flags[4], and both record that tick's displacement
 * in offset. paint culls against a view box and draws either the sprite's own AnimationState or a
 * frame of Outline's shared tables tinted through SpriteSheet.overrideColor. The static active
 * flag holds path movers still and switches resting objects to colour 0; getCorners and getCoords
 * give the current shape as points or as a box.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * Tint colours indexed by type, or by 0 for the active-state colour; grayPalette holds their
     * gray equivalents.
     */
    private static final int[] palette = {1684994, 894717, 10027008, 16684825, 12321498};

    private static int[] grayPalette;
    public static boolean grayscale;

    /**
     * offsets[i] is the distance covered after i sub-steps of steps (4 each); six sub-steps make
     * one stage of 24 units, the same 24 used by getCorners.
     */
    private static final int[] offsets = {0, 4, 8, 12, 16, 20};
    private static final int[] steps = {4, 4, 4, 4, 4, 4};
    private static final int offsetCount = offsets.length;

    private Outline frameSet;
    /**
     * Position in FixedVector units; paint divides a copy by 1536 before reading pixel
     * coordinates.
     */
    private FixedVector position = new FixedVector();
    private FixedVector screenPos = new FixedVector();
    private FixedVector startPos;
    private FixedVector pointA;
    private FixedVector pointB;
    private FixedVector target;
    private FixedVector delta;
    /**
     * Displacement of the last updateAll step: position after minus before for path movers, or a
     * single sub-step for staged sprites.
     */
    private FixedVector offset;

    /**
     * Set when a path mover reaches its target; the next update swaps target and negates delta.
     */
    private boolean reversing;
    private int type;
    private int minIndex;
    private int maxIndex;
    /**
     * Extension stage of a staged sprite, between minIndex and maxIndex; -1 means a fixed shape
     * taken from frameSet.
     */
    private int stage = -1;
    private int sub;
    private AnimationState image;
    /**
     * Compared with flags in paint and updateAll, and picks which end resetStage starts from.
     */
    public boolean forward;
    public boolean flipped;
    public boolean horizontal;
    public boolean moving;

    public static Sprite[] platforms;
    public static Sprite[] sliders;
    private static int[] coords = new int[4];
    private static FixedVector[] scratch;
    public static boolean active;

    /**
     * The first construction builds the shared statics: five scratch vectors whose fifth aliases
     * the first, so a corner list ends where it starts, and the gray palette. An index of -1
     * leaves image null, so paint draws nothing.
     */
    public Sprite(int type, int index) {
        if (scratch == null) {
            scratch = new FixedVector[5];
            for (int i = 0; i < scratch.length; i++) {
                scratch[i] = new FixedVector();
            }
            scratch[4] = scratch[0];
            grayPalette = new int[palette.length];
            for (int i = 0; i < palette.length; i++) {
                // Gray weights red, green and blue by 30, 59 and 11 per hundred and keeps the top
                // byte; red, green and blue all 100 give (3000 + 5900 + 1100) / 100 = 100.
                int alpha = palette[i] >>> 24;
                // weighted luminance of the palette colour
                int gray = ((palette[i] >> 16 & 255) * 30 + (palette[i] >> 8 & 255) * 59 + (palette[i] & 255) * 11) / 100;
                grayPalette[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
            }
        }
        this.type = type;
        this.frameSet = Outline.get(index);
        if (index != -1) {
            this.image = new AnimationState(type, (byte) 0);
            this.image.setFrameSub(0, this.frameSet.getFrame());
        }
    }

    public final void setPosition(int x, int y) {
        this.position.setFromInts(x, y);
    }

    /**
     * x and y are the view origin added to the sprite's own coordinates, minX to maxY is the
     * visible box used for culling, and flags[0] and flags[type] are compared with forward to pick
     * the drawing style.
     */
    public final void paint(Graphics graphics, int x, int y, boolean[] flags, int minX, int minY, int maxX, int maxY) {
        if (this.image == null) {
            return;
        }
        this.screenPos.copyFrom(this.position);
        this.screenPos.divideBy(1536L);
        int sx = this.screenPos.getPixelX();
        int sy = this.screenPos.getPixelY();
        // Only fixed-shape sprites are culled, by their frameSet bounds divided by 1536. Example:
        // sx 100, left -10, right 10 and maxX 80 give 90 > 80, so nothing is drawn.
        if (this.stage == -1) {
            int[] bounds;
            int left = (bounds = this.frameSet.bounds)[0] / 1536;
            int right = bounds[2] / 1536;
            if (sx + left > maxX || sx + right < minX) {
                return;
            }
            int top = bounds[1] / 1536;
            int bottom = bounds[3] / 1536;
            if (sy + top > maxY || sy + bottom < minY) {
                return;
            }
        }
        int drawX = x + sx;
        int drawY = y + sy;
        // Type 4 is a staged sprite: horizontal ones use frames 17 + (stage - 2) and shift along
        // y, vertical ones use frames (stage - 2) << 2 and shift along x. Example: stage 3 gives
        // frame 18 or 4.
        if (this.type == 4) {
            AnimationState anim;
            if (this.horizontal) {
                int fineDelta = Outline.coarseDeltas[(this.stage - 2) * offsetCount + this.sub];
                // shift is maxIndex * 16; for maxIndex 4 the full-length outline moves by 64.
                int shift = this.maxIndex << 4;
                // Resting while active (fixed shape, or at either end of the range with sub 0) is
                // the same test as getVisibleType: when flags[0] equals forward only the outline
                // in colour 0 is drawn, otherwise firstTable stands in for the image.
                if (active && (this.stage == -1 || (this.stage == this.maxIndex || this.stage == this.minIndex) && this.sub == 0)) {
                    if (flags[0] == this.forward) {
                        Outline.secondTable.setFrameSub(0, 17 + (this.stage - 2));
                        SpriteSheet.overrideColor = grayscale ? grayPalette[0] : palette[0];
                        if (this.flipped) {
                            Outline.secondTable.paint(graphics, drawX, drawY);
                        } else {
                            Outline.secondTable.paint(graphics, drawX, drawY + fineDelta);
                        }
                        // overrideColor is a static read by later paints, so each tinted paint
                        // clears it back to 0.
                        SpriteSheet.overrideColor = 0;
                        return;
                    }
                    (anim = Outline.firstTable).setFrameSub(0, 17 + (this.stage - 2));
                } else {
                    // Otherwise the full-range outline is drawn in this type's colour behind the
                    // image, whose frame is (stage - 2) * 6 + sub; stage 3 with sub 2 gives frame
                    // 8.
                    Outline.secondTable.setFrameSub(0, 17 + (this.maxIndex - 2));
                    SpriteSheet.overrideColor = grayscale ? grayPalette[this.type] : palette[this.type];
                    if (this.flipped) {
                        Outline.secondTable.paint(graphics, drawX, drawY);
                    } else {
                        Outline.secondTable.paint(graphics, drawX, drawY + shift);
                    }
                    SpriteSheet.overrideColor = 0;
                    anim = this.image;
                    this.image.setFrameSub(1, (this.stage - 2) * offsetCount + this.sub);
                }
                if (!this.flipped) {
                    anim.paint(graphics, drawX, drawY + fineDelta);
                    return;
                }
            } else {
                int coarseDelta = Outline.fineDeltas[(this.stage - 2) * offsetCount + this.sub];
                int shift = this.maxIndex << 4;
                if (active && (this.stage == -1 || (this.stage == this.maxIndex || this.stage == this.minIndex) && this.sub == 0)) {
                    if (flags[0] == this.forward) {
                        SpriteSheet.overrideColor = grayscale ? grayPalette[0] : palette[0];
                        Outline.secondTable.setFrameSub(0, this.stage - 2 << 2);
                        if (this.flipped) {
                            Outline.secondTable.paint(graphics, drawX - coarseDelta, drawY);
                        } else {
                            Outline.secondTable.paint(graphics, drawX, drawY);
                        }
                        SpriteSheet.overrideColor = 0;
                        return;
                    }
                    (anim = Outline.firstTable).setFrameSub(0, this.stage - 2 << 2);
                } else {
                    Outline.secondTable.setFrameSub(0, this.maxIndex - 2 << 2);
                    SpriteSheet.overrideColor = grayscale ? grayPalette[this.type] : palette[this.type];
                    if (this.flipped) {
                        Outline.secondTable.paint(graphics, drawX - shift, drawY);
                    } else {
                        Outline.secondTable.paint(graphics, drawX, drawY);
                    }
                    SpriteSheet.overrideColor = 0;
                    anim = this.image;
                    this.image.setFrameSub(0, (this.stage - 2) * offsetCount + this.sub);
                }
                if (this.flipped) {
                    anim.paint(graphics, drawX - coarseDelta - 1, drawY);
                    return;
                }
            }
            anim.paint(graphics, drawX, drawY);
        } else {
            // Other types while active draw firstTable with the image's current frame when
            // flags[0] differs from forward, else the outline in colour 0; inactive, they show the
            // tinted outline when flags[type] equals forward and the image itself when not.
            if (active && flags[0] != this.forward) {
                Outline.firstTable.setFrameSub(this.image.frame, this.image.subFrame);
                Outline.firstTable.paint(graphics, drawX, drawY);
                return;
            }
            if (active || flags[this.type] == this.forward) {
                SpriteSheet.overrideColor = grayscale ? grayPalette[active ? 0 : this.type] : palette[active ? 0 : this.type];
                Outline.secondTable.setFrameSub(this.image.frame, this.image.subFrame);
                Outline.secondTable.paint(graphics, drawX, drawY);
                SpriteSheet.overrideColor = 0;
            } else {
                this.image.paint(graphics, drawX, drawY);
            }
        }
    }

    /**
     * Returns -1 unchanged, 0 when active and resting as in paint, and type otherwise.
     */
    public final int getVisibleType() {
        return this.type == -1 ? this.type : active && (this.stage == -1 || (this.stage == this.maxIndex || this.stage == this.minIndex) && this.sub == 0) ? 0 : this.type;
    }

    public final FixedVector getPosition() {
        return this.position;
    }

    /**
     * Sets the stage range and a fresh offset, then puts stage at the end chosen by forward;
     * resetStage reads forward, so it must already be set.
     */
    public final void setRange(int min, int max) {
        this.minIndex = min;
        this.maxIndex = max;
        this.offset = new FixedVector();
        this.resetStage();
    }

    public final void resetStage() {
        this.stage = this.forward ? this.minIndex : this.maxIndex;
        this.sub = 0;
    }

    /**
     * Remembers the current position as the start, then computeSpeed aims the sprite at pointA, so
     * position must be set before this call.
     */
    public final void setPath(int x1, int y1, int x2, int y2) {
        this.offset = new FixedVector();
        this.delta = new FixedVector();
        this.startPos = new FixedVector(this.position);
        this.pointA = new FixedVector(x1, y1);
        this.pointB = new FixedVector(x2, y2);
        this.computeSpeed();
    }

    /**
     * Returns to the start heading for pointA and scales delta so its length becomes about 2097152
     * >> 10 = 2048 whatever the distance: if length() gives 4096, speed is 512 and an x of 4096
     * becomes 4096 * 512 >> 10 = 2048. The start must differ from pointA, since the length is a
     * divisor.
     */
    public final void computeSpeed() {
        this.position.copyFrom(this.startPos);
        this.target = this.pointA;
        this.delta.setDifference(this.target, this.position);
        int speed = (int) (2097152L / this.delta.length());
        FixedVector dv = this.delta;
        long speedL = speed;
        dv.xFixed = (int) ((long) dv.xFixed * speedL >> 10);
        dv.yFixed = (int) ((long) dv.yFixed * speedL >> 10);
        this.reversing = false;
    }

    /**
     * Runs once per tick with the same flags paint uses; path movers move only while active is
     * false, and staged sprites move one sub-step toward their limit.
     */
    public static void updateAll(boolean[] flags) {
        for (int i = platforms.length - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = platforms[i]).offset.set(0, 0);
            if (!active) {
                // offset starts as minus the old position and has the new position added at the
                // end, leaving the step actually taken, which is shorter than delta when snapped
                // to the target.
                sprite.offset.subtract(sprite.position);
                if (sprite.reversing) {
                    sprite.reversing = false;
                    sprite.target = sprite.target == sprite.pointA ? sprite.pointB : sprite.pointA;
                    FixedVector dv = sprite.delta;
                    dv.xFixed = -dv.xFixed;
                    dv.yFixed = -dv.yFixed;
                }
                // Overshoot shows as either axis flipping which side of the target the position
                // lies on. Example: target x 5000, x 4500, delta 1000: before it is 1, after
                // moving to 5500 it is 0, so the position snaps to 5000.
                int beforeX = sprite.target.xFixed > sprite.position.xFixed ? 1 : 0;
                int beforeY = sprite.target.yFixed > sprite.position.yFixed ? 1 : 0;
                sprite.position.add(sprite.delta);
                // overshot the target: snap to it and turn around next step
                if ((beforeX ^ (sprite.target.xFixed > sprite.position.xFixed ? 1 : 0)) != 0 || (beforeY ^ (sprite.target.yFixed > sprite.position.yFixed ? 1 : 0)) != 0) {
                    sprite.position.copyFrom(sprite.target);
                    sprite.reversing = true;
                }
                sprite.offset.add(sprite.position);
            }
        }
        boolean flag = flags[4];
        for (int i = sliders.length - 1; i >= 0; i--) {
            Sprite sprite = sliders[i];
            int differs = flag != sliders[i].forward ? 1 : 0;
            // A sprite whose forward differs from flags[4] heads for maxIndex, otherwise for
            // minIndex.
            int limit = differs != 0 ? sprite.maxIndex : sprite.minIndex;
            // While active, a sprite resting at either end with sub 0 is skipped, and its offset
            // keeps its last value.
            if (!active || sprite.stage != sprite.maxIndex && sprite.stage != sprite.minIndex || sprite.sub != 0) {
                // Growing moves one sub-step outward, its sign set by flipped, along y if
                // horizontal else x; after offsetCount sub-steps sub wraps to 0 and stage rises.
                // Example: stage 2, sub 5 becomes stage 3, sub 0.
                if (sprite.stage < limit) {
                    if (sprite.horizontal) {
                        sprite.offset.setFromInts(0, sprite.flipped ? -steps[sprite.sub] : steps[sprite.sub]);
                    } else {
                        sprite.offset.setFromInts(sprite.flipped ? -steps[sprite.sub] : steps[sprite.sub], 0);
                    }
                    sprite.sub++;
                    if (sprite.sub == offsetCount) {
                        sprite.sub = 0;
                        sprite.stage++;
                    }
                    sprite.moving = true;
                } else if (sprite.stage > limit || sprite.stage == limit && sprite.sub > 0) {
                    // Shrinking steps sub back first, borrowing from stage when sub is 0, then
                    // moves inward by that same sub-step, undoing the matching outward step.
                    if (sprite.sub == 0) {
                        sprite.sub = offsetCount - 1;
                        sprite.stage--;
                    } else {
                        sprite.sub--;
                    }
                    if (sprite.horizontal) {
                        sprite.offset.setFromInts(0, sprite.flipped ? steps[sprite.sub] : -steps[sprite.sub]);
                    } else {
                        sprite.offset.setFromInts(sprite.flipped ? steps[sprite.sub] : -steps[sprite.sub], 0);
                    }
                    sprite.moving = false;
                } else {
                    sprite.moving = false;
                    sprite.offset.set(0, 0);
                }
            }
        }
    }

    public final FixedVector getOffset() {
        return this.offset;
    }

    /**
     * Fixed shapes return frameSet.points itself; staged ones fill the shared scratch array, which
     * the next call on any Sprite overwrites. The rectangle is 24 units wide and stage * 24 +
     * offsets[sub] long, shifted left by 10; stage 3, sub 2 gives (72 + 8) << 10 = 81920.
     */
    public final FixedVector[] getCorners() {
        if (this.stage == -1) {
            return this.frameSet.points;
        }
        // Horizontal: x runs 0 to 24576 and y from 1024 to pos, or from -pos to -1024 when
        // flipped; corners 0 to 3 go around the rectangle.
        if (this.horizontal) {
            int pos = this.stage * 24 + offsets[this.sub] << 10;
            scratch[0].xFixed = 0;
            scratch[0].yFixed = this.flipped ? -pos : 1024;
            scratch[1].xFixed = 24576;
            scratch[1].yFixed = scratch[0].yFixed;
            scratch[2].xFixed = scratch[1].xFixed;
            scratch[2].yFixed = this.flipped ? -1024 : pos;
            scratch[3].xFixed = scratch[0].xFixed;
            scratch[3].yFixed = scratch[2].yFixed;
        } else {
            // Vertical: y runs -24576 to -1024 and x from 0 to pos, or from -pos to 0 when
            // flipped.
            int pos = this.stage * 24 + offsets[this.sub] << 10;
            scratch[0].xFixed = this.flipped ? -pos : 0;
            scratch[0].yFixed = -24576;
            scratch[1].xFixed = this.flipped ? 0 : pos;
            scratch[1].yFixed = scratch[0].yFixed;
            scratch[2].xFixed = scratch[1].xFixed;
            scratch[2].yFixed = -1024;
            scratch[3].xFixed = scratch[0].xFixed;
            scratch[3].yFixed = scratch[2].yFixed;
        }
        return scratch;
    }

    /**
     * Same rectangle as getCorners given as left, top, right, bottom, the layout of
     * frameSet.bounds read in paint; the static coords array is shared by all sprites.
     */
    public final int[] getCoords() {
        if (this.stage == -1) {
            return this.frameSet.bounds;
        }
        if (this.horizontal) {
            int pos = this.stage * 24 + offsets[this.sub] << 10;
            coords[0] = 0;
            coords[1] = this.flipped ? -pos : 1024;
            coords[2] = 24576;
            coords[3] = this.flipped ? -1024 : pos;
        } else {
            int pos = this.stage * 24 + offsets[this.sub] << 10;
            coords[0] = this.flipped ? -pos : 0;
            coords[1] = -24576;
            coords[2] = this.flipped ? 0 : pos;
            coords[3] = -1024;
        }
        return coords;
    }
}
