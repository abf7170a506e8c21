/**
 * Builds and caches polygon outlines in fixed point: init reads frames from an AnimationState
 * table into cache slots 1 to 48, keeps slot 0 as a rectangle that setFrame rewrites, and fills
 * the fine and coarse delta tables. init must run before get or setFrame; get(frame) reads slot
 * frame + 1, so get(-1) returns the rectangle and frames with zero points give null. Each outline
 * keeps its points closed and its bounds as minX, minY, maxX, maxY.
 */
public final class Outline {

	protected static final int HIGH_RESOLUTION_SCALE_R_BITS = 10;

	private final int index, count;
	/**
	 * count + 1 entries; the last aliases the first so edges from i to i + 1 close the polygon.
	 */
	protected final FixedVector[] points;
	protected final int[] bounds;
	private static Outline[] cache;
	public static AnimationState firstTable;
	public static AnimationState secondTable;
	public static final int[] fineDeltas = new int[19];
	/**
	 * fineDiffs[j - 1] is fineDeltas[j - 1] minus fineDeltas[j], e.g. 10 then 7 gives 3;
	 * coarseDiffs follows the same rule.
	 */
	private static int[] fineDiffs = new int[fineDeltas.length - 1];
	public static final int[] coarseDeltas = new int[13];
	private static int[] coarseDiffs = new int[coarseDeltas.length - 1];

	public static void init() {
		AnimationState table = new AnimationState(4, (byte)0);
		AnimationState table2 = new AnimationState(5, (byte)0);
		firstTable = new AnimationState(0, (byte)0);
		secondTable = new AnimationState(6, (byte)0);
		SpriteSheet.unloadUnused();
		cache = new Outline[49];
		cache[0] = new Outline(0);
		for (int i = 0; i < 48; ++i) {
			if (table2.readFrameData(i) != 0) {
				cache[i + 1] = new Outline(table2, i + 1);
			}
		}
		int j;
		for (j = 0; j < fineDeltas.length; ++j) {
			int value = table.readShort(0, j, 0);
			// The high byte is sign-extended by the cast and its absolute value kept, so -5
			// becomes 5; the coarse table uses the low byte instead.
			int b = (byte)(value >> 8);
			if (b < 0) {
				b = -b;
			}
			fineDeltas[j] = b;
			if (j > 0) {
				fineDiffs[j - 1] = b - fineDeltas[j];
			}
		}
		for (j = 0; j < coarseDeltas.length; ++j) {
			int value = table.readShort(1, j, 0);
			int b2 = (byte)value;
			if (b2 < 0) {
				b2 = -b2;
			}
			coarseDeltas[j] = b2;
			if (j > 0) {
				coarseDiffs[j - 1] = b2 - coarseDeltas[j];
			}
		}
		table2.release();
		table.release();
		SpriteSheet.unloadUnused();
	}

	public static Outline get(final int frame) {
		return cache[frame + 1];
	}

	private Outline(final int index) {
		// The argument is not stored; index 0 makes getFrame return -1.
		this.index = 0;
		this.count = 4;
		this.points = new FixedVector[this.count + 1];
		for (int i = 0; i < this.count; ++i) {
			this.points[i] = new FixedVector();
		}
		this.points[this.count] = this.points[0];
		this.bounds = new int[] { 0, 0, 0, 0 };
	}

	public static void setFrame(final int index, final int width, final int height) {
		final Outline outline = cache[0];
		// 1536 is 1.5 in fixed point
		outline.points[0].set(0, 0);
		// A width of 10 gives 15360, i.e. 15.0.
		outline.points[1].set(0, height * 1536);
		outline.points[2].set(width * 1536, height * 1536);
		outline.points[3].set(width * 1536, 0);
		outline.bounds[0] = outline.points[0].xFixed;
		outline.bounds[1] = outline.points[0].yFixed;
		outline.bounds[2] = outline.points[2].xFixed;
		outline.bounds[3] = outline.points[2].yFixed;
	}

	private Outline(final AnimationState animationState, final int index) {
		this.index = index;
		final int frame = index - 1;
		this.count = animationState.readFrameData(frame);
		this.points = new FixedVector[this.count + 1];
		for (int i = 0; i < this.count; ++i) {
			this.points[i] = new FixedVector();
			// Each short packs a signed whole-unit x in its high byte and y in its low byte.
			final int value = animationState.readShort(0, frame, i);
			final int x = (byte)(value >> 8);
			final byte y = (byte)value;
			this.points[i].setFromInts(x, y);
		}
		this.points[this.count] = this.points[0];
		int minX = this.points[0].xFixed;
		int minY = this.points[0].yFixed;
		int maxX = this.points[0].xFixed;
		int maxY = this.points[0].yFixed;
		// Starts at 1 because point 0 seeds the extremes; the closing alias is not rescanned.
		for (int j = 1; j < this.count; ++j) {
			minX = Math.min(this.points[j].xFixed, minX);
			minY = Math.min(this.points[j].yFixed, minY);
			maxX = Math.max(this.points[j].xFixed, maxX);
			maxY = Math.max(this.points[j].yFixed, maxY);
		}
		this.bounds = new int[] { minX, minY, maxX, maxY };
	}

	public final int getFrame() {
		return this.index - 1;
	}

}
