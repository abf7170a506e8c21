/*
 * Loads and caches tile-based animations and their images from the "/sd" and "/si" resources, and
 * draws them through MIDP Graphics. load() runs once: it reads the shared image-group and
 * source-rectangle tables and each layer's header, and leaves the layer bodies on disk. acquire()
 * and release() keep use counts per layer and per image. refresh() then frees what is unused, and
 * reads the layer bodies and decodes the images that are in use. paintAt() advances an
 * AnimationState through a sequence, and render() draws the tile for a given sequence step, cell
 * by cell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Renderer {
	/**
	 * Indexed by a group's mirror mode (bits 4-6 of its size byte): how many group-sized blocks
	 * back the source image of a derived copy lies.
	 */
	private static final byte[] groupStrides = {0, 1, 2, 3, 3};
	/**
	 * Image transform per mirror mode, as MIDP Sprite constants: mode 1 gives 2 (mirror), mode 2
	 * gives 1 (mirror plus 180° rotation, a vertical flip), modes 3 and 4 give 3 (180° rotation,
	 * both flips).
	 */
	private static final byte[] flipModes = {0, 2, 1, 3, 3};
	protected static int layerCount;
	private static TileLayer[] layers;
	/**
	 * Bytes that readHeader consumed; it stays -1 until a header is parsed, and readLayer skips
	 * this many bytes to reach the body.
	 */
	private byte headerSize = -1;
	private boolean loaded = false;
	/**
	 * Number of outstanding acquire calls; refresh reads it unsigned and frees the layer body once
	 * it drops to zero.
	 */
	private byte useCount;
	private byte[] frameCounts;
	private static Image[] images;
	/**
	 * Per group, the low nibble is the image count and bits 4-6 are the mirror mode used for
	 * derived images.
	 */
	private static byte[] groupSizes;
	/**
	 * Per-image reference counts; refresh drops images at zero and decodes missing images whose
	 * count is positive.
	 */
	private static byte[] imageUseCounts;
	private static int[] tileData2;
	/**
	 * Per source rectangle, the index of the first image of its group; render adds variant and
	 * mirror offsets to it.
	 */
	private static byte[] groupBase;
	private static byte[] imageGroup;
	/**
	 * Base image indices this layer draws from; variantOffsets rows are parallel to this array.
	 */
	private byte[] cellIds;
	private byte[][] variantOffsets;
	private boolean hasVariantOffsets;
	private short[][] cellTiles;
	private byte[][] cellOffsetX;
	private byte[][] cellOffsetY;
	private byte[] tileFlags;
	private boolean hasClip = false;
	private byte[][][] clipData;
	private byte[][] clipBits;
	private boolean hasIntValues;
	private boolean hasShortValues;
	/**
	 * These four fields hold the cell being drawn in render; only render sets them.
	 */
	private Graphics gfx;
	private int currentCell;
	private int cellX;
	private int cellY;

	public static void load() {
		try {
			DataInputStream stream = new DataInputStream(Main.openResource("/sd"));
			// The first two bytes hold the length of the global tables; here they are read in
			// place, and the second pass below uses them to skip the tables.
			stream.skipBytes(2);
			layers = new TileLayer[layerCount = stream.readUnsignedByte()];
			for (int i = 0; i < layerCount; i++) {
				layers[i] = new TileLayer(i, stream.readByte());
			}
			int groupCount;
			groupSizes = new byte[groupCount = stream.readUnsignedByte()];
			int imageCount = 0;
			for (int i = 0; i < groupCount; i++) {
				byte size = stream.readByte();
				groupSizes[i] = size;
				// Example: group sizes 2 and 3 give images 0-1 in group 0 and 2-4 in group 1.
				imageCount += size & 0xf;
			}
			images = new Image[imageCount];
			imageUseCounts = new byte[imageCount];
			imageGroup = new byte[imageCount];
			int imageIndex = 0;
			for (int group = 0; group < groupCount; group++) {
				int size = groupSizes[group] & 0xf;
				for (int k = 0; k < size; k++) {
					imageGroup[imageIndex++] = (byte) group;
				}
			}
			int tileCount;
			tileData2 = new int[tileCount = stream.readUnsignedShort()];
			groupBase = new byte[tileCount];
			int group = 0;
			// One run of rectangles is read per group, so the run counts must add up to tileCount
			// exactly; an overshoot throws and the outer catch ends loading.
			for (int i = 0, base = 0; i < tileCount; group++) {
				int runCount = stream.readUnsignedByte();
				for (int j = 0; j < runCount; j++) {
					groupBase[i] = (byte) base;
					tileData2[i++] = stream.readInt();
				}
				base += groupSizes[group] & 0xf;
			}
			stream.close();
			// The second pass skips the global tables, then walks each layer record, which is a
			// 2-byte body length followed by the header and the body. Only the header is parsed,
			// and the rest of the record is skipped.
			stream = new DataInputStream(Main.openResource("/sd"));
			DataInputStream stream2 = stream;
			int offset = stream.readUnsignedShort();
			GameCanvas.skipBytes(stream, offset);
			for (int i = 0; i < layerCount; i++) {
				try {
					offset = stream2.readUnsignedShort();
					GameCanvas.skipBytes(stream2, offset - layers[i].readHeader(stream2));
				} catch (Exception e) {
				}
			}
			stream2.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Counts one more user of a layer and of every image it may draw for the given frame (-1 means
	 * all frames) and variant row, and returns the shared instance. Images are only counted;
	 * refresh must run before anything is drawn.
	 */
	public static TileLayer acquire(int index, int frame, int index2) {
		++layers[index].useCount;
		TileLayer tileLayer = layers[index];
		for (int i = 0; i < tileLayer.frameCounts.length; ++i) {
			if (i == frame || frame == -1) {
				for (int k = 0; k < tileLayer.cellIds.length; k++) {
					int imageIndex = tileLayer.cellIds[k] & 0xff;
					if (tileLayer.hasVariantOffsets) {
						// A variant offset of -1 means the frame number picks the image, but only
						// inside groups with more than one image.
						if (tileLayer.variantOffsets[index2][k] == -1) {
							if ((groupSizes[imageGroup[imageIndex] & 0xff] & 0xf) > 1) {
								imageIndex += i;
							}
						} else {
							imageIndex += tileLayer.variantOffsets[index2][k] & 255;
						}
					}
					imageUseCounts[imageIndex]++;
				}
				tileLayer.frameCounts[i]++;
			}
		}
		return layers[index];
	}

	private TileLayer(int index, int frameCount) {
		this.frameCounts = new byte[frameCount];
	}

	/**
	 * Advances the state by one tick. After maskData ticks the step ends. After the last step the
	 * loop counter stateB goes up, and the state restarts while tileIndex is 0 (endless looping)
	 * or greater than the count. When the count reaches tileIndex, the state turns inactive, and a
	 * maskIndex of 2 also hides it.
	 */
	public final void paintAt(AnimationState state, int sequence, int step) {
		byte[] group = this.tileData[sequence];
		if (++state.stateA >= this.maskData[sequence][step]) {
			state.stateA = 0;
			if (step < group.length - 1) {
				++state.subFrame;
			} else {
				++state.stateB;
				byte data;
				if ((data = this.tileIndex[sequence]) == 0 || data > state.stateB) {
					state.subFrame = 0;
					return;
				}
				if (data == state.stateB) {
					state.active = false;
					if ((data = this.maskIndex[sequence]) != 1) {
						if (data == 2) {
							state.visible = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws every cell of the tile at this sequence step, with each cell's source rectangle
	 * anchored top-left (20 is TOP|LEFT) at the position plus the cell offset. Bits 4 and 2 of
	 * flags ask for horizontal and vertical mirroring, which applies only when the tile's own
	 * flags allow it.
	 */
	public final void render(Graphics gfx, int x, int y, int sequence, int step, int flags, int variant, int offsetBase, int ignored) {
		try {
			int tileId = this.tileData[sequence][step] & 0xff;
			short[] cells = this.cellTiles[tileId];
			byte[] offsX = this.cellOffsetX[tileId];
			byte[] offsY = this.cellOffsetY[tileId];
			int cellsLength = cells.length;
			int mirrorFlags = this.tileFlags[tileId] & 3;
			int cellNum = 0;
			byte[] clipIndices = null;
			byte[] clipMask = null;
			int clipLength = 0;
			short nextClip = -1;
			if (this.hasClip) {
				byte[][] clipArray;
				if ((clipArray = this.clipData[tileId]) != null) {
					clipIndices = clipArray[0];
					clipMask = this.clipBits[tileId];
					clipLength = clipIndices.length;
					if (clipLength > 0) {
						nextClip = clipIndices[0];
					}
				}
			}
			for (int k = 0; k < cellsLength; k++) {
				short cell = cells[k];
				if (this.hasClip && clipLength > 0) {
					// clipped cells are drawn only in the order listed by the clip data
					int byteIndex = k >> 3;
					// Only the first clip list is used. A marked cell is drawn only when it equals
					// the next expected entry, so if the list is not in ascending order, entries
					// that follow a smaller index are skipped.
					if ((clipMask[byteIndex] & (1 << k - (byteIndex << 3))) != 0) {
						if (k != nextClip) {
							continue;
						}
						++cellNum;
						if (cellNum < clipLength) {
							nextClip = clipIndices[cellNum];
						}
					}
				}
				this.gfx = gfx;
				this.currentCell = cell;
				this.cellX = offsX[k];
				this.cellY = offsY[k];

				// packed source rectangle: x, y, width, height one byte each
				int rect = tileData2[this.currentCell];
				int srcX = rect >>> 24 & 0xff;
				int srcY = (rect >>> 16) & 255;
				int width = (rect >> 8) & 255;
				int height = rect & 255;
				int imageIndex = groupBase[this.currentCell] & 0xff;
				int group = imageGroup[imageIndex] & 255;
				// Without variant rows, offsetBase shifts the image directly. Otherwise the
				// matching cellIds entry picks a row offset, and 255 falls back to offsetBase.
				if (!this.hasVariantOffsets) {
					imageIndex += (offsetBase);
				} else {
					int ii = this.cellIds.length;
					while (--ii >= 0) {
						if ((this.cellIds[ii] & 0xff) == imageIndex) {
							int offset = this.variantOffsets[variant][ii] & 255;
							if (offset == 255) {
								offset = (offsetBase);
							}
							imageIndex += (offset);
							break;
						}
					}
				}
				// mirrored images follow the originals of the group
				if ((flags & 4) != 0) {
					if ((mirrorFlags & 1) != 0) {
						imageIndex += (groupSizes[group] & 0xf);
						// Example: image width 64, srcX 10, width 16 gives srcX 38; a cell offset
						// of 4 becomes -20, so the cell also lands on the other side of the
						// anchor.
						srcX = images[imageIndex].getWidth() - srcX - width;
						this.cellX = -this.cellX - width;
					}
				}
				if ((flags & 2) != 0) {
					if ((mirrorFlags & 2) != 0) {
						// Vertically flipped copies sit two group sizes past the originals, and
						// copies with both flips sit three past, since both additions apply.
						imageIndex += (groupSizes[group] & 0xf) << 1;
						srcY = images[imageIndex].getHeight() - srcY - height;
						this.cellY = -this.cellY - height;
					}
				}
				Image img = images[imageIndex];
				this.gfx.drawRegion(img, srcX, srcY, width, height, 0, x + this.cellX, y + this.cellY, 20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the int value stored for the tile shown at this sequence step, or 0 when the layer
	 * or that tile (flag bit 4) has none.
	 */
	public final int getPixel(int index, int index2) {
		if (this.hasIntValues) {
			int tileId = this.tileData[index][index2] & 0xff;
			if ((this.tileFlags[tileId] & 4) != 0) {
				return palette[tileId];
			}
		}
		return 0;
	}

	/**
	 * Returns entry index3 of the tile's short list (flag bit 8), or 0 when there is none;
	 * getIndex gives the list length to bound index3.
	 */
	public final short getTile(int index, int index2, int index3) {
		if (this.hasShortValues) {
			int tileId = this.tileData[index][index2] & 0xff;
			if ((this.tileFlags[tileId] & 8) != 0) {
				return frames[tileId][index3];
			}
		}
		return 0;
	}

	public final int getIndex(int index, int index2) {
		if (this.hasShortValues) {
			int tileId = this.tileData[index][index2] & 0xff;
			if ((this.tileFlags[tileId] & 8) != 0) {
				return frames[tileId].length;
			}
		}
		return 0;
	}

	/**
	 * Reads this layer's body from a stream that is positioned at its record. It depends on
	 * readHeader having run, because it skips headerSize bytes instead of parsing the header
	 * again. Any read error leaves loaded false, so the next refresh tries again.
	 */
	private void readLayer(DataInputStream stream) {
		try {
			stream.skipBytes(2);
			if (this.headerSize > -1) {
				GameCanvas.skipBytes(stream, this.headerSize);
			}
			int tileCount = stream.readUnsignedByte();
			this.cellTiles = new short[tileCount][];
			this.cellOffsetX = new byte[tileCount][];
			this.cellOffsetY = new byte[tileCount][];
			this.tileFlags = new byte[tileCount];
			if (this.hasIntValues) {
				palette = new int[tileCount];
			}
			if (this.hasShortValues) {
				frames = new short[tileCount][];
			}
			if (this.hasClip) {
				this.clipData = new byte[tileCount][][];
				this.clipBits = new byte[tileCount][];
			}
			for (int t = 0; t < tileCount; ++t) {
				int cellCount = stream.readUnsignedByte();
				this.cellTiles[t] = new short[cellCount];
				this.cellOffsetX[t] = new byte[cellCount];
				this.cellOffsetY[t] = new byte[cellCount];
				for (int c = 0; c < cellCount; ++c) {
					this.cellTiles[t][c] = stream.readShort();
					this.cellOffsetX[t][c] = stream.readByte();
					this.cellOffsetY[t][c] = stream.readByte();
				}
				// Tile flag bits: 1 and 2 allow horizontal and vertical mirroring, 4 adds an int,
				// 8 adds a short list, and 16 adds clip lists.
				byte flags = stream.readByte();
				this.tileFlags[t] = flags;
				if (this.hasIntValues && (flags & 4) != 0) {
					palette[t] = stream.readInt();
				}
				if (this.hasShortValues && (flags & 8) != 0) {
					int frameCount = stream.readUnsignedByte();
					frames[t] = new short[frameCount];
					for (int f = 0; f < frameCount; ++f) {
						frames[t][f] = stream.readShort();
					}
				}
				byte clipCount;
				if (this.hasClip && (flags & 0x10) != 0 && (clipCount = stream.readByte()) > 0) {
					this.clipData[t] = new byte[clipCount][];
					this.clipBits[t] = new byte[cellCount];
					for (int k = 0; k < clipCount; ++k) {
						int length = stream.readUnsignedByte();
						this.clipData[t][k] = new byte[length];
						for (int m = 0; m < length; ++m) {
							byte cellIndex = stream.readByte();
							this.clipData[t][k][m] = cellIndex;
							// Marks the cell in a bitset, with 8 cells per byte. Example: cell 11
							// sets bit 3 of byte 1, which is the same test render makes for k =
							// 11.
							this.clipBits[t][cellIndex >> 3] |= 1 << cellIndex - ((cellIndex >> 3) << 3);
						}
					}
				}
			}
			// Each sequence gives a loop count, an end mode, and per step a tile id and a
			// duration.
			int layerTileCount = stream.readUnsignedByte();
			this.tileData = new byte[layerTileCount][];
			this.maskData = new byte[layerTileCount][];
			this.tileIndex = new byte[layerTileCount];
			this.maskIndex = new byte[layerTileCount];
			for (int t = 0; t < layerTileCount; ++t) {
				int n = stream.readUnsignedByte();
				this.tileIndex[t] = stream.readByte();
				this.maskIndex[t] = stream.readByte();
				this.tileData[t] = new byte[n];
				this.maskData[t] = new byte[n];
				for (int i = 0; i < n; ++i) {
					this.tileData[t][i] = stream.readByte();
					// Durations are stored one higher, so a stored 0 still lasts one tick; a
					// stored 2 lasts 3 ticks in paintAt.
					this.maskData[t][i] = (byte) (stream.readByte() + 1);
				}
			}
			this.loaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Syncs what is loaded with the use counts. Unused layer bodies and images are dropped first.
	 * Then layers and images that are in use but missing are read in a single pass over each
	 * resource, so a layer body is reloaded only here.
	 */
	public static void refresh() {
		int pending = 0;
		int layer = 0;
		for (layer = 0; layer < layerCount; layer++) {
			if ((layers[layer].useCount & 0xff) == 0) {
				if (layers[layer].loaded) {
					TileLayer tileLayer = layers[layer];
					tileLayer.loaded = false;
					tileLayer.cellTiles = null;
					tileLayer.cellOffsetX = null;
					tileLayer.cellOffsetY = null;
					tileLayer.tileFlags = null;
					tileLayer.tileData = null;
					tileLayer.maskData = null;
					tileLayer.tileIndex = null;
					tileLayer.maskIndex = null;
					tileLayer.palette = null;
				}
			} else if (!layers[layer].loaded) {
				pending = 1;
			}
		}
		if (pending != 0) {
			try {
				DataInputStream stream;
				stream = new DataInputStream(Main.openResource("/sd"));
				int offset = stream.readUnsignedShort();
				GameCanvas.skipBytes(stream, offset);
				// Every record must be consumed fully, either by readLayer or by skipping its
				// length, so that the next layer's record starts where expected.
				for (int i2 = 0; i2 < layerCount; ++i2) {
					if ((layers[i2].useCount & 0xff) > 0 && !layers[i2].loaded) {
						layers[i2].readLayer(stream);
						continue;
					}
					offset = stream.readUnsignedShort();
					GameCanvas.skipBytes(stream, offset);
				}
				stream.close();
			} catch (Exception e) {
			}
		}
		pending = 0;
		// Counts are signed bytes, so a count above 127 reads as negative here, and that image is
		// neither freed nor loaded.
		for (int j = 0; j < imageUseCounts.length; ++j) {
			if (imageUseCounts[j] == 0) {
				if (images[j] != null) {
					images[j] = null;
				}
			}
			if (imageUseCounts[j] > 0 && images[j] == null) {
				pending = 1;
			}
		}
		if (pending != 0) {
			try {
				DataInputStream stream = new DataInputStream(Main.openResource("/si"));
				int group;
				for (int i = 0; i < imageUseCounts.length; i += group) {
					group = 1;
					boolean adjacent = false;
					// Header bit 2 means a run of several encoded images, whose count (minus one)
					// is given in the next byte. Bit 128 means a block of group-size images
					// derived from earlier ones, with no image data to read.
					byte header = stream.readByte();
					if ((header & 0x2) != 0) {
						group = stream.readByte() + 1;
					}
					// derived images are built by transforming earlier images of the group
					if ((header & (byte) 0x80) != 0) {
						adjacent = true;
						group = groupSizes[imageGroup[i] & 0xff] & 0xf;
						GameCanvas.skipBytes(stream, group - 1);
					}
					boolean ok = false;
					for (int j2 = i; j2 < i + group; ++j2) {
						if (imageUseCounts[j2] > 0 && images[j2] == null) {
							ok = true;
							break;
						}
					}
					// When nothing in the block is needed, encoded entries are skipped by their
					// length prefixes, and derived blocks have nothing more to skip.
					if (!ok) {
						if (!adjacent) {
							for (int k = 0; k < group; ++k) {
								int length = stream.readUnsignedShort();
								GameCanvas.skipBytes(stream, length);
							}
						}
						continue;
					}
					byte[] data = null;
					if (!adjacent) {
						int length2 = stream.readUnsignedShort();
						data = new byte[length2];
						GameCanvas.readFully(stream, data);
					}
					for (int k2 = i; k2 < i + group; ++k2) {
						if (imageUseCounts[k2] > 0 && images[k2] == null) {
							if (adjacent) {
								// The source image is stride times group size back, which matches
								// the offsets render adds for mirrored copies; it must already be
								// decoded, so the earlier block has to be in use too.
								int m = (groupSizes[imageGroup[k2] & 0xff] & 0x70) >> 4;
								images[k2] = Image.createImage(images[k2 - groupStrides[m] * group], 0, 0, images[k2 - groupStrides[m] * group].getWidth(), images[k2 - groupStrides[m] * group].getHeight(), flipModes[m]);
							} else {
								// later images of the run replace the data after the shared first 41 bytes
								if (k2 != i) {
									int n = stream.readUnsignedShort();
									stream.readFully(data, 41, n);
								}
								// The buffer keeps the length of the first entry, so each later
								// image is decoded from the whole buffer.
								images[k2] = Image.createImage(data, 0, data.length);
							}
						} else {
							if (!adjacent) {
								if (k2 != i) {
									int n2 = stream.readUnsignedShort();
									GameCanvas.skipBytes(stream, n2);
								}
							}
						}
					}
				}
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the flag byte (clip, variant rows, int and short values), the cellIds, and the
	 * optional variant rows, and returns the number of bytes read.
	 */
	private byte readHeader(DataInputStream stream) {
		try {
			byte flags = stream.readByte();
			this.hasClip = (flags & 1) != 0;
			this.hasVariantOffsets = (flags & 2) != 0;
			this.hasIntValues = (flags & 4) != 0;
			this.hasShortValues = (flags & 8) != 0;
			int n = stream.readUnsignedByte();
			this.cellIds = new byte[n];
			GameCanvas.readFully(stream, this.cellIds);
			// One byte of flags, one byte of count, and n ids; variant rows add one byte of count
			// and n2 × n bytes. Example: n = 3 and n2 = 2 gives 5 + 7 = 12.
			this.headerSize = (byte) (n + 2);
			if (this.hasVariantOffsets) {
				int n2 = stream.readUnsignedByte();
				this.variantOffsets = new byte[n2][n];
				for (int i = 0; i < n2; ++i) {
					GameCanvas.readFully(stream, this.variantOffsets[i]);
				}
				this.headerSize += (byte) (n2 * n + 1);
			}
		} catch (Exception e) {
		}
		return this.headerSize;
	}

	/**
	 * Undoes acquire with the same frame and variant selection, so the frame and variant must
	 * match the acquire call or the wrong images are decremented.
	 */
	public final void release(byte frame, byte variant) {
		--this.useCount;
		int i;
		int k;
		for (i = 0; i < this.frameCounts.length; ++i) {
			if (i == frame || frame == -1) {
				for (k = 0; k < this.cellIds.length; ++k) {
					int imageIndex = this.cellIds[k] & 0xff;
					if (this.hasVariantOffsets) {
						if (this.variantOffsets[variant][k] == -1) {
							if ((groupSizes[imageGroup[imageIndex] & 0xff] & 0xf) > 1) {
								imageIndex += i;
							}
						} else {
							imageIndex += this.variantOffsets[variant][k] & 255;
						}
					}
					// Clamped at zero, so an extra release cannot drive a count negative and leave
					// an image that is never reloaded.
					if (--imageUseCounts[imageIndex] < 0) {
						imageUseCounts[imageIndex] = 0;
					}
				}
				this.frameCounts[i]--;
			}
		}
	}

}
