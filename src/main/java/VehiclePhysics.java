/*
 * Simulates one rider-and-vehicle body as a circle of radius 8192 in 10-bit fixed point (1024 per
 * whole unit), moving against polyline obstacle edges, and draws it. Per frame, a caller can clear
 * and gather bumper pushes with clearPendingImpulse and applyImpulse, then call updatePhysics.
 * updatePhysics sets velocity from the ground, platform or airborne state and pushes the body
 * along with moving obstacles. It then sweeps up to a few passes along velocity, resolves each
 * earliest hit by surface type, and picks the rider animation. draw and the camera getters read
 * the resulting position, and start and restart place the body from a spawn point kept in static
 * fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All vectors below are preallocated and reused, so a frame allocates nothing; getters hand out
 * these same objects, and later calls overwrite them.
 */
public final class VehiclePhysics implements GameConfig {

  public AnimationState rider;
  /**
   * Painted only while the rider shows frame 10, mirrored to the rider's anchor and synced to its
   * subFrame.
   */
  private AnimationState trailer;

  /** Cached sprite metrics */
  public int      riderBoundsX,
                  riderBoundsY,
                  riderBoundsW,
                  riderBoundsH;

  /**
   * Only draw checks this flag; updatePhysics keeps simulating while it is false.
   */
  public boolean  enabled = true;

  // --- Core State Vectors ---
  private FixedVector position   = new FixedVector();
  /**
   * Both returned by getters; getViewBounds and getCameraView share viewBounds, so each call
   * overwrites the vector an earlier call returned.
   */
  private FixedVector cameraPos  = new FixedVector();
  private FixedVector viewBounds = new FixedVector();
  private FixedVector velocity   = new FixedVector();

  /** Obstacles close enough to the current sweep to be tested */
  private Sprite[] obstacles = new Sprite[10];
  /**
   * Number of valid entries in obstacles; rebuilt from zero at the start of every sweep pass.
   */
  private int               obstacleCount = 0;

  /**
   * Cleared when a pass hits nothing, so the type-3 response only sees hits from consecutive
   * passes.
   */
  private Sprite lastSurface;                          // Surface hit in the previous sweep step
  /**
   * The type-3 response slides instead of stopping when the new hit edge equals this one.
   */
  private FixedVector     lastEdge = new FixedVector(); // Edge direction of the previous hit

  private boolean         grounded;          // Standing on any surface
  /**
   * -1 means no ground edge was found this frame; grounded needs its magnitude to be at most 512,
   * half a unit.
   */
  private int             contactDistance;   // Vertical offset to nearest surface
  private Sprite groundObj;         // The object we are currently standing on
  /**
   * Set when any hit edge is diagonal; the next frame adds slope gravity while not grounded.
   */
  private boolean         hasSlope;          // Slope contact during this frame
  /**
   * Visible type of the best hit; a 3 (unless ignoreSlope) halves the grounded run speed next
   * frame.
   */
  private int             surfaceType;       // Type of the surface last hit

  // === Movement state ===
  public boolean accelerating;
  private boolean wasAccelerating;
  public boolean ignoreSlope;
  public boolean steepMode;
  public boolean stuck;              // Freeze horizontal velocity
  public boolean reversed;
  private boolean touching;
  /**
   * Set to 4 on a hard landing; each grounded frame decrements it while animation 5 plays, and
   * while it is positive the horizontal speed is zeroed.
   */
  private int     brakeTimer;

  /**
   * Found anew during each sweep, which also lets the next frame ride along with this platform's
   * offset.
   */
  private Sprite platform;  // Moving platform carrying the vehicle
  /**
   * Holds last frame's platform while platform is rebuilt; the push-out step undoes its movement.
   */
  private Sprite prevObj;   // Platform carrying the vehicle last frame
  /**
   * Sum of push-out moves this frame; subtracted from the frame displacement and used to turn the
   * vehicle away from the push.
   */
  private FixedVector     correction = new FixedVector();

  // Animation State
  private boolean         facingLeft;
  private boolean         wasFacingLeft;

  /**
   * Only counted here and cleared by resetMotion.
   */
  private int             frameCount = 0;
  //consecutive frames at rest
  private int             stationaryFrames = 0;
  //consecutive airborne frames
  private int             airFrames = 0;
  /**
   * Counts up to 1 while accelerating in the air; a grounded frame spends it to show animation 6.
   */
  private int             boostCharges = 0;
  /**
   * Consecutive frames whose facing changed; 3 or more counts as stationary.
   */
  private int             flipCount = 0;
  /**
   * Set when a type-3 hit stops the vehicle dead, which blocks the stationary launch for that
   * frame.
   */
  private boolean         noSurfaceContact;
  /**
   * Accumulates across applyImpulse calls; updatePhysics reads it but never clears it.
   */
  private FixedVector     pendingImpulse = new FixedVector();

  /**
   * Set by the first grounded frame; until then the airborne branch shows animation 0.
   */
  public boolean started;           // Has the vehicle ever landed on a surface?

