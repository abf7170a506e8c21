// 2D vector with coordinates in fixed point (10 fraction bits)
public final class FixedVector {

	/**
	 * Both coordinates are stored scaled by 1024, so 1024 means 1.0 and 512 means 0.5.
	 */
	public int xFixed, yFixed;

	/**
	 * Takes whole units and shifts them into fixed point, e.g. x = 3 becomes 3072.
	 */
	public FixedVector(final int x, final int y) {
		this.xFixed = x << Outline.HIGH_RESOLUTION_SCALE_R_BITS;
		this.yFixed = y << Outline.HIGH_RESOLUTION_SCALE_R_BITS;
	}

	public FixedVector(final FixedVector fixedVector) {
		this.xFixed = fixedVector.xFixed;
		this.yFixed = fixedVector.yFixed;
	}

	public FixedVector() {
	}

	/**
	 * Arguments are already fixed point; the casts keep only the low 32 bits of each long.
	 */
	public final void translate(final long dx, final long dy) {
		this.xFixed += (int)dx;
		this.yFixed += (int)dy;
	}

	public final void add(final FixedVector fixedVector) {
		this.xFixed += fixedVector.xFixed;
		this.yFixed += fixedVector.yFixed;
	}

	public final void subtract(final FixedVector fixedVector) {
		this.xFixed -= fixedVector.xFixed;
		this.yFixed -= fixedVector.yFixed;
	}

	public final void setDifference(final FixedVector to, final FixedVector from) {
		this.xFixed = to.xFixed - from.xFixed;
		this.yFixed = to.yFixed - from.yFixed;
	}

	public final void setFromInts(final int x, final int y) {
		this.xFixed = x << Outline.HIGH_RESOLUTION_SCALE_R_BITS;
		this.yFixed = y << Outline.HIGH_RESOLUTION_SCALE_R_BITS;
	}

	/**
	 * Stores raw fixed point values as given, unlike setFromInts, which scales whole units.
	 */
	public final void set(final int xFixed, final int yFixed) {
		this.xFixed = xFixed;
		this.yFixed = yFixed;
	}

	public final void copyFrom(final FixedVector fixedVector) {
		this.xFixed = fixedVector.xFixed;
		this.yFixed = fixedVector.yFixed;
	}

	/**
	 * The divisor is fixed point too: the numerator is widened and shifted first so the quotient
	 * keeps its scale, e.g. 2048 (2.0) divided by 1024 (1.0) gives 2048. A zero divisor throws
	 * ArithmeticException.
	 */
	public final void divideBy(final long divisor) {
		this.xFixed = (int)(((long)this.xFixed << Outline.HIGH_RESOLUTION_SCALE_R_BITS) / divisor);
		this.yFixed = (int)(((long)this.yFixed << Outline.HIGH_RESOLUTION_SCALE_R_BITS) / divisor);
	}

	/**
	 * Squares are summed in long and shifted back, so (3072, 4096) gives 26214400 >> 10 = 25600,
	 * i.e. 25.0.
	 */
	public final int squaredLength() {
		return (int)(this.xFixed * (long)this.xFixed + this.yFixed * (long)this.yFixed >> Outline.HIGH_RESOLUTION_SCALE_R_BITS);
	}

	/**
	 * Axis-aligned vectors return the absolute coordinate directly; otherwise the root of the
	 * summed squares is already at fixed point scale, e.g. (3072, 4096) gives 5120, i.e. 5.0,
	 * truncated.
	 */
	public final int length() {
		if (this.xFixed == 0) {
			return (this.yFixed >= 0) ? this.yFixed : (-this.yFixed);
		}
		if (this.yFixed == 0) {
			return (this.xFixed >= 0) ? this.xFixed : (-this.xFixed);
		}
		return (int)Math.sqrt(this.xFixed * (long)this.xFixed + this.yFixed * (long)this.yFixed);
	}

	public final int getPixelX() {
		return toPixels(this.xFixed);
	}

	public final int getPixelY() {
		return toPixels(this.yFixed);
	}

	public final boolean equals(final Object o) {
		final FixedVector fixedVector = (FixedVector)o;
		return this.xFixed == fixedVector.xFixed && this.yFixed == fixedVector.yFixed;
	}

	public final String toString() {
		return new StringBuffer().append("(").append(this.xFixed).append(", ").append(this.yFixed).append(")").toString();
	}

	// Rounds a fixed point value to the nearest whole number, halves away from zero
	public static int toPixels(final long value) {
		// Adding 512 before the shift does the rounding: 1536 gives 2, 1535 gives 1, and -1536 is
		// negated, rounded to 2 and returned as -2.
		if (value >= 0L) {
			return (int)(value + 512L >> Outline.HIGH_RESOLUTION_SCALE_R_BITS);
		}
		return (int)-(-value + 512L >> Outline.HIGH_RESOLUTION_SCALE_R_BITS);
	}
}
