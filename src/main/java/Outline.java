public final class Outline {

	protected static final int HIGH_RESOLUTION_SCALE_R_BITS = 10;

	private final int level, count;
	protected final FixedVector[] points;
	protected final int[] bounds;
	private static Outline[] cache;
	public static AnimationState firstTable;
	public static AnimationState secondTable;
	public static final int[] fineDeltas = new int[19];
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
			int n3 = table.readShort(0, j, 0);
			int b = (byte)(n3 >> 8);
			if (b < 0) {
				b = -b;
			}
			fineDeltas[j] = b;
			if (j > 0) {
				fineDiffs[j - 1] = b - fineDeltas[j];
			}
		}
		for (j = 0; j < coarseDeltas.length; ++j) {
			int n4 = table.readShort(1, j, 0);
			int b2 = (byte)n4;
			if (b2 < 0) {
				b2 = -b2;
			}
			coarseDeltas[j] = b2;
			if (j > 0) {
				coarseDiffs[j - 1] = b2 - coarseDeltas[j];
			}
		}
		table2.init();
		table.init();
		SpriteSheet.unloadUnused();
	}

	public static Outline get(final int n) {
		return cache[n + 1];
	}

	private Outline(final int level) {
		this.level = 0;
		this.count = 4;
		this.points = new FixedVector[this.count + 1];
		for (int i = 0; i < this.count; ++i) {
			this.points[i] = new FixedVector();
		}
		this.points[this.count] = this.points[0];
		this.bounds = new int[] { 0, 0, 0, 0 };
	}

	public static void setFrame(final int n, final int n2, final int n3) {
		final Outline outline = cache[0];
		// 1536 is 1.5 in fixed point
		outline.points[0].set(0, 0);
		outline.points[1].set(0, n3 * 1536);
		outline.points[2].set(n2 * 1536, n3 * 1536);
		outline.points[3].set(n2 * 1536, 0);
		outline.bounds[0] = outline.points[0].xFixed;
		outline.bounds[1] = outline.points[0].yFixed;
		outline.bounds[2] = outline.points[2].xFixed;
		outline.bounds[3] = outline.points[2].yFixed;
	}

	private Outline(final AnimationState animationState, final int level) {
		this.level = level;
		final int n = level - 1;
		this.count = animationState.readFrameData(n);
		this.points = new FixedVector[this.count + 1];
		for (int i = 0; i < this.count; ++i) {
			this.points[i] = new FixedVector();
			final int value = animationState.readShort(0, n, i);
			final int n2 = (byte)(value >> 8);
			final byte b = (byte)value;
			this.points[i].setFromInts(n2, b);
		}
		this.points[this.count] = this.points[0];
		int n3 = this.points[0].xFixed;
		int n4 = this.points[0].yFixed;
		int n5 = this.points[0].xFixed;
		int n6 = this.points[0].yFixed;
		for (int j = 1; j < this.count; ++j) {
			n3 = Math.min(this.points[j].xFixed, n3);
			n4 = Math.min(this.points[j].yFixed, n4);
			n5 = Math.max(this.points[j].xFixed, n5);
			n6 = Math.max(this.points[j].yFixed, n6);
		}
		this.bounds = new int[] { n3, n4, n5, n6 };
	}

	public final int getLevel() {
		return this.level - 1;
	}

}