  // Pre-allocated work vectors for updatePhysics
  private FixedVector  probe          = new FixedVector();  // End point of the sweep
  private FixedVector  relativePos    = new FixedVector();  // Position relative to the obstacle
  private FixedVector  edgeDirection  = new FixedVector();  // Current edge direction
  private FixedVector  edgeNormal     = new FixedVector();  // Current edge normal
  private FixedVector  projectedPoint = new FixedVector();  // Sweep hit point clamped to the edge
  private FixedVector  sweepStart     = new FixedVector();  // Sweep origin offset against the normal
  private FixedVector  contactPoint   = new FixedVector();  // Contact point of the earliest hit
  private FixedVector  bestNormal     = new FixedVector();  // Edge direction at earliest hit
  private FixedVector  offset         = new FixedVector();
  private FixedVector  bounce         = new FixedVector();
  private FixedVector  displacement   = new FixedVector();  // Per-step and per-frame displacement
  private FixedVector  tangent        = new FixedVector();  // Reflected velocity
  private FixedVector  closestPoint   = new FixedVector();  // Closest point on an edge
  private FixedVector  snapshot       = new FixedVector();  // Position at the start of the frame

  /** Last spawn point (used for respawning) */
  private static int lastX, lastY;
  /**
   * Statics, so every instance shares one spawn point and restart uses whatever start stored last.
   */
  private static boolean lastFacing;
  /**
   * Shared scratch for the sweep box: min x, min y, max x, max y in fixed point.
   */
  private static int[] bbox = new int[4];

  public VehiclePhysics() {
    this.rider   = new AnimationState(0, '\0');
    this.trailer = new AnimationState(23, '\0');
  }

  /**
   * Values are cached from the rider's data at index 0 and are not refreshed by updatePhysics or
   * draw.
   */
  public void updateRiderMetrics() {
    riderBoundsX = rider.readHighByte(0, 0);
    riderBoundsY = rider.readMidByte(0);
    riderBoundsW = rider.readMidUnsignedByte(0, 0);
    riderBoundsH = rider.readUnsignedByte(0, 0);
  }

  /**
   * The flag is stored as is in facingLeft and saved for restart; velocity and contacts are left
   * untouched, so callers use resetMotion for those.
   */
  public void start(int tileX, int tileY, boolean facingRight) {
    lastX = tileX;
    lastY = tileY;
    lastFacing = facingRight;
    
    placeOnTrack(tileX, tileY);
    
    this.facingLeft = facingRight;
    this.started = false;
  }

  /**
   * Restores the saved spawn point and facing; motion state is kept as it was.
   */
  public void restart() {
    placeOnTrack(lastX, lastY);
    this.facingLeft = lastFacing;
    this.started = false;
  }

  /**
   * Lifts the body 9 whole units (radius 8 plus 1) in negative y, the opposite of gravity, so the
   * circle starts just clear of the tile point.
   */
  private void placeOnTrack(int tileX, int tileY) {
    position.setFromInts(tileX, tileY - 8 - 1);
  }

  public FixedVector getCameraPosition() {
    // Adds back the 8192 + 1024 lift, so right after start(10, 20) position y is 11 units and the
    // camera y is 20 units again.
    cameraPos.set(position.xFixed, position.yFixed + 8192 + 1024);
    return cameraPos;
  }

  public FixedVector getViewBounds() {
    viewBounds.copyFrom(position);
    // divideBy works on the copy, so position itself is unchanged.
    viewBounds.divideBy(1536L);
    return viewBounds;
  }

  public FixedVector getCameraView() {
    viewBounds.copyFrom(position);
    viewBounds.divideBy(1536L);
    // Same scaled copy as getViewBounds, plus 6144 in y; draw and setAnimation use this point.
    viewBounds.yFixed += 6144; 
    return viewBounds;
  }

  /**
   * Only moves the body; velocity and contact state stay as they were.
   */
  public void setPosition(int wx, int wy) {
    position.setFromInts(wx, wy);
  }

  public FixedVector getPosition() { return position; }

  /** Clears velocity and all contact state */
  public void resetMotion() {
    // brakeTimer, boostCharges, touching, lastEdge and pendingImpulse are not reset here.
    velocity.setFromInts(0, 0);
    platform = null;
    grounded = false;
    groundObj = null;
    hasSlope = false;
    stationaryFrames = 0;
    flipCount = 0;
    airFrames = 0;
    frameCount = 0;
    lastSurface = null;
  }

  /** Check if the vehicle is currently in a grounded state */
  public boolean isGrounded() {
    return grounded;
  }

  /** Initialize per-frame contact state before collision step */
  public void clearPendingImpulse() {
    // Because updatePhysics adds pendingImpulse without clearing it, skipping this call re-applies
    // last frame's push.
    pendingImpulse.set(0, 0);
  }

