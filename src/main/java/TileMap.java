import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map class.<BR>
 * All level elements are tile-mapped.<BR>
 * A tile map is comprised of a map of pre-drawn graphics (the buffer map),
 * and the layout data for tile placement once loaded and based on the camera position (the map cells).<BR>
 * The map is a visual representation of this data, and not the actual level.
 */
public final class TileMap
{	
	/** The map buffer, its graphics and its dimensions. */
	private static Graphics graphics;
	public static Image mapImage;
	private static int bufferWidth;
	private static int bufferHeight;
	/** The dimensions of the buffer in tiles. */
	private static byte tileCountX;
	private static byte tileCountY;
	/** The top-left tile visible by the map buffer. */
	private static short viewTileX;
	private static short viewTileY;
	/** The offset of the current view to indicate where in the buffer it starts. */
	private static int offsetPixelX;
	private static int offsetPixelY;
	/** The position to work on. The TileMap is drawn so this position fits into the middle
	 * as close as possible.
	 */
	public int targetX;
	public int targetY;
	/** Half the view size, used to center the view on the target position. */
	public static int originX;
	public static int originY;
	/** The drawable area of the view. */
	private static int viewWidth;
	private static int viewHeight;
	public int cameraX;
	public int cameraY;
	/** The map's real width in tiles. */
	private short mapWidth;
	/** The map's real height in tiles. */
	private short mapHeight;
	/** The map's real width in pixels. */
	private short pixelWidth;
	/** The map's real height in pixels. */
	private short pixelHeight;
		
	/** The tile images. */
	private static Image[] tileImages;
	
	/** Array of tile codes, linking to a tile bitmap index. */
	private int[] tileCodes;
	/** This array holds the tile sets to use, indexed by the tile data. */
	private byte[] tileImageIndexes;
	/** The flags of the tile sets, compared to the checksums to know if a set needs re-loading. */
	private byte[] tileImageFlags;
	/** The type of each tile code. */
	private byte[] tileTypes;
	/** The checksums of the tile images, used to know if a set needs re-loading. */
	private static byte[] tileSetChecksums;
		
	/** If the level is compressed. */
	private byte compression;
	private byte[] tileData;
	private byte[] flagBits;
	private byte shiftBits;
	private byte bitMask;
		
	/** 
	 * Init the tile buffer.<BR>
	 * The buffer can be drawn really quickly using drawImage.
	 */
	public static void initBuffer()
	{
		// set up the view area
		viewWidth = 176;
		viewHeight = 175;

		// check if the buffer exists
		if (mapImage == null || 192 != bufferWidth || 192 != bufferHeight) {
			// the size is bigger than the screen
			bufferWidth = 192;
			// 192 is 12 tiles. The 176-pixel view spans 11 tiles, plus one partial tile while
			// scrolling.
			bufferHeight = 192;

			// get the number of tiles to hold in the buffer map
			tileCountX = (byte)(bufferWidth / 16);
			tileCountY = (byte)(bufferHeight / 16);
				
			// create the buffer and get its graphics object
			mapImage = Image.createImage(bufferWidth, bufferHeight);
			graphics = mapImage.getGraphics();
		}

		// the view is centered at (88, 87)
		originX = (viewWidth >> 1);
		originY = (viewHeight >> 1);
	}
	
