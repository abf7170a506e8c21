import javax.microedition.lcdui.Graphics;

/**
 * Represents an object in the map
 */
public final class MapObject
{
	/** The animation displayed for the object */
	public AnimationState sprite;
	private int x;
	private int y;
	private int offsetX;
	private int offsetY;
	private int boundsX;
	private int boundsY;
	public int width;
	public int height;
	/** Object type */
	private int groupId;
	/** The initial frame displayed */
	private int frameIndex;
		
	/** Object is visible */
	public boolean visible = true;
	/** Can be used to identify an object */
	public Object tag = null;

		
	/** 
	 * Constructor.
	 * @param g Group
	 * @param x X position
	 * @param y Y position
	 * @param flags Flags
	 * @param fd Initial frame data, or an animation frame index, if the object uses animations
	 */
	public MapObject(int g, int x, int y, byte flags, int fd)
	{
		// create the animation using the given group
		sprite = new AnimationState(g, '\0');
		// set the flipping flags
		sprite.anchor = flags;
		// set the frame
		sprite.showFrame(fd);
				
		// set the location of the object
		this.x = x;
		this.y = y;
		// compute the offset used when painting
		FixedVector v = new FixedVector(x, y);
		v.divideBy(1536L);
		offsetX = v.getPixelX();
		offsetY = v.getPixelY();
				
		// keep track of the initial group and frame
		this.groupId = g;
		this.frameIndex = fd;
	}
		
	/**
	 * Reset the object to its initial state
	 */
	public final void reset()
	{
		visible = true;
		sprite.showFrame(frameIndex);
	}
	
	/**
	 * Get the object's group
	 */
	public final int getGroup ()
	{
		return groupId;
	}

	/**
	 * Update the bounding box to match the current animation
	 */
	public final void updateBounds ()
	{
		int mode = 0;
		
		// object group 9 with a type of 2 uses its own bounds
		if (groupId == 9 && sprite.frame == 2) {
			mode = 2;
		}
		
		boundsX = sprite.readHighByte(mode, 0);
		boundsY = sprite.readMidByte(mode);
		width = sprite.readMidUnsignedByte(mode, 0);
		height = sprite.readUnsignedByte(mode, 0);
		
		// mirror the bounds for flipped objects
		if ((sprite.anchor & 4) != 0) {
			boundsX = -boundsX-width;
		}
		if ((sprite.anchor & 2) != 0) {
			boundsY = -boundsY-height;
		}
	}

	/**
	 * Paint the object to the graphics buffer
	 * @param g Graphics to draw to
	 * @param cameraX Camera view X position to adjust the paint position
	 * @param cameraY Camera view Y position to adjust the paint position
	 */
	public final void paint (Graphics g, int cameraX, int cameraY)
	{
		if (!visible) {
			return;
		}
		int px = cameraX+offsetX;
		int py = cameraY+offsetY;
		
		// draw the current animation
		sprite.paint(g, px, py);
	}
	
	/**
	 * Get the object's world X position
	 */
	public final int getX ()
	{
		return x;
	}

	/**
	 * Get the object's world Y position
	 */
	public final int getY ()
	{
		return y;
	}
	
	/**
	 * Get the X centre of the object's bounds, in world units
	 */
	public final int getCenterX ()
	{
		return x+boundsX+width/2;
	}

	/**
	 * Get the Y centre of the object's bounds, in world units
	 */
	public final int getCenterY ()
	{
		return y+boundsY+height/2;
	}
	
	/**
	 * Get the object's X offset used when painting, for quick access
	 */
	public final int getOffsetX ()
	{
		return offsetX;
	}
	
	/**
	 * Get the object's Y offset used when painting, for quick access
	 */
	public final int getOffsetY ()
	{
		return offsetY;
	}
	
	/**
	 * Check vehicle collision with this object
	 */
	public final boolean collides (VehiclePhysics vp, int vehicleX, int vehicleY)
	{
		int pLeft = x+boundsX;
		int pRight = pLeft+width;
		int pTop = y+boundsY;
		int pBottom = pTop+height;
		
		int vLeft = vehicleX+vp.riderBoundsX;
		int vRight = vLeft+vp.riderBoundsW;
		int vTop = vehicleY+vp.riderBoundsY;
		int vBottom = vTop+vp.riderBoundsH;
				
		// general overlap test
		if (vRight >= pLeft && vLeft < pRight && vBottom >= pTop && vTop < pBottom) {
			return true;
		}
		return false;
	}
}