  /**
   * Apply a contact impulse from a trigger object (bumper, spring, etc.).
   */
  public void applyImpulse(MapObject obj) {
    // A taller-than-wide bumper pushes along y, any other along x; its reach is its longer side.
    boolean vertical = obj.width < obj.height;
    int radius        = vertical ? obj.height : obj.width;

    offset.setFromInts(obj.getCenterX(), obj.getCenterY());
    // offset points from the vehicle to the bumper centre.
    offset.subtract(position);

    // Only react when the vehicle is on the side the bumper faces
    if (vertical) {
      // For a vertical bumper, anchor 2 accepts only a centre above the vehicle (negative y) and
      // any other anchor only one below it; for horizontal ones, anchor 4 needs the centre to the
      // left and others need it to the right.
      if (obj.sprite.anchor != 2) {
        if (offset.yFixed <= 0) return;
      }
      else if (offset.yFixed >= 0) return;
    }
    else if (obj.sprite.anchor == 4) {
      if (offset.xFixed >= 0) return;
    }
    else if (offset.xFixed <= 0) return;

    // Converted to whole units so it can be compared with the bumper's size.
    int dist = offset.length() >> 10;
    if (dist >= radius) return;

    // touching is the previous frame's contact flag, so the sound plays only on the first frame of
    // contact.
    if (!touching) GameScreen.playMusic(5, 1);
    
    // Stronger push the closer the vehicle is to the bumper
    int impulse = 682 + ((radius - dist) << 10) / radius;
    if (vertical) {
      bounce.set(0, impulse);
      // The sign is turned against offset so the push always points away from the bumper centre.
      if (offset.yFixed > 0) bounce.yFixed = -bounce.yFixed;
    }
    else { 
      bounce.set(impulse, 0);
      if (offset.xFixed > 0) bounce.xFixed = -bounce.xFixed;
    }

    pendingImpulse.add(bounce);
  }

  // ========================================================================
  // === Drawing ===
  // ========================================================================

  public void draw(Graphics g, int cx, int cy) {
    if(!enabled) return;

    // On the first stationary frame the facing from the start of that update is drawn, hiding a
    // flip the sweep may have made.
    if(stationaryFrames == 1) {
      // Anchor 4 draws facing left and 8 facing right; the trailer reads the same anchor.
      rider.anchor = wasFacingLeft ? (byte) 4 : (byte) 8;
    }
    else {
      rider.anchor = facingLeft ? (byte) 4 : (byte) 8;
    }

    // The returned vector is shared, so its pixel coordinates are read before any other getter
    // call.
    FixedVector renderPos = getCameraView();
    
    int drawX = renderPos.getPixelX();
    int drawY = renderPos.getPixelY();

    rider.paint(g, drawX + cx, drawY + cy);
    
    // Trailer overlay while animation 10 plays
    if(rider.frame == 10) {
      trailer.setFrameSub(rider.anchor == 4 ? 1 : 0, rider.subFrame);
      trailer.paint(g, drawX + cx, drawY + cy);
    }
  }

  // ========================================================================
  // === Core Update ===
  // ========================================================================