	/**
	 * Create a new TileMap.
	 * @param levelNo The level to load.
	 * @param clean If unused tile sets should be removed and missing ones loaded.
	 * @param isLive If live objects should be loaded, in addition to the map data.
	 */
	public TileMap (GameScreen game, int levelNo, boolean clean, boolean isLive)
	{
		// Any read failure is swallowed, leaving the map with whatever fields were set before it.
		try {
			// open the tile map to obtain the data
			DataInputStream m = new DataInputStream (Main.openResource("/bd"));
		
			// get the number of tile sets
			byte tileCount = m.readByte();
			// allocate the tile set arrays once
			if (tileImages == null) {
				// The arrays are sized from the first load's set count only, and later maps reuse
				// them.
				tileImages = new Image[tileCount];
				tileSetChecksums = new byte[tileCount];
			}
			
			// skip the map data until the level is reached
			int i;
			// Each level record starts with its unsigned 16-bit length, which is skipped here. The
			// 2 bytes skipped next are the current record's own length.
			for (i = 0; i < levelNo; i ++) {
				// read the next level offset
				// skip the level data
				m.skipBytes(m.readUnsignedShort());
			}
			// skip the size of the current map
			m.skipBytes(2);
			
			// read in the map data
			readMapData(game, m, isLive);

			m.close();

			// don't remove unused tile sets if cleaning is disabled
			if (!clean) {
				// Without cleaning, cached images are neither freed nor reloaded, so every set
				// this map uses must already be loaded.
				return;
			}
			
			// remove any previous unused images
			for (i = 0; i < tileImages.length; i ++) {
				// check if the set exists and search for a matching image index in the tile data
				boolean remove = false;
				if (tileImages[i] != null) {
					// search for a matching image index in the data
					remove = true;
					// A set stays loaded only if this map's index list references it.
					for (int j = 0; j < tileImageIndexes.length; j ++) {
						if (tileImageIndexes[j] == i) {
							remove = false;
						}
					}
					// remove the set for garbage collection
					if (remove) {
						tileImages[i] = null;
					}
				}
			}
			
			// check whether tile sets need updating
			boolean update = false;
			for (i = 0; i < tileImageIndexes.length; i ++) {
				// compare the checksums of the used sets to the flags
				int id = tileImageIndexes[i];
				// Any used set that is missing, or whose checksum differs from its flag, triggers
				// a reload pass.
				if (tileImages[id] == null || tileSetChecksums[id] != tileImageFlags[i]) {
					update = true;
					break;
				}
			}
			
			// check if the tile set checksums were updated or a tile image is missing
			if (update) {
				// open the tileset
				m = new DataInputStream (Main.openResource("/bi"));
				int id = -1;
				// get the graphics for the tile codes
				for (i = 0; i < tileImageIndexes.length;) {
					// seek to the index and store the flags
					if (tileImageIndexes[i] != ++ id) {
						GameCanvas.skipImageEntries(m, 1, false);
					} else {
						// update the current tile images, old images are not removed!
						tileImages[tileImageIndexes[i]] = GameCanvas.readImage(m, tileImageFlags[i], true);
						++ i;
					}
				}
				m.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Read in all the map data.
	 * @param m The open input file.
	 * @param isLive If live objects should be loaded, in addition to the map data.
	 */
	private void readMapData (GameScreen game, DataInputStream m, boolean isLive)
	{
		try {
			// get the first byte which codes a few preferences in one byte
			compression = (byte)(m.readByte() & 3);
			if (compression == 1) {
				// 8 bits in a byte
				shiftBits = 3;
				bitMask = 1;
			} else if (compression == 3) {
				// 4 flags of 2 bits in a byte
				shiftBits = 2;
				bitMask = 3;
			}

			short length;
			// read the tile set index data
			tileImageIndexes = new byte[length = m.readByte()];
			tileImageFlags = new byte[length];
			
			// read the data into the buffer
			m.readFully(tileImageIndexes);
			m.readFully(tileImageFlags);
						
			// read the tile codes
			tileCodes = new int[length = m.readShort()];
			for (int i = 0; i < length; i ++) {
				tileCodes[i] = m.readInt();
			}
			
			// get all the tile types used in this map
			tileTypes = new byte[length];
			m.readFully(tileTypes);
			// read the map's cells
			mapWidth = m.readShort();
			mapHeight = m.readShort();

			// This is one byte per cell, row by row, giving the low 8 bits of each tile code.
			tileData = new byte[mapWidth * mapHeight];
			m.readFully(tileData);

			// get the compression bit flags
			if (compression != 0) {
				// need room for partial bytes
				int byteScale = tileData.length >> shiftBits;
				// This rounds up to whole bytes. For example, 10 tiles in mode 1 give 10 >> 3 = 1,
				// but 8 < 10, so 2 bytes are read.
				if ((byteScale << shiftBits) < tileData.length) ++ byteScale;
				byte[] bitFlags = new byte[byteScale];
				// read the data
				m.readFully(bitFlags);
				flagBits = bitFlags;
			}
			
			// set the real size
			pixelWidth = (short)(mapWidth << 4);
			pixelHeight = (short)(mapHeight << 4);

			if (isLive) {
				// read object data too
				DataInputStream infile = m;
			
				// the raw type data is loaded first
				try {
					short eX;
					short eY;
					byte[] extra;
					boolean special;

					int max;
					// Frame.entries is static and replaced on every live load.
					Frame.entries = new Frame[max = infile.readUnsignedByte()];
					for (int i = 0; i < max; i ++) {
						// the top bit of the Y value marks extra data
						special = false;
						// On a short, subtracting 1 << 15 just clears the top bit: 0x8005 reads as
						// -32763, and the cast result is 5. Only the Y top bit marks extra data;
						// the X top bit is dropped.
						if (((eX = infile.readShort()) & 0x8000) != 0) {
							eX -= 1 << 15;
						}
						if (((eY = infile.readShort()) & 0x8000) != 0) {
							special = true;
							eY -= 1 << 15;
						}
						if (special) {
							extra = new byte[infile.readUnsignedByte()];
							infile.readFully(extra);
							Frame.entries[i] = new Frame(eX, eY, extra);
						} else {
							Frame.entries[i] = new Frame(eX, eY, null);
						}
					}
				} catch (Exception ex) {
					// error reading the entries
				}
				// skip the object count
				infile.readUnsignedByte();
			
				// The game reads the rest of this stream, so it must come after the entries and
				// the skipped count.
				game.load(infile);
			}
		} catch (Exception e) {

		}
	}
		
	/**
	 * Draw the specified amount of tiles to the map.
	 * @param tileX The initial tile X position to draw at.
	 * @param tileY The initial tile Y position to draw at.
	 * @param x Numbers of tiles to add in the current line.
	 * @param y Numbers of lines to add wrapping inside the map.
	 */
	private void drawTiles (int tileX, int tileY, int x, int y)
	{
		// start drawing at the buffer offset
		int cellX;
		int cellY = offsetPixelY;
		cellX = offsetPixelX;
		// the value to reset to for wrapping lines
		int startX = cellX;

		// move over the new tiles only
		for (int cy = tileY; cy < tileY + y; ++ cy) {
			for (int cx = tileX; cx < tileX + x; ++ cx) {
				// get the tile
				int index = cy * mapWidth + cx;
				int tileCode = tileData[index] & 0xff;
				// check for compressed data
				if (compression != 0) {
					// get the byte holding the flag of this tile
					int byteIndex = index >> shiftBits;
					// the position of the flag inside the byte
					int curBit = (index - (byteIndex << shiftBits)) << (3 - shiftBits);
					// Each tile's high code bits come from the flag stream. Mode 1 packs 8 one-bit
					// flags per byte and mode 3 packs 4 two-bit flags, so curBit is 0..7 or 0, 2,
					// 4, 6. For example, index 13 in mode 3 uses byte 3 at bit 2, so codes reach
					// 1023 and tileCodes must be that long.
					int flag = (int)(flagBits[byteIndex] & 0xff) & (bitMask << curBit);
					// the flag adds the high bits to the tile code
					tileCode += (flag >> curBit) << 8;
				}
				
				int color;
				// Tile data:
				// Bits 0-7 = tile index
				// Bits 8-11 = background tile set index
				// Bits 12-13 = background transform
				// Bits 14-15 = foreground transform
				// Bits 16-23 = foreground tile index
				// Bits 24-27 = foreground tile set index
				// Bits 28-31 = foreground clip area
				int tileFrame = tileCodes[tileCode];
				color = tileFrame & 0xff;
				// draw the normal tile
				int tileSet = tileImageIndexes[(tileFrame & 0xf00) >> 8];
				int specialFrame = (tileFrame >> 16) & 0xff;
				graphics.drawRegion(tileImages[tileSet], (color << 4), 0, 16, 16, (tileFrame & 0x3000) >> 0xc, cellX, cellY, Graphics.TOP | Graphics.LEFT);
				// check if there's a foreground tile to draw
				if (specialFrame > 0) {
					// Bits 24-27 select the foreground slot. The clip area below uses an unsigned
					// shift because bit 31 is the sign bit, so area values stay 0..15.
					byte cSet = tileImageIndexes[(tileFrame & 0xf000000) >> 24];	
							
					// the clip area
					int part = (tileFrame & 0xf0000000) >>> 28;
					// setup the clip
					switch (part) {
						// no clip
						case 0:
							break;
						// right half
						case 1:
							graphics.setClip(cellX+8, cellY, 8, 16);
							break;
						// left half
						case 2:
							graphics.setClip(cellX, cellY, 8, 16);
							break;
						// bottom half
						case 3:
							graphics.setClip(cellX, cellY+8, 16, 8);
							break;
						// top half
						case 4:
							graphics.setClip(cellX, cellY, 16, 8);
							break;
						// top-right quarter
						case 5:
							graphics.setClip(cellX+8, cellY, 8, 8);
							break;
						// bottom-right quarter
						case 6:
							graphics.setClip(cellX+8, cellY+8, 8, 8);
							break;
						// bottom-left quarter
						case 7:
							graphics.setClip(cellX, cellY+8, 8, 8);
							break;
						// top-left quarter
						case 8:
							graphics.setClip(cellX, cellY, 8, 8);
							break;
						// use the full graphic if the requested value is out of bounds
						default:
							break;
					}
					// draw the foreground tile
					graphics.drawRegion(tileImages[cSet], (specialFrame << 4), 0, 16, 16, (tileFrame & 0xc000) >> 0xe, cellX, cellY, Graphics.TOP | Graphics.LEFT);
					
					// reset the clip
					if (part > 0) {	
						// The clip is reset to the whole buffer only when a clip was set, so later
						// tiles draw unclipped.
						graphics.setClip(0, 0, bufferWidth, bufferHeight);	
					}
				}
				// move over 1 tile per drawing
				cellX += 16;
				// Columns wrap inside the ring buffer, so a row starting mid-buffer continues at x
				// = 0.
				if (cellX >= (bufferWidth)) {
					cellX = 0;
				}
			}
			// increase the cell position, wrapping inside the buffer
			cellY += 16;
			// Rows wrap the same way. Each new row restarts at the starting column offset, not at
			// 0.
			if (cellY >= bufferHeight) {
				cellY = 0;
			}
			cellX = startX;
		}
	}

	/**
	 * Set the target position.<BR>
	 * The position is using pixel values.
	 * @param x The target's x position in pixels.
	 * @param y The target's y position in pixels.
	 */
	public final void setTarget (int x, int y)
	{
		// update the target
		this.targetX = x;
		this.targetY = y;
	}
	
	/**
	 * Checks if the targets X position is fit within the tile map.
	 * @param x The target X.
	 * @return The clamped X position.
	 */
	public final int clampX (int x)
	{
		// check against the map borders
		int dx = x - originX;
	
		// check if the target goes below the map
		if (dx < 0) {
			dx = 0;
		}
		// check if the target goes out of bounds
		else if (dx + viewWidth > pixelWidth) {
			// For example, with pixelWidth 320 and x = 300, dx is 212. That overruns to 388, so dx
			// becomes 144 and the result is 232.
			dx = pixelWidth - viewWidth;
		}
		return dx + originX;
	}

	/**
	 * Checks if the targets Y position is fit within the tile map.
	 * @param y The target Y.
	 * @return The clamped Y position.
	 */
	public final int clampY (int y)
	{
		// check against the map borders
		int dy = y - originY;
		// check if the target goes below the map
		if (dy < 0) {
			dy = 0;
		}
		// check if the target goes out of bounds
		else if (dy + viewHeight > pixelHeight) {
			dy = pixelHeight - viewHeight;
		}
		return dy + originY;
	}

	/**
	 * Update the map view.<BR>
	 * The view is position to the target, and the buffer updated, if necessary.
	 */
	public final void updateCamera (boolean simple)
	{
		cameraX = targetX - originX;
		cameraY = targetY - originY;
		// bound the camera inside the map
		if (this.cameraX < 0) {
    		this.cameraX = 0;
		}
		if (this.cameraY < 0) {
    		this.cameraY = 0;
		}
		// check against the real size of the map
		if (this.cameraX + viewWidth > this.pixelWidth) {
			this.cameraX = this.pixelWidth - viewWidth;
		}
		if (this.cameraY + viewHeight > this.pixelHeight) {
			this.cameraY = this.pixelHeight - viewHeight;
		}
		if (!simple) {
			return;
		}
				
		// Only a one-tile difference is handled, so the camera may move at most 16 pixels per
		// call. A larger jump needs updateView to redraw the whole buffer.
		int tox = (viewTileX) - this.cameraX / 16;
		int toy = (viewTileY) - this.cameraY / 16;

		// check the X offset
		if (tox == -1 && viewTileX + tileCountX < mapWidth) {
			// The new column is the one just past the old right edge. It is drawn at the current
			// offset, which holds the column that scrolled off, before the offset advances. Moving
			// left reverses this: the offset steps back first, then the column is drawn there.
			viewTileX ++;
			drawTiles(viewTileX + tileCountX - 1, viewTileY, 1, tileCountY);
			// move the X offset when moving tiles
			offsetPixelX += 16;
			//  adjust to match the map buffer
			if (offsetPixelX > bufferWidth - 16) {
				offsetPixelX = 0;
			}
		} else if (tox == 1) {
			viewTileX --;
			offsetPixelX -= 16;
			// adjust to match the map buffer
			if (offsetPixelX < 0) {
				offsetPixelX += bufferWidth;
			}
			drawTiles(viewTileX, viewTileY, 1, tileCountY);
		}
		// add the new row, check tile bounds first
		if (toy == -1 && viewTileY + tileCountY < mapHeight) {
			viewTileY ++;
			drawTiles(viewTileX, viewTileY + tileCountY - 1, tileCountX, 1);
			// move the Y offset when moving tiles
			offsetPixelY += 16;
			// adjust to match the map buffer
			if (offsetPixelY > bufferHeight - 16) {
				offsetPixelY = 0;
			}
		} else if (toy == 1) {
			viewTileY --;
			offsetPixelY -= 16;
			// adjust to match the map buffer
			if (offsetPixelY < 0) {
				offsetPixelY += bufferHeight;
			}
			drawTiles(viewTileX, viewTileY, tileCountX, 1);
		}
	}

	public final void paint (Graphics g)
	{
		// the map buffer wraps around, so it is drawn as four quadrants
		// split at the buffer offset
 
		// draw the top-left area
		int x = -cameraX + (viewTileX << 4);
		int y = -cameraY + (viewTileY << 4);
		// The buffer is a ring of tiles starting at the offset. With offset 96, this draw shows
		// buffer columns 96..191 at x..x+95, and the next shows columns 0..95 from x+96.
		g.drawImage(TileMap.mapImage, x - offsetPixelX, y - offsetPixelY, Graphics.TOP | Graphics.LEFT);

		int totalWidth;
		int totalHeight;
		// draw the top right area
		g.drawImage(TileMap.mapImage, x + (totalWidth = bufferWidth - offsetPixelX), y - offsetPixelY, Graphics.TOP | Graphics.LEFT);

		// draw the bottom left area - translate by the previous width
		g.drawImage(TileMap.mapImage, x - offsetPixelX, y + (totalHeight = bufferHeight - offsetPixelY), Graphics.TOP | Graphics.LEFT);

		// draw the bottom right area
		g.drawImage(TileMap.mapImage, x + totalWidth, y + totalHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Update the map view position to fit the current one.
	 */
	public final void updateView ()
	{
		// calculate the top-left tile coordinates
		viewTileX = (short)((targetX - originX) / 16);
		viewTileY = (short)((targetY - originY) / 16);
				
		// bound the coordinates inside the map
		if (viewTileX < 0) {
			viewTileX = 0;
		}
		if (viewTileY < 0) {
			viewTileY = 0;
		}
		if (viewTileX + tileCountX > mapWidth) {
			viewTileX = (short)(mapWidth - tileCountX);
		}
		if (viewTileY + tileCountY > mapHeight) {
			viewTileY = (short)(mapHeight - tileCountY);
		}
				
		// the initial offset is at the center of the buffer
		offsetPixelX = ((bufferWidth >> 1) / 16) << 4;
		offsetPixelY = ((bufferHeight >> 1) / 16) << 4;
								
		// draw the tiles to the buffer now
		drawTiles(viewTileX, viewTileY, tileCountX, tileCountY);
	}

	/**
	 * Removes all the tiles from the cache.
	 * These will be rebuilt next map load.
	 */
	public static void clearTileCache ()
	{
		// tileImages is allocated only by the constructor, so a map must have been created first.
		for (int i = 0; i < TileMap.tileImages.length; i ++) {
			// remove the gfx to save memory
			tileImages[i] = null;
		}
	}

	/** Get the map's real width in pixels. */
	public final int getPixelWidth ()
	{
		return pixelWidth;
	}

	/** Get the map's real height in pixels. */
	public final int getPixelHeight ()
	{
		return pixelHeight;
	}
}