  /**
   * Execute one frame: gravity, obstacle collision and
   * iterative sliding/bouncing across swept segments.
   */
  public void updatePhysics(int tick, Sprite[] surfaces, boolean[] blockers) {
    // Drop the platform if it was switched off
    if(platform != null && blockers[1] == platform.forward) platform = null;
    
    // Read before platform is cleared below; non-null means the vehicle rides a platform this
    // frame.
    FixedVector platformOffset = platform == null ? null : platform.getOffset();

    // Accelerating without steepMode gives light gravity (102 per frame), otherwise 682.
    int gravity = (accelerating && !steepMode) ? 102 : 682;

    int runSpeed = steepMode ? 1280 : 2560;
    
    // On the frame acceleration begins, any downward speed is cancelled; both edges of
    // acceleration reset boostCharges.
    if(accelerating && !wasAccelerating) {
      if(velocity.yFixed > 0) velocity.yFixed = 0;
      boostCharges = 0;
    }
    else if(!accelerating && wasAccelerating) {
      boostCharges = 0;
    }
    wasAccelerating = accelerating;
    
    // Free flight applies only without a platform and before the stationary launch takes over at
    // two frames.
    if(!grounded && platformOffset == null && stationaryFrames < 2) {
      // Airborne: gravity and horizontal drag towards a cruising speed
      velocity.translate(0L, gravity);
      // Drag of 102 per frame towards 3072; for example 3120 drops to 3018 and is clamped up to
      // 3072.
      if(velocity.xFixed > 3072) {
        velocity.xFixed -= 102;
        if(velocity.xFixed < 3072) velocity.xFixed = 3072;
      }
      else if(velocity.xFixed < -3072) {
        velocity.xFixed += 102;
        if(velocity.xFixed > -3072) velocity.xFixed = -3072;
      }
      // Airborne speed is kept at least 256 in the facing direction, so the vehicle never hangs
      // with no horizontal motion.
      if(facingLeft && velocity.xFixed > -256) velocity.xFixed = -256;
      else if(!facingLeft && velocity.xFixed < 256) velocity.xFixed = 256;
    }
    else if(!grounded && groundObj != null && platformOffset != null) {
      // Touching a platform without being grounded: speed is dropped to gravity alone and the body
      // is carried by the platform's offset.
      velocity.set(0, gravity);
      position.add(platformOffset);
    }
    else if(grounded) {
      // Velocity is rebuilt each grounded frame, so the checks below always set x to exactly plus
      // or minus the run speed or half of it.
      velocity.set(0, gravity);
      if(platform == null) {
        if(!stuck && brakeTimer <= 0) {
          // Parses as (type not 3 and not reversed) or ignoreSlope; type-3 or reversed surfaces
          // otherwise give half speed.
          if(surfaceType != 3 && !reversed || ignoreSlope) {
            if(facingLeft && velocity.xFixed > -runSpeed) velocity.xFixed = -runSpeed;
            else if(!facingLeft && velocity.xFixed < runSpeed) velocity.xFixed = runSpeed;
          }
          else if(facingLeft && velocity.xFixed > -runSpeed / 2) velocity.xFixed = -runSpeed / 2;
          else if(!facingLeft && velocity.xFixed < runSpeed / 2) velocity.xFixed = runSpeed / 2;
        }
        else {
          velocity.xFixed = 0;
        }
      }
      else {
        if(!stuck && brakeTimer <= 0) {
          if(reversed) {
            if(facingLeft && velocity.xFixed > -runSpeed / 2) velocity.xFixed = -runSpeed / 2;
            else if(!facingLeft && velocity.xFixed < runSpeed / 2) velocity.xFixed = runSpeed / 2;
          }
          else if(facingLeft && velocity.xFixed > -runSpeed) velocity.xFixed = -runSpeed;
          else if(!facingLeft && velocity.xFixed < runSpeed) velocity.xFixed = runSpeed;
        }
        else {
          velocity.xFixed = 0;
        }
        // Ride along with the platform
        position.add(platformOffset);
      }
    }
    // platform is cleared so the sweep below can pick it up again; prevObj keeps the old one for
    // the push-out step.
    prevObj = platform; platform = null;

    // Gravity while sliding on a slope
    if(hasSlope && !grounded) {
      // Sliding off a slope adds one more gravity step; types 1 and 4 add none on this path.
      if(surfaceType != 3 && !reversed) {
        if(surfaceType == 0) velocity.translate(0L, gravity);
        else if(surfaceType == 2) velocity.translate(0L, gravity);
      }
      else {
        velocity.translate(0L, gravity);
        // On type-3 or reversed slopes the speed is halved once it exceeds 2560, unless
        // ignoreSlope is set.
        if(!ignoreSlope && velocity.length() > 2560) {
          velocity.xFixed = (int) (velocity.xFixed / 2L);
          velocity.yFixed = (int) (velocity.yFixed / 2L);
        }
      }
    }

    // The impulse is applied to velocity only outside steepMode, yet it still sets touching and
    // the upward minimum below.
    if(!steepMode) velocity.add(pendingImpulse);
    touching = pendingImpulse.xFixed != 0 || pendingImpulse.yFixed != 0;
    
    // An upward impulse always carries a minimum horizontal speed
    if(pendingImpulse.yFixed < 0 && Math.abs(velocity.xFixed) < 2048) {
      // A zero x speed becomes +2048, moving right.
      velocity.xFixed = velocity.xFixed < 0 ? -2048 : 2048;
    }
    
    if(accelerating) {
      // Fall speed is capped at 8 units per frame while accelerating and 36 otherwise.
      if(velocity.yFixed > 8192) velocity.yFixed = 8192;
    }
    else if(velocity.yFixed > 36864) velocity.yFixed = 36864;

    // Start-of-frame position, compared with the end position to measure this frame's movement.
    snapshot.copyFrom(position);

    // Per-frame contact results are reset here and rebuilt by the sweep passes.
    contactDistance = -1;
    groundObj = null;
    hasSlope = false;
    wasFacingLeft = facingLeft; 
    noSurfaceContact = false;

    int iterations = 0;

    // Each pass moves to the earliest hit or the full stride; slides loop again with the projected
    // leftover motion until three counted extra passes or near-zero speed.
    while(true) {
      Sprite bestObj = null;
      int bestT = -1;

      // === 1. BROAD-PHASE: Filter obstacles by sweep AABB ===
      obstacleCount = 0;
      probe.copyFrom(position); probe.add(velocity);
      // The sweep's bounding box, grown by 9 units on each side: the radius of 8 plus one unit of
      // margin.
      bbox[0] = (position.xFixed < probe.xFixed ? position.xFixed : probe.xFixed) - 8192 - 1024; 
      bbox[1] = (position.yFixed < probe.yFixed ? position.yFixed : probe.yFixed) - 8192 - 1024;   
      bbox[2] = (position.xFixed < probe.xFixed ? probe.xFixed : position.xFixed) + 8192 + 1024;  
      bbox[3] = (position.yFixed < probe.yFixed ? probe.yFixed : position.yFixed) + 8192 + 1024;

      for(int i = surfaces.length - 1; i >= 0; i--) {
        FixedVector oPos = surfaces[i].getPosition();
        int type = surfaces[i].getVisibleType();
        // Types -1 and 4 are always tested; any other type is skipped when its blocker flag equals
        // the surface's forward flag.
        if(type != -1 && type != 4 && blockers[type] == surfaces[i].forward) continue;
        int[] c = surfaces[i].getCoords();
        // Overlap test against the surface's coordinate box, shifted by its position.
        if (bbox[2] >= c[0] + oPos.xFixed && bbox[0] <= c[2] + oPos.xFixed &&
          bbox[3] >= c[1] + oPos.yFixed && bbox[1] <= c[3] + oPos.yFixed) { 
          obstacles[obstacleCount++] = surfaces[i];
        }
      }

      // === 2. Push out of overlapping and moving obstacles ===
      correction.xFixed = 0; correction.yFixed = 0;

      for(int i = obstacleCount - 1; i >= 0; i--) {
        Sprite sprite = obstacles[i];
        int objType = sprite.getVisibleType(); 
        
        if (objType != 1 && !sprite.moving && prevObj == null) continue;
        // A descending platform only counts when it already carried us
        if (objType == 1 && sprite != prevObj && sprite.getOffset().yFixed > 0) continue;

        FixedVector otherPos = sprite.getPosition();
        relativePos.xFixed = position.xFixed - otherPos.xFixed;
        relativePos.yFixed = position.yFixed - otherPos.yFixed;
        
        FixedVector[] segVerts = sprite.getCorners();
        for(int point1 = segVerts.length - 2; point1 >= 0; point1--) {
          FixedVector cornerA = segVerts[point1];
          FixedVector cornerB = segVerts[point1 + 1];
          
          // Project onto the segment (clamped to its ends)
          edgeDirection.xFixed = cornerB.xFixed - cornerA.xFixed;
          edgeDirection.yFixed = cornerB.yFixed - cornerA.yFixed;
          offset.xFixed = relativePos.xFixed - cornerA.xFixed;
          offset.yFixed = relativePos.yFixed - cornerA.yFixed;

          long dot = (long)offset.xFixed * edgeDirection.xFixed + (long)offset.yFixed * edgeDirection.yFixed >> 10;
          int segmentLenSq = (int)((long)edgeDirection.xFixed * edgeDirection.xFixed + (long)edgeDirection.yFixed * edgeDirection.yFixed >> 10);
          // Parameter of the nearest point along the edge, 0 to 1024, clamped so the nearest point
          // stays on the segment.
          long t = (dot << 10) / segmentLenSq;

          if (t < 0L) t = 0L; else if (t > 1024L) t = 1024L;

          closestPoint.xFixed = cornerA.xFixed + (int)(t * edgeDirection.xFixed >> 10);
          closestPoint.yFixed = cornerA.yFixed + (int)(t * edgeDirection.yFixed >> 10);
        
          long dfx = relativePos.xFixed - closestPoint.xFixed;
          long dfy = relativePos.yFixed - closestPoint.yFixed;
          // Edges whose nearest point lies farther than the radius (8192 squared, shifted, is
          // 65536, plus a small margin) are skipped.
          if (dfx * dfx + dfy * dfy >> 10 > 65638L) continue;
    
          edgeNormal.xFixed = edgeDirection.yFixed;
          edgeNormal.yFixed = -edgeDirection.xFixed;

          long planeOffset = -((long)edgeNormal.xFixed * cornerA.xFixed + (long)edgeNormal.yFixed * cornerA.yFixed >> 10);
          long planeDist = ((long)edgeNormal.xFixed * relativePos.xFixed + (long)edgeNormal.yFixed * relativePos.yFixed >> 10) + planeOffset;
          long push = ((long)(8192 - (int)Math.sqrt((long)(int)(planeDist * planeDist
                  / ((long)edgeNormal.xFixed * edgeNormal.xFixed + (long)edgeNormal.yFixed * edgeNormal.yFixed >> 10)) << 10) + 102) << 10)
                  / (int)Math.sqrt((long)segmentLenSq << 10);
          displacement.xFixed = (int)(edgeNormal.xFixed * push >> 10);
          displacement.yFixed = (int)(edgeNormal.yFixed * push >> 10);

          // For a still obstacle, last frame's platform movement is taken back, once per obstacle.
          if(objType != 1 && !sprite.moving) {
            // Undo the previous platform's movement
            FixedVector platformMove = prevObj.getOffset();
            position.subtract(platformMove);
            correction.subtract(platformMove);
            break;
          }

          FixedVector spriteOffset = sprite.getOffset();
          // Only an obstacle moving against this edge's normal carries the vehicle; for
          // axis-aligned edges the component along the edge is dropped first.
          if((int)((long)spriteOffset.xFixed * edgeNormal.xFixed + (long)spriteOffset.yFixed * edgeNormal.yFixed >> 10) != 0L) {
            // Moved by the obstacle along its normal
            if(edgeDirection.xFixed == 0) spriteOffset.yFixed = 0;
            else if(edgeDirection.yFixed == 0) spriteOffset.xFixed = 0;
            position.add(spriteOffset); correction.add(spriteOffset);
            break;
          }
        }
      }
      // A sideways push against the current facing turns the vehicle and keeps velocity pointing
      // the new way.
      if(correction.xFixed != 0 && correction.xFixed < 0 != facingLeft) {
        facingLeft = !facingLeft;
        if (velocity.xFixed < 0 != facingLeft) velocity.xFixed = -velocity.xFixed;
      }

      // === 3. SWEEP: Step along velocity path, find earliest collision ===
      int length = velocity.length();
      probe.copyFrom(position); probe.add(velocity);

      for(int i = obstacleCount - 1; i >= 0; i--) {
        Sprite sprite = obstacles[i];
        FixedVector entityPos = sprite.getPosition();
        relativePos.xFixed = position.xFixed - entityPos.xFixed;
        relativePos.yFixed = position.yFixed - entityPos.yFixed;
        int objType = sprite.getVisibleType();
        
        FixedVector[] segVerts = sprite.getCorners();
        for(int point1 = segVerts.length - 2; point1 >= 0; point1--) {
          FixedVector cornerA = segVerts[point1];
          FixedVector cornerB = segVerts[point1 + 1];

          edgeDirection.xFixed = cornerB.xFixed - cornerA.xFixed;
          edgeDirection.yFixed = cornerB.yFixed - cornerA.yFixed;
          edgeNormal.xFixed = edgeDirection.yFixed;
          edgeNormal.yFixed = -edgeDirection.xFixed;
          
          // Only faces the vehicle moves towards
          if((int)((long)edgeNormal.xFixed * velocity.xFixed + (long)edgeNormal.yFixed * velocity.yFixed >> 10) >= 0) continue;

          int normLen = edgeNormal.length();
          // The sweep starts from the circle's leading point, one radius against the edge normal.
          sweepStart.xFixed = relativePos.xFixed - 8192 * edgeNormal.xFixed / normLen;
          sweepStart.yFixed = relativePos.yFixed - 8192 * edgeNormal.yFixed / normLen;
          long nx = edgeNormal.xFixed;
          long ny = edgeNormal.yFixed;

          // Distance along the velocity, in fixed units, until the leading point reaches the
          // edge's line; more than 80 units is ignored.
          int t = (int)((nx * (cornerA.xFixed - sweepStart.xFixed) + ny * (cornerA.yFixed - sweepStart.yFixed) >> 10) * length
                  / (nx * velocity.xFixed + ny * velocity.yFixed >> 10));
          if(t > 81920) continue;

          projectedPoint.xFixed = sweepStart.xFixed + t * velocity.xFixed / length;
          projectedPoint.yFixed = sweepStart.yFixed + t * velocity.yFixed / length;

          // Clamp the hit point to the segment ends
          if(cornerA.xFixed == cornerB.xFixed) {
            if(cornerA.yFixed < cornerB.yFixed) {
              if(projectedPoint.yFixed < cornerA.yFixed) { projectedPoint.xFixed = cornerA.xFixed; projectedPoint.yFixed = cornerA.yFixed; }
              else if(projectedPoint.yFixed > cornerB.yFixed) { projectedPoint.xFixed = cornerB.xFixed; projectedPoint.yFixed = cornerB.yFixed; }
            }
            else if(cornerB.yFixed < cornerA.yFixed) {
              if(projectedPoint.yFixed < cornerB.yFixed) { projectedPoint.xFixed = cornerB.xFixed; projectedPoint.yFixed = cornerB.yFixed; }
              else if(projectedPoint.yFixed > cornerA.yFixed) { projectedPoint.xFixed = cornerA.xFixed; projectedPoint.yFixed = cornerA.yFixed; }
            }
            else {
              continue;
            }
          }
          else if(cornerA.xFixed < cornerB.xFixed) {
            if(projectedPoint.xFixed < cornerA.xFixed) { projectedPoint.xFixed = cornerA.xFixed; projectedPoint.yFixed = cornerA.yFixed; }
            else if(projectedPoint.xFixed > cornerB.xFixed) { projectedPoint.xFixed = cornerB.xFixed; projectedPoint.yFixed = cornerB.yFixed; }
          }
          else if(cornerB.xFixed < cornerA.xFixed) {
            if(projectedPoint.xFixed < cornerB.xFixed) { projectedPoint.xFixed = cornerB.xFixed; projectedPoint.yFixed = cornerB.yFixed; }
            else if(projectedPoint.xFixed > cornerA.xFixed) { projectedPoint.xFixed = cornerA.xFixed; projectedPoint.yFixed = cornerA.yFixed; }
          }

          // Distance along the sweep at which the vehicle circle touches the point
          offset.xFixed = relativePos.xFixed - projectedPoint.xFixed;
          offset.yFixed = relativePos.yFixed - projectedPoint.yFixed;

          int leftSq = offset.squaredLength();
          // dis is how far along the motion direction the hit point lies; rightSq is radius
          // squared minus the squared perpendicular distance.
          long dis = ((long)offset.xFixed * velocity.xFixed + (long)offset.yFixed * velocity.yFixed) / -length;

          long rightSq = 65536 - leftSq + (dis * dis >> 10);
          
          int answer;
          // A negative value means the path misses the point; MIN_VALUE then fails the range check
          // below.
          if(rightSq < 0L) answer = Integer.MIN_VALUE;
          else answer = (int)dis - (int)Math.sqrt(rightSq << 10);
          
          // Only hits inside this pass's stride count.
          if(answer >= 0 && answer <= length) {
            // Hits within 9 units on a flat edge at or below the leading point mark ground; the
            // smallest gap is kept and a type-1 edge also becomes the platform.
            if(answer < 9216) {
              int verticalDist = projectedPoint.yFixed - sweepStart.yFixed;

              // Horizontal edge below the vehicle: standing on it
              if(edgeDirection.yFixed == 0 && verticalDist >= 0) {
                groundObj = sprite;
                if(contactDistance == -1 || verticalDist < contactDistance) contactDistance = verticalDist; 
                if(objType == 1) platform = sprite;
              }
            }
            // Prioritize the earliest hit. Break ties by preferring a vertical edge direction
            if(bestT == -1 || answer < bestT || (answer == bestT && bestNormal.xFixed == 0)) {
              contactPoint.xFixed = projectedPoint.xFixed + entityPos.xFixed;
              contactPoint.yFixed = projectedPoint.yFixed + entityPos.yFixed;
              bestNormal.xFixed = edgeDirection.xFixed;
              bestNormal.yFixed = edgeDirection.yFixed;
              bestObj = sprite;
              bestT = answer;
            }
          }
        }
      }

      // === 4. MOVE: Advance to impact or full stride ===
      if(bestT == -1) { 
        int totalDX = probe.xFixed - position.xFixed;
        position.copyFrom(probe);
        lastSurface = null;
        if (totalDX != 0 && totalDX < 0 != facingLeft) {
          facingLeft = !facingLeft;
        }
        break; 
      }
      // Stops half a unit short of the contact; a hit within 512 leaves the position unchanged.
      if(bestT > 512) {
        int travel = bestT - 512;
        displacement.xFixed = travel * velocity.xFixed / length;
        displacement.yFixed = travel * velocity.yFixed / length;
        position.add(displacement);
        if (displacement.xFixed != 0 && displacement.xFixed < 0 != facingLeft) {
          facingLeft = !facingLeft;
        }
      }

      // === 5. COLLISION RESPONSE: Apply surface type case analysis ===
      boolean slide = false;
      surfaceType = bestObj.getVisibleType();

      // Type -1 always slides along the edge.
      if (surfaceType == -1) {
        slide = true;
      }
      else if (surfaceType == 2) {
        // Cosine between velocity and edge (1024 = parallel); a glancing hit above about 0.7 at
        // under 7 units per frame slides instead of bouncing.
        if (((((long)Math.abs((int)((long)velocity.xFixed * bestNormal.xFixed >> 10) + (int)((long)velocity.yFixed * bestNormal.yFixed >> 10)) << 10)
                / length << 10) / bestNormal.length()) > 716L && length < 7168) {
          slide = true;
        } else {
          // Reflect the velocity about the edge
          tangent.copyFrom(velocity);
          long nxnx = (long)bestNormal.xFixed * bestNormal.xFixed >> 10;
          long nxny = (long)bestNormal.xFixed * bestNormal.yFixed >> 10;
          long nyny = (long)bestNormal.yFixed * bestNormal.yFixed >> 10;
          // Mirrors velocity about the edge line; a flat edge (1024, 0) gives nxnx 1024 and nxny
          // 0, so x is kept and y flips sign.
          long vx = (nxnx - nyny) * tangent.xFixed + 2L * nxny * tangent.yFixed;
          long vy = 2L * nxny * tangent.xFixed - (nxnx - nyny) * tangent.yFixed;
          long rx = vx / (nxnx + nyny);
          long ry = vy / (nxnx + nyny);
          tangent.xFixed = (int)rx;
          tangent.yFixed = (int)ry;
          
          // A rebound that goes up by less than 2 units per frame slides instead.
          if (tangent.yFixed > -2048) {
            slide = true;
          } else {
            velocity.copyFrom(tangent);
            if (Math.abs(velocity.xFixed) > 102) facingLeft = velocity.xFixed < 0;
            
            // Dampen strong rebounds
            if ((reversed || steepMode) && velocity.yFixed < -4096) velocity.yFixed = (velocity.yFixed << 1) / 3;
            if (Math.abs(velocity.xFixed) >= 4096) velocity.xFixed = (velocity.xFixed << 1) / 3;
            if (Math.abs(velocity.xFixed) < 2048) velocity.xFixed = facingLeft ? -2048 : 2048;
          }
        }
      }
      else if (surfaceType != 3 && !reversed) {
        // Types 0, 1 and 4 slide; any other type on this path leaves slide false and ends the
        // loop.
        if (surfaceType == 0) slide = true;
        else if (surfaceType == 1) slide = true;
        else if (surfaceType == 4) slide = true;
      }
      else if (ignoreSlope) {
        slide = true;
      }
      else {
        // A diagonal edge whose slope runs against the facing turns the vehicle at speed 2560 and
        // reruns the pass without the iteration limit check.
        if(bestNormal.xFixed != 0 && bestNormal.yFixed != 0 && (bestNormal.yFixed > 0) == facingLeft) {
          facingLeft = !facingLeft;
          velocity.xFixed = facingLeft ? -2560 : 2560;
          iterations++;
          continue; // Re-enter loop with corrected direction
        }
        // A repeated edge, or a previous type-3 or reversed surface, slides; a first hit otherwise
        // stops the vehicle and turns it at vertical edges.
        if(lastSurface != null && (lastSurface.getVisibleType() == 3 || reversed)
            || lastEdge.xFixed == bestNormal.xFixed && lastEdge.yFixed == bestNormal.yFixed) {
          slide = true;
        }
        else {
          velocity.set(0, 0);
          noSurfaceContact = true;
          if(bestNormal.xFixed == 0) facingLeft = !facingLeft;
        }
      }

      if(lastSurface != bestObj) {
        lastSurface = bestObj;
      }
      lastEdge.copyFrom(bestNormal);
      // Diagonal edges mark slope contact, which feeds slope gravity and animation 2.
      if(bestNormal.xFixed != 0 && bestNormal.yFixed != 0) hasSlope = true;

      if(!slide) break;

      // Motion left over between the current position and the pass's end point.
      long remainingDX = probe.xFixed - position.xFixed;
      long remainingDY = probe.yFixed - position.yFixed;

      // Project remaining motion onto the surface
      int lineSqrd = bestNormal.squaredLength();
      // Projects the leftover onto the edge direction, giving the slide vector.
      long dotProduct = remainingDX * bestNormal.xFixed + remainingDY * bestNormal.yFixed >> 10;
      int nX = (int)(dotProduct * bestNormal.xFixed / lineSqrd);
      int nY = (int)(dotProduct * bestNormal.yFixed / lineSqrd);

      // Leftover motion that points down never turns into an upward slide: the projection is
      // flipped.
      if (remainingDY > 0L && nY < 0) { nX = -nX; nY = -nY; }

      // An upward slide faster than one unit only zeroes y and keeps the previous x speed.
      if(nY < -1024) velocity.yFixed = 0; else velocity.set(nX, nY);
      
      // Against a moving vertical edge the vehicle faces the edge's motion, loses speed opposing
      // it and gains half its x offset.
      if(bestObj.moving && bestNormal.xFixed == 0) {
        FixedVector platformMove = bestObj.getOffset();
        if(platformMove.xFixed < 0) {
          facingLeft = true;
          if(velocity.xFixed > 0) velocity.xFixed = 0;
        }
        else {
          facingLeft = false;
          if(velocity.xFixed < 0) velocity.xFixed = 0;
        }
        velocity.xFixed += platformMove.xFixed / 2;
      }
      else if(Math.abs(velocity.xFixed) > 102) facingLeft = velocity.xFixed < 0;
      else if(bestNormal.yFixed != 0) facingLeft = bestNormal.yFixed < 0;
      
      // Stops after three counted extra passes or once the squared speed is at most 102.
      if(iterations >= 3 || velocity.squaredLength() <= 102) break;
      iterations++;
    }

    // Counts consecutive frames whose facing ended different from the start.
    if(wasFacingLeft != facingLeft) flipCount++; else flipCount = 0;

    // Frame displacement without collision corrections
    displacement.setDifference(position, snapshot);
    // Push-out moves are removed, so being shoved by obstacles does not count as driving.
    displacement.subtract(correction);
    
    // Grounded needs a ground edge this frame, no upward speed and a gap of at most half a unit.
    grounded = groundObj != null && velocity.yFixed >= 0 && Math.abs(contactDistance) <= 512;

    // Landing after more than 18 airborne frames starts a 4-frame brake with a sound.
    if(grounded && airFrames > 18) {
       brakeTimer = 4;
       GameScreen.playMusic(4, 1);
    }

    // === Stationary detection: hardly moving or flipping back and forth ===
    if(!stuck && !noSurfaceContact && brakeTimer == 0 && platform == null && (Math.abs(displacement.xFixed) < 170 && Math.abs(displacement.yFixed) < 170 || flipCount >= 3)) {
      ++stationaryFrames;
      if(stationaryFrames >= 2) {
        // Launch upwards to get free
        facingLeft = wasFacingLeft;
        // The escape push grows each frame; at stationaryFrames 2 facing right it adds 512 to x.
        velocity.xFixed += stationaryFrames * (facingLeft ? -256 : 256);
        velocity.yFixed = -3410;
        grounded = false;
        groundObj = null;
      }
    } else stationaryFrames = 0;

    // Animation picks by priority: stationary, then grounded (boost, brake, stuck, run), then
    // slope, then not yet started, then air.
    if(stationaryFrames >= 2) {
      setAnimation(0); airFrames = 0;
    }
    else if(grounded) {
      if(boostCharges > 0) { setAnimation(6); --boostCharges; }
      else if(brakeTimer > 0) { --brakeTimer; setAnimation(5); }
      else if(stuck) { setAnimation(10); }
      else { setAnimation(1); }
      airFrames = 0;
      started = true;
    }
    else if(hasSlope) { setAnimation(2); airFrames = 0; }
    else if(!started) { setAnimation(0); } 
    else {
      if (accelerating) {
        if (boostCharges < 1) ++boostCharges;
        setAnimation(6);
      }
      else {
        // Rising resets the air counter; falling more than 18 frames switches to animation 9.
        if(displacement.yFixed < 0) airFrames = 0; else ++airFrames;
        if(airFrames > 18) setAnimation(9); else setAnimation(8);
      }
    }

    ++frameCount;
  }

  public void setAnimation(int id) {
    // Repeating the current animation only advances it; a new id restarts it.
    if (id == rider.frame) { rider.update(); return; }
    
    // Show the cursor at the vehicle when animation 5 starts
    if (id == 5) {
      // Cursor slot 1 is moved to the vehicle's view point each time the brake animation starts.
      Cursor cursor = AudioSetup.slots[1];
      FixedVector view = getCameraView();
      cursor.setPosition(view.getPixelX(), view.getPixelY());
      cursor.show();
    }
    rider.showFrame(id);
  }

  /**
   * Releases both animation states; the rider is not drawn meaningfully after this.
   */
  public void stopAnimations() {
    rider.release();
    trailer.release();
  }
}
