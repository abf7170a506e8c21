/*
 * Runs one game session as a frame-driven state machine held in state. update() advances the
 * current state once per frame, paint() draws it, and keyPressed/keyReleased turn keys into
 * latched flags (fireHeld, menuHeld, pauseRequested, buttonPressed) that a later update consumes.
 * A session goes from dispatch in state 0 through an optional story (5), an optional scripted
 * tutorial stage (10, 2, 4) and level loading (11), then a camera tour of the route (1), a start
 * prompt (15), play (3), an end screen (7) and a results screen (9); after the last level it shows
 * an ending story (6), a text page (12) and a scrolling dialog (13). load() fills sprites and
 * triggers from a level stream, startSession() builds the route and the links between objects, and
 * begin() restarts a loaded level in place. Static levelIndex, retryMode and lastSoundId are
 * shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameConfig, which is the only place the unqualified timeLimits table can come from,
 * since the class declares no such field; timeLimits[levelIndex] is a level's limit in the seconds
 * that timeLeft shows.
 */
public final class GameScreen implements GameConfig {
	
	private GameCanvas canvas;
    /**
     * Values in use: 0 dispatch, 1 route tour, 2 tutorial tour, 3 play, 4 scripted tutorial play,
     * 5 story, 6 ending story, 7 end of attempt, 8 tutorial checkpoint reached, 9 results, 10
     * tutorial loading, 11 level loading, 12 text page, 13 scrolling dialog, 14 disposed, 15 start
     * prompt; paint also draws 16 as a loading screen. update, paint and handleKey each branch on
     * it.
     */
    private int state;
    /**
     * Only read in state 7: 0 after the goal, levelDone or gameOver, 1 after leaving the map or
     * running out of time; -1 until an attempt ends.
     */
    private int exitMode;
    /**
     * The state (3 or 4) that was running when the attempt failed; the retry in state 7 restores
     * it before begin(), which uses it to choose the tutorial or the normal restart.
     */
    private int failedState;
    private boolean paused;
    /**
     * Set by a key in state 3; update flips paused only in state 3 on a level other than 0,
     * otherwise the request waits until clearInput drops it.
     */
    private boolean pauseRequested;
    /**
     * Loading bar percentage, 0 to 100, drawn in states 10, 11 and 16.
     */
    private int progress;
    /**
     * Ticks of play since reset(); each effect timer below stores the tick value at which its
     * effect ends, so all deadlines share this clock.
     */
    private int tick;
    /**
     * Elapsed play frames behind timeLeft at 18 frames per shown second; bonuses subtract from it
     * and penalties add to it, so it can drift away from tick.
     */
    private int frameCount;
    /**
     * Seconds left on the clock, clamped at 0; drawn as m:ss and saved as the time score.
     */
    private int timeLeft;
    /**
     * Latched by handleKey on a press and cleared only by clearInput, so each press is acted on
     * once by the state that reads it.
     */
    private boolean fireHeld;
    private boolean menuHeld;
    private TileMap camera;
    private TileMap background;
    /**
     * Set by start(); when true, state 0 skips story and tutorial, the results screen neither
     * stores the next level nor shows the overall total, and confirming results returns to the
     * menu.
     */
    private static boolean retryMode;
    /**
     * Index of the current level into timeLimits and the map numbers; the results screen advances
     * it and gameOver moves it to the last level.
     */
    private static int levelIndex;
    /**
     * Public flags another class can set; in state 3 either one ends the attempt as a success
     * (exitMode 0) on the next update, which clears levelDone but leaves gameOver for the results
     * step.
     */
    public boolean levelDone = false;
    public boolean gameOver = false;
    private VehiclePhysics player;
    /**
     * Index 0 is a placeholder added by load; the rest are platforms, sliders and grouped objects
     * that paint draws and the physics collides with.
     */
    private Sprite[] sprites;
    private MapObject[] triggers;
    /**
     * Ordered path from the player's start node to the first dead-end node; each entry is either
     * the group-1 or group-11 trigger at that node or a FixedVector waypoint where no such trigger
     * sits.
     */
    private Object[] route;
    /**
     * collectedCount is how many type-20 items were picked up this attempt and totalCollectibles
     * how many the level holds; a full set earns the bonus.
     */
    private int collectedCount;
    private int totalCollectibles;
    private int savedTime;
    /**
     * Results strings, built once when the end screen is confirmed; bonusText and nextTotalText
     * stay null when their rows are not to be drawn.
     */
    private String collectedText;
    private String timeText;
    private String totalText;
    private String nextTotalText;
    private String bonusText;
    /**
     * pendingTrigger is the open teleporter the player touched, activeTrigger its linked exit once
     * travel starts; while pendingTrigger is set, update skips physics and collisions.
     */
    private MapObject pendingTrigger;
    private MapObject activeTrigger;
    /**
     * triggerPoint is the exit's centre in pixels where the player is placed; moveTarget is the
     * same point after divideBy(1536L), used as the camera pan goal.
     */
    private FixedVector triggerPoint;
    private FixedVector moveTarget;
    /**
     * Index in route of the current target MapObject; drawTargetArrow casts route[activeIndex] to
     * MapObject, so it must point at one while the arrow is drawn.
     */
    private int activeIndex;
    /**
     * Tour position in route; -1 means returning to the player at speed 10 after the last entry,
     * -2 means returning at speed 16 after a skip.
     */
    private int routeIndex;
    private boolean routeStarted;
    /**
     * pathFrom is the moving camera point, pathCurrent the start of the current leg, pathTarget
     * its end, and tmpVector the scratch difference inside moveToward.
     */
    private FixedVector pathFrom;
    private FixedVector pathCurrent;
    private FixedVector tmpVector;
    private FixedVector pathTarget;
    /**
     * Frames already held at the current tour stop; the tour moves on after 18, and
     * Integer.MAX_VALUE disables the hold after a skip.
     */
    private int waitFrames;
    /**
     * -1 for none; set to 0 when the tour in state 1 returns to the player, which the next update
     * turns into the start prompt.
     */
    private int pendingState;
    private boolean reachedGoal;
    /**
     * Whether the start prompt has already offered the route tour; while false the prompt shows an
     * extra image and the menu key starts the tour.
     */
    private boolean introShown;
    private int blinkPhase;
    /**
     * Each effect timer holds the tick at which its effect ends, with 0 meaning idle; update
     * clears the effect once tick passes it.
     */
    private int grayscaleTimer;
    private int accelerateTimer;
    private int buttonLockTimer;
    private int ignoreSlopeTimer;
    private int steepTimer;
    private int stuckTimer;
    private int reversedTimer;
    private int activeTimer;
    /**
     * Frames still to subtract from (bonus) or add to (penalty) frameCount, drained at most 18 per
     * frame so the clock changes visibly instead of jumping.
     */
    private int timeBonus;
    private int timePenalty;
    private AnimationState targetArrow;
    /**
     * Story characters indexed by the pageSlots values 0 to 2; loadLevel creates the ones a story
     * needs and clearLevel releases them.
     */
    private AnimationState[] pieces;
    private AnimationState bubble;
    private AnimationState scoreIcon;
    private AnimationState starIcons;
    /**
     * Five toggle buttons: buttonPressed is a pending toggle request, buttonOn the current setting
     * passed to sprites and physics, and buttonEnabled whether the loaded level has an object that
     * uses it.
     */
    private boolean[] buttonPressed;
    private boolean[] buttonOn;
    private boolean[] buttonEnabled;
    /**
     * Set by keys in states 5 and 6 and consumed by the next update: skip leaves the story, next
     * turns the page.
     */
    private boolean pendingSkip;
    private boolean pendingNext;
    private ItemList storyText;
    private int pageIndex;
    /**
     * storyIndex indexes levelIds and pageSlots; stageIndex indexes stageIds and scripts.
     */
    private int storyIndex;
    private int stageIndex;
    /**
     * scriptPos is the read position in the current tutorial script; delayTimer counts 'F' frames
     * down, and pauseFrames holds the frames of a 'P' pause that freezes physics and the clock.
     */
    private int scriptPos;
    private int delayTimer;
    private int pauseFrames;
    private int blinkCounter;
    /**
     * At most two pointers (pointerX, pointerY, pointerDown) and five bubbles fit, so a script
     * must not place more between two H commands.
     */
    private int pointerCount;
    private int bubbleCount;
    private int[] pointerX;
    private int[] pointerY;
    private boolean[] pointerDown;
    private int[] bubbleSlots;
    /**
     * Reused every frame to build the m:ss clock text without a new buffer.
     */
    private StringBuffer timeBuffer;
    private ItemList dialog;
    private boolean dragging;
    /**
     * Frame count at the last scroll step of the dialog in state 13; 0 means scrolling has not
     * started yet.
     */
    private int dialogStart;
    /**
     * Frames left until the results screen shows slot 7 of AudioSetup again.
     */
    private int delayCounter;
    /**
     * Level indexes that have a story, one per row of pageSlots (18 each); the final -1 entry is
     * the ending story that loadLevel(true) looks up.
     */
    private static int[] levelIds = new int[] { 0, 1, 2, 3, 5, 11, 14, 16, 17, 19, 21, 22, 23, 25, 26, 27, 29, -1 };
    /**
     * One row per story and one entry per page; the value picks the pieces[] character (0 to 2)
     * and, in landscape, the side the text box leaves free for it.
     */
    private static int[][] pageSlots = new int[][] {
        { 0, 2, 1, 0, 2, 1 }, { 0, 1, 2 }, { 2, 1, 2 },
        { 1, 2, 1 }, { 0, 2 },    { 0 }, { 0, 1, 2 },
        { 2, 1 },     { 2, 2, 1 }, { 2, 1, 2, 1 },
        { 1, 2 },     { 1, 2 },     { 2, 1, 2, 1 },
        { 2, 1, 2, 1, 2, 2, 2 },        { 2 },
        { 2, 1, 2, 1, 2, 2 },        { 2 },
        { 2, 1, 2, 1, 2, 0, 0, 2, 1 }, };
    /**
     * Level indexes that have a tutorial stage, parallel to scripts (18 each); loadStage stores
     * the matching position in stageIndex.
     */
    private static int[] stageIds = new int[] { 0, 1, 3, 5, 9, 11, 14, 15, 16, 17, 18, 19, 21, 22, 23, 25, 26, 27 };
    /**
     * Tutorial scripts read by update in state 4; an empty string runs no commands. Each command
     * is a letter, its operand and one separator: P and F take a decimal number, C and B one digit
     * from 1 to 5, U and D an x,y pair, H and T nothing.
     */
    private static String[] scripts = new String[] {
        "F43-B1-U290,187-P1000-C1-P1000-H-F22-C1-B1-F25-H-F2-B2-U204,262-P2000-C2-P1000-H-",
        "F12-C1-D96,168-P1000-H-F10-C1-F21-C1-D168,240-P1000-H-F10-C1-F27-C1-F7-C1-",
        "F11-C1-F56-C1-F55-B3-U324,252-P1000-C3-P1000-H-F11-C1-F10-C1-", "",
        "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-",
        "F8-B1-U108,180-D156,252-P1000-C1-P1000-H-F53-C1-",
        "F10-C1-F24-C1-F33-B4-U204,252-P1000-C4-P1000-H-", "", "", "", "",
        "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-", "",
        "F16-B5-U204,252-P1000-C50-P1000-H-F60-B5-U372,252-F10-C5-F10-H-", "", "",
        "F16-D168,192-B1-B2-B3-B4-B5-P1000-H-B1-B2-B3-B4-B5-F10-P1000-H-", "" };
    /**
     * Last looping track requested through playMusic, or -1; it stops a looping request from
     * restarting the same track and lets resumeMusic replay it.
     */
    private static int lastSoundId = -1;

    /**
     * Allocates the fixed-size buffers and the four HUD animations once; level content comes later
     * from load and startSession, so begin and the play states need a loaded level.
     */
    public GameScreen(GameCanvas canvas) {
    	this.state = -1;
    	this.exitMode = -1;
    	this.pathFrom = new FixedVector();
        this.pathCurrent = new FixedVector();
        this.tmpVector = new FixedVector();
        this.pathTarget = new FixedVector();
        this.pieces = new AnimationState[3];
        this.buttonPressed = new boolean[5];
        this.buttonOn = new boolean[5];
        this.buttonEnabled = new boolean[5];
        this.pointerX = new int[2];
        this.pointerY = new int[2];
        this.pointerDown = new boolean[2];
        this.bubbleSlots = new int[5];
        this.timeBuffer = new StringBuffer();
        this.canvas = canvas;
        this.targetArrow = new AnimationState(22, '\0');
        this.bubble = new AnimationState(4, '\0');
        this.bubble.showFrame(0);
        this.scoreIcon = new AnimationState(15, '\0');
        this.scoreIcon.showFrame(1);
        this.starIcons = new AnimationState(20, '\0');
        this.state = 0;
    }
    
    /**
     * True for the tour, play and tutorial states (1, 2, 3, 4 and 8), where the world is drawn and
     * play input applies.
     */
    public final boolean isActive() {
        return this.state == 3 || this.state == 4
                || this.state == 1 || this.state == 2
                || this.state == 8;
    }

    /**
     * Repaints only when the percentage changes, so startSession's repeated steps cost one refresh
     * each.
     */
    private void setProgress(int pct) {
        if (pct == this.progress) return;
        this.progress = pct;
        GameCanvas.refresh();
    }

    /**
     * Reads an unsigned byte count, then eight bytes per object: type and kind bytes, x and y
     * shorts, and mirror and frame bytes. Type 0 places the player, types 1 and 8 to 21 become
     * MapObject triggers, types 4 to 7 become group-4 sliders, types 2 and 3 become sprites
     * grouped by kind, and other types are read and dropped, which keeps the stream aligned.
     */
    public final void load(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        Vector<Sprite> vSprites = new Vector<Sprite>();
        Vector<MapObject> vTriggers = new Vector<MapObject>();
        int sliderCount = 0;
        int platformCount = 0;
        // The placeholder at index 0 means real sprites start at index 1.
        vSprites.addElement(new Sprite(-1, -1));
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            byte kind = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            byte mirror = in.readByte();
            byte frame = in.readByte();
            if (type == 0) {
                this.player = new VehiclePhysics();
                // A mirror value of 4 is passed as the flag here and also marks flipped vertical
                // sliders below, while horizontal sliders use 2.
                this.player.start(x, y, mirror == 4);
            } else if (type != 1
                    && (type < 8 || type > 12)
                    && (type < 13 || type > 21)) {
                if (type == 4 || type == 5
                        || type == 6 || type == 7) {
                    Sprite sp = new Sprite(4, frame);
                    sp.setPosition(x, y);
                    if (type == 4 || type == 6) {
                        sp.flipped = mirror == 4;
                        sp.forward = type == 6;
                        // frame picks the range pair, so vertical sliders take frame 0 to 5 and
                        // horizontal ones 0 to 2. Example: vertical frame 4 gives setRange(3, 5);
                        // horizontal frame 2 gives setRange(3, 4).
                        int[] min = { 2, 2, 2, 3, 3, 4 };
                        int[] max = { 3, 4, 5, 4, 5, 5 };
                        sp.setRange(
                                min[frame], max[frame]);
                    } else {
                        sp.horizontal = true;
                        sp.flipped = mirror == 2;
                        sp.forward = type == 7;
                        int[] min = { 2, 2, 3 };
                        int[] max = { 3, 4, 4 };
                        sp.setRange(
                                min[frame], max[frame]);
                    }
                    vSprites.addElement(sp);
                    // Any slider enables button 4; grouped sprites enable the button of their own
                    // group below.
                    this.buttonEnabled[4] = true;
                    sliderCount++;
                } else if (type == 2 || type == 3) {
                    int group = -1;
                    // kind 0 maps to group 3, 1 to group 0, 2 to group 2 and 3 to group 1, which
                    // is also counted for Sprite.platforms; group then indexes buttonEnabled, so
                    // kind must be 0 to 3 for these types.
                    switch (kind) {
                        case 0:
                            group = 3;
                            break;
                        case 1:
                            group = 0;
                            break;
                        case 2:
                            group = 2;
                            break;
                        case 3:
                            group = 1;
                            platformCount++;
                            break;
                    }
                    Sprite sp = new Sprite(group, frame);
                    sp.forward = type == 3;
                    sp.setPosition(x, y);
                    vSprites.addElement(sp);
                    this.buttonEnabled[group] = true;
                }
            } else {
                // Type 11 triggers always start on frame 2, and each type 20 trigger adds one to
                // totalCollectibles, which startSession zeroes before it creates the maps.
                if (type == 11) frame = 2;
                else if (type == 20) this.totalCollectibles++;
                vTriggers.addElement(new MapObject(type, x, y, mirror, frame));
            }
        }
        // copyInto needs arrays of exactly the vector sizes, which these are.
        this.sprites = new Sprite[vSprites.size()];
        vSprites.copyInto(this.sprites);
        this.triggers = new MapObject[vTriggers.size()];
        vTriggers.copyInto(this.triggers);
        Sprite.platforms = new Sprite[platformCount];
        Sprite.sliders = new Sprite[sliderCount];
        int platform = 0, slider = 0;
        // Walking from the end fills Sprite.platforms and Sprite.sliders in reverse load order;
        // the arrays were sized from the counts above, so filling them relies on getVisibleType
        // reporting 1 only for kind-3 sprites and 4 only for sliders.
        for (int i = this.sprites.length - 1; i >= 0; i--) {
            int layer = this.sprites[i].getVisibleType();
            if (layer == 1) Sprite.platforms[platform++] = this.sprites[i];
            else if (layer == 4) Sprite.sliders[slider++] = this.sprites[i];
        }
    }

    /**
     * Clears per-attempt state: pause, tour progress, both clocks, every effect timer together
     * with the global Sprite and SpriteSheet flags they drive, teleport progress, script position
     * and score counters. begin calls it to restart and startSession calls it before a new map is
     * built; buttons, triggers and the player are left to the caller.
     */
    private void reset() {
        AudioSetup.tickSlots();
        this.paused = false;
        this.routeIndex = 0;
        this.routeStarted = false;
        this.frameCount = 0;
        this.tick = 0;
        this.grayscaleTimer = 0;
        this.accelerateTimer = 0;
        Sprite.active = false;
        Sprite.grayscale = false;
        SpriteSheet.setGrayscale(false);
        this.pendingTrigger = null;
        this.activeTrigger = null;
        this.buttonLockTimer = 0;
        this.ignoreSlopeTimer = 0;
        this.stuckTimer = 0;
        this.steepTimer = 0;
        this.reversedTimer = 0;
        this.activeTimer = 0;
        this.timeBonus = 0;
        this.timePenalty = 0;
        this.scriptPos = 0;
        this.delayTimer = 0;
        this.pauseFrames = 0;
        this.savedTime = 0;
        this.collectedCount = 0;
        this.pointerCount = 0;
        this.bubbleCount = 0;
        this.reachedGoal = false;
    }

    /**
     * Moves the background map by a scaled copy of the camera map's position. Inside the margin
     * the position passes unchanged, across the middle band it is scaled by hs, and near the far
     * edge it keeps its distance from that edge after the scaled band.
     */
    private void updateCamera() {
        int cx = this.camera.clampX(this.camera.targetX);
        int hmarg = TileMap.originX;
        long hs = 1024L;
        if ((this.camera.getPixelWidth() 
                - (hmarg << 1)) > 0) {
            // hs is a ratio in which 1024 is one to one: the background's scrollable width over
            // the camera's. Example: background 500 px and camera 1000 px wide with a margin of 88
            // gives 324 * 1024 / 824 = 402.
            hs = (((this.background.getPixelWidth() 
                    - 2L * hmarg) << 10) 
                    / (this.camera.getPixelWidth() 
                            - 2L * hmarg));
            // Caps the ratio at 682/1024, so a background wider than the level still moves slower
            // than it. Example: background 2000 and camera 1200 with margin 88 gives 1824, capped
            // to 682.
            if (hs > 682L) hs = 682L;
        }
        if (cx >= hmarg) {
            if (cx >= this.camera.getPixelWidth() - hmarg) {
                // Far band: the scaled width of the whole middle band plus both margins, minus the
                // camera's distance from its own right edge.
                cx = FixedVector.toPixels(
                        ((this.camera.getPixelWidth() 
                                - (hmarg << 1)) * hs) 
                    ) + (hmarg << 1) 
                    - (this.camera.getPixelWidth() - cx);
            } else {
                cx = FixedVector.toPixels(
                        ((cx - hmarg) * hs)) + hmarg;
            }
        }
        // Same mapping on the vertical axis, with vs and TileMap.originY.
        int cy = this.camera.clampY(this.camera.targetY);
        int vmarg = TileMap.originY;
        long vs = 1024L;
        if ((this.camera.getPixelHeight() 
                - (vmarg << 1)) > 0) {
            vs = (((this.background.getPixelHeight() 
                    - 2L * vmarg) << 10) 
                    / (this.camera.getPixelHeight() 
                            - 2L * vmarg));
            if (vs > 682L) vs = 682L;
        }
        if (cy >= vmarg) {
            if (cy >= this.camera.getPixelHeight() 
                    - vmarg) {
                cy = FixedVector.toPixels(
                        ((this.camera.getPixelHeight() 
                                - (vmarg << 1)) * vs)
                    ) + (vmarg << 1) 
                    - (this.camera.getPixelHeight() - cy);
            } else {
                cy = FixedVector.toPixels(
                        ((cy - vmarg) * vs)) + vmarg;
            }
        }
        // Only the background moves here; the camera map's target must already be set by the
        // caller.
        this.background.setTarget(cx, cy);
        this.background.updateCamera(true);
    }

    /**
     * State 14 marks the screen disposed; the HUD animations made in the constructor are released
     * here and nowhere else.
     */
    public final void dispose() {
        this.state = 14;
        this.targetArrow.release();
        this.bubble.release();
        this.scoreIcon.release();
        this.starIcons.release();
        TileMap.mapImage = null;
        clearLevel();
    }

    /**
     * Releases every per-level resource and nulls its reference behind null checks, so it can run
     * before the first level, between levels and on dispose.
     */
    private void clearLevel() {
    	Sprite.platforms = null;
        Sprite.sliders = null;
        for (int a = 0; a < this.pieces.length; a++) {
            if (this.pieces[a] != null) {
                this.pieces[a].release();
                this.pieces[a] = null;
            }
        }
        if (this.camera != null) {
            TileMap.clearTileCache();
            TileMap.clearTileCache();
            this.camera = null;
            this.background = null;
        }
        if (this.player != null) {
            this.player.stopAnimations();
            this.player = null;
            // sprites is dropped only together with the player.
            this.sprites = null;
        }
        if (this.triggers != null) {
            for (int a = 0; a < this.triggers.length; a++) {
                // Each trigger's animation is released before the array is dropped.
                this.triggers[a].sprite.release();
            }
            this.triggers = null;
        }
        // Refreshes the tile layer before unloading sprite sheets and resetting the audio slots,
        // after every reference above is gone.
        TileLayer.refresh();
        SpriteSheet.unloadUnused();
        AudioSetup.tickSlots();
    }

    /**
     * Only records the level and mode and goes back to state 0; the next update picks story,
     * tutorial or a direct load from them.
     */
    public final void start(int level, boolean retry) {
        levelIndex = level;
        retryMode = retry;
        this.state = 0;
    }

    /**
     * Restarts the loaded level without reading the map again: buttons turn on, triggers and
     * sprites reset, a new vehicle is placed and settled, the camera snaps to it, and the state
     * becomes the tutorial tour or the start prompt.
     */
    public final void begin() {
        for (int a = 0; a < this.buttonOn.length; a++) {
            this.buttonPressed[a] = false;
            this.buttonOn[a] = true;
        }
        reset();
        for (int a = 0; a < this.triggers.length; a++) {
            this.triggers[a].reset();
            // Group-11 checkpoints go back to frame 2; the first route MapObject is switched to
            // frame 1 below, the marking a passed checkpoint loses when it shows frame 0 during
            // play.
            if (this.triggers[a].getGroup() == 11) {
                this.triggers[a].sprite.showFrame(2);
            }
        }
        this.activeIndex = -1;
        // The break after the first MapObject means only that one becomes active; FixedVector
        // waypoints are skipped.
        for (int a = 0; a < this.route.length; a++) {
            if (!(this.route[a] instanceof MapObject)) continue;
            MapObject mo = (MapObject) this.route[a];
            if (this.activeIndex == -1) this.activeIndex = a;
            if (mo.getGroup() == 11) mo.sprite.showFrame(1);
            break;
        }
        for (int a = 0; a < this.sprites.length; a++) {
            int layer = this.sprites[a].getVisibleType();
            // Platforms recompute their speed and sliders return to their first stage.
            if (layer == 1) this.sprites[a].computeSpeed();
            else if (layer == 4) this.sprites[a].resetStage();
        }
        if (this.player != null) this.player.stopAnimations();
        // A fresh VehiclePhysics replaces the old one, whose animations were stopped first.
        this.player = new VehiclePhysics();
        this.player.updateRiderMetrics();
        this.player.restart();
        // Snaps the camera to the new vehicle and moves the background to match before the first
        // frame is drawn.
        this.camera.setTarget(
                this.player.getViewBounds().getPixelX(), 
                this.player.getViewBounds().getPixelY());
        this.camera.updateCamera(false);
        updateCamera();
        this.background.updateView();
        // Steps physics with tick 0 and the current buttons until the vehicle reports started, so
        // it begins settled; the loop has no other exit.
        while (!this.player.started) {
            this.player.updatePhysics(0, this.sprites, this.buttonOn);
        }
        this.player.setAnimation(0);
        clearInput();
        // A retry from the tutorial (failedState 4) or a restart during its tour runs the tutorial
        // tour again with 60 seconds; a normal level goes to the start prompt with its own limit
        // and offers the route tour again.
        if (this.state == 4 || this.state == 2) {
            this.state = 2;
            this.timeLeft = 60;
        } else {
            this.introShown = false;
            this.state = 15;
            this.timeLeft = timeLimits[levelIndex];
        }
        lastSoundId = -1;
        // Chooses track 1 when nextRandom(32) is negative, else track 2; lastSoundId was cleared
        // so this looping request is not skipped as a repeat.
        GameScreen.playMusic(GameCanvas.nextRandom(32) < 0 ? 1 : 2, -1);
        this.pendingState = -1;
    }

    /**
     * Wraps the current story page into an ItemList sized for the screen. The page's text is
     * GameCanvas.footers at the page's position counted across all stories, and in landscape the
     * box leaves room on the side where the character is drawn.
     */
    private ItemList buildStoryText() {
        boolean landscape = GameCanvas.screenWidth > GameCanvas.screenHeight;
        int flatIdx = this.pageIndex;
        // Counts pages of all earlier stories. Example: storyIndex 2 and pageIndex 1 give 6 + 3 +
        // 1 = 10.
        for (int a = 0; a < this.storyIndex; a++) {
            flatIdx += pageSlots[a].length;
        }
        int left = 8;
        int right = 8;
        // Slots 0 and 2 draw the character on the right, so the box keeps a 100 px right margin;
        // slot 1 draws it on the left with an 80 px left margin.
        if (landscape) {
            int slot = pageSlots[this.storyIndex][this.pageIndex];
            boolean compact = slot == 0 || slot == 2;
            left = compact ? 8 : 80;
            right = compact ? 100 : 8;
        }
        // Text width after margins and 14 px of frame. Example: a 320 px landscape screen with
        // slot 1 gives 320 - 80 - 8 - 14 = 218.
        int w = GameCanvas.screenWidth - left - right - 14;
        int rows = landscape ? 5 : 3;
        int avail = rows * TextUtil.getLineHeight(1);
        String txt = GameCanvas.footers[flatIdx];
        String[] lines = TextUtil.wrap(txt, w - 1, 1);
        ItemList list = new ItemList(left + 7, 0, right + 7, 137, -1);
        // Portrait adds the screen's extra height over 220 to the available height, giving 10 px
        // of any excess to the bottom margin and forgiving a shortfall of up to 10. Example:
        // height 240 gives slack 20, so bottomMargin grows by 10 and avail by 10; height 200 gives
        // slack -20, which becomes -10.
        if (!landscape) {
            int slack = GameCanvas.screenHeight - 220;
            if (slack > 10) {
                slack -= 10;
                list.bottomMargin += 10;
            } else if (slack < 0) {
                slack += 10;
            }
            avail += slack;
        } else if (landscape && GameCanvas.screenHeight < 176) {
            avail += GameCanvas.screenHeight - 176;
        }
        for (int a = 0; a < lines.length; a++) {
            list.append((byte) 1, lines[a]);
        }
        list.layoutMode = 2;
        list.wrapAround = false;
        // reset must run after the lines are appended so contentHeight is up to date for the
        // sizing below.
        list.reset();
        // The box is no taller than its text; landscape centres it in the area above the 33 px
        // bottom strip, while portrait rests it on bottomMargin.
        int dh = Math.min(avail, list.contentHeight);
        if (landscape) {
            list.top = (GameCanvas.screenHeight - 33 - dh) / 2;
            list.bottomMargin = GameCanvas.screenHeight - (list.top + dh);
        } else {
            list.top = GameCanvas.screenHeight - list.bottomMargin - dh;
        }
        return list;
    }

    /**
     * Finds the story for levelIndex, or the -1 ending when gameComplete, frees the previous
     * level, creates the characters its pages use and switches to state 5 or 6. Returns false
     * without changing anything when levelIds has no match.
     */
    private boolean loadLevel(boolean gameComplete) {
        int target = gameComplete ? -1 : levelIndex;
        for (int a = 0; a < levelIds.length; a++) {
            if (levelIds[a] != target) continue;
            this.storyIndex = a;
            this.pageIndex = 0;
            this.storyText = buildStoryText();
            clearLevel();
            for (int b = 0; b < pageSlots[this.storyIndex].length; b++) {
                int pi = pageSlots[this.storyIndex][b];
                if (this.pieces[pi] == null) {
                    // Character animations use id pi + 5 and are created once per slot even when
                    // several pages share it.
                    this.pieces[pi] = new AnimationState(pi + 5, '\0');
                    this.pieces[pi].showFrame(0);
                }
            }
            TileLayer.refresh();
            // The first fadeTransition call is skipped when coming from state 0; the second always
            // runs after the state change.
            if (state != 0) 
                GameCanvas.fadeTransition(false);
            
            this.state = gameComplete ? 6 : 5;
            GameCanvas.fadeTransition(true);
            return true;
        }
        return false;
    }

    /**
     * Switches to tutorial loading (state 10) when levelIndex has a stage; stageIndex then picks
     * both the map and the script. Returns false with no change otherwise.
     */
    private boolean loadStage() {
        for (int a = 0; a < stageIds.length; a++) {
            if (stageIds[a] != levelIndex) continue;
            this.stageIndex = a;
            if (state != 0) 
                GameCanvas.fadeTransition(false);
            this.progress = 0;
            this.state = 10;
            GameCanvas.fadeTransition(true);
            return true;
        }
        return false;
    }

    /**
     * Does no selection itself: it moves to state 11, whose next update loads the map for
     * levelIndex through startSession.
     */
    private void showLevelSelect() {
        if (state != 0) 
            GameCanvas.fadeTransition(false);

        this.progress = 0;
        this.state = 11;
        GameCanvas.fadeTransition(true);
    }

    /**
     * Loads the map for levelIndex or the current stage and wires its objects: platform paths from
     * path nodes, the route from the player's start node, and teleporter pairs. Progress steps to
     * 100 along the way; an exception ends the method at that point and the state switch in update
     * still follows.
     */
    private void startSession() {
        try {
            setProgress(0);
            clearLevel();
            setProgress(10);
            TileMap.initBuffer();
            setProgress(20);
            reset();
            this.totalCollectibles = 0;
            // buttonEnabled is cleared before the TileMap is created, since load sets it for the
            // buttons the new level uses.
            for (int a = 0; a < this.buttonOn.length; a++) {
                this.buttonPressed[a] = false;
                this.buttonOn[a] = true;
                this.buttonEnabled[a] = false;
            }
            if (this.state == 10) {
                // Stage maps are numbered after the levelCount level maps.
                this.camera = new TileMap(this, GameConfig.levelCount + this.stageIndex, false, true);
            } else {
                this.camera = new TileMap(this, levelIndex, false, true);
            }
            setProgress(30);
            // The background is one of the maps numbered after all level and stage maps, picked by
            // randomThird(3).
            this.background = new TileMap(this, GameConfig.levelCount + stageIds.length + GameCanvas.randomThird(3), true, false);
            setProgress(40);
            // Frame.entries serve as path nodes here: width and height hold a node's pixel
            // position and data the indexes of the nodes it links to.
            Frame[] nodes = Frame.entries;
            // moving platforms travel between the two nodes linked to their start node
            for (int a = 0; a < this.sprites.length; a++) {
                if (this.sprites[a].getVisibleType() == 1) {
                    FixedVector pos = this.sprites[a].getPosition();
                    int px = pos.getPixelX();
                    int py = pos.getPixelY();
                    for (int b = 0; b < nodes.length; b++) {
                        if (nodes[b].width == px && nodes[b].height == py) {
                            byte[] links = nodes[b].data;
                            // The two linked nodes become the platform's path ends; a platform
                            // with no node at its position gets no path.
                            this.sprites[a].setPath(nodes[links[0]].width, nodes[links[0]].height,
                                    nodes[links[1]].width, nodes[links[1]].height);
                            break;
                        }
                    }
                }
            }
            // The route starts at the node exactly at the player's camera position; if no node
            // matches, route keeps its previous value.
            FixedVector start = this.player.getCameraPosition();
            int sx = start.getPixelX();
            int sy = start.getPixelY();
            for (int a = 0; a < nodes.length; a++) {
                if (nodes[a].width == sx && nodes[a].height == sy) {
                    // count the nodes from the start up to the first dead end
                    int cur = a;
                    int count = 0;
                    byte next;
                    // Each pass counts a step and picks the link that does not lead back to prev;
                    // the loop ends when it lands on a node with one link. Example: start S links
                    // to A, A to B, B to end E with one link: count becomes 3 and the route holds
                    // A, B, E, without S.
                    for (int prev = -1; prev == -1 || nodes[cur].data.length > 1; prev = cur, cur = next) {
                        count++;
                        if ((next = nodes[cur].data[0]) == prev) {
                            next = nodes[cur].data[1];
                        }
                    }
                    this.route = new Object[count];
                    int node = a;
                    int prev = -1;
                    this.activeIndex = -1;
                    // Repeats the same walk and fills one route entry per node stepped into.
                    for (int b = 0; b < count; b++) {
                        byte step;
                        if ((step = nodes[node].data[0]) == prev) {
                            step = nodes[node].data[1];
                        }
                        prev = node;
                        node = step;
                        short nx = nodes[node].width;
                        short ny = nodes[node].height;
                        // Only group-1 and group-11 triggers can stand in the route; a node with
                        // neither becomes a FixedVector waypoint.
                        for (int j = 0; j < this.triggers.length; j++) {
                            if (this.triggers[j].getGroup() == 1 || this.triggers[j].getGroup() == 11) {
                                int tx = this.triggers[j].getX();
                                int ty = this.triggers[j].getY();
                                if (tx == nx && ty == ny) {
                                    this.route[b] = this.triggers[j];
                                    break;
                                }
                            }
                        }
                        if (this.route[b] == null) {
                            this.route[b] = new FixedVector(nx, ny);
                            ((FixedVector) this.route[b]).divideBy(1536L);
                        } else if (this.activeIndex == -1) {
                            this.activeIndex = b;
                            MapObject mo = (MapObject) this.route[b];
                            if (mo.getGroup() == 11) {
                                mo.sprite.showFrame(1);
                            }
                        }
                    }
                    break;
                }
            }
            // link each open teleporter to the one at the node it leads to
            for (int a = 0; a < this.triggers.length; a++) {
                // Only frame-2 teleporters are entries; their exit is the frame-1 teleporter at
                // the node named by the entry's first link, stored in tag for the teleport
                // sequence in update. An entry with no matching exit keeps its old tag.
                if (this.triggers[a].getGroup() == 8 && this.triggers[a].sprite.frame == 2) {
                    int tx = this.triggers[a].getX();
                    int ty = this.triggers[a].getY();
                    for (int b = 0; b < nodes.length; b++) {
                        if (nodes[b].width == tx && nodes[b].height == ty) {
                            Frame exit = nodes[nodes[b].data[0]];
                            for (int j = 0; j < this.triggers.length; j++) {
                                if (this.triggers[j].getGroup() == 8 && this.triggers[j].sprite.frame == 1
                                        && this.triggers[j].getX() == exit.width
                                        && this.triggers[j].getY() == exit.height) {
                                    this.triggers[a].tag = this.triggers[j];
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            setProgress(50);
            Outline.setFrame(0, this.camera.getPixelWidth(), this.camera.getPixelHeight());
            // Snaps the camera and background to the player, as begin does.
            this.camera.setTarget(this.player.getViewBounds().getPixelX(), this.player.getViewBounds().getPixelY());
            this.camera.updateCamera(false);
            updateCamera();
            this.background.updateView();
            setProgress(60);
            TileLayer.refresh();
            setProgress(80);
            SpriteSheet.unloadUnused();
            setProgress(90);
            // Trigger bounds are updated once here, after the maps exist.
            for (int a = 0; a < this.triggers.length; a++) {
                this.triggers[a].updateBounds();
            }
            this.player.updateRiderMetrics();
            // Settles the vehicle with tick 0 until it reports started, as begin does.
            while (!this.player.started) {
                this.player.updatePhysics(0, this.sprites, this.buttonOn);
            }
            this.player.setAnimation(0);
            setProgress(100);
        } catch (Exception e) {
        }
    }

    /**
     * Advances the current state by one frame. State changes that swap the screen are wrapped in
     * fadeTransition(false) before and fadeTransition(true) after; most branches return at once so
     * one state runs per call.
     */
    public final void update() {
        // Non-retry sessions try the story first, then the tutorial stage, and only then load the
        // level; retries go straight to loading.
        if (this.state == 0) {
            if (!retryMode) {
                if (loadLevel(false))
                    return;
                if (loadStage())
                    return;
            }
            showLevelSelect();
            return;
        }
        if (this.state == 5 || this.state == 6) {
            // Skipping an ending story goes to the text page; skipping a level story continues to
            // its tutorial stage, or to loading when there is none.
            if (this.pendingSkip) {
                this.pendingSkip = false;
                if (this.state == 6) {
                    GameCanvas.fadeTransition(false);
                    this.state = 12;
                    GameCanvas.fadeTransition(true);
                    return;
                }
                if (!loadStage()) showLevelSelect();
                return;
            }
            // Turns the page while pages remain, otherwise leaves the story exactly as a skip
            // does.
            if (this.pendingNext) {
                this.pendingNext = false;
                int n = pageSlots[this.storyIndex].length;
                if (this.pageIndex + 1 < n) {
                    this.pageIndex++;
                    this.storyText = buildStoryText();
                    return;
                }
                if (this.state == 6) {
                	GameCanvas.fadeTransition(false);
                    this.state = 12;
                    GameCanvas.fadeTransition(true);
                    return;
                }
                if (!loadStage()) showLevelSelect();
                return;
            }
            canvas.updateBackground();
            this.storyText.tick();
            return;
        }
        // startSession runs within this one update, reporting progress through setProgress;
        // afterwards a stage starts its tour in state 2 with 60 seconds and a level its tour in
        // state 1 with its own time limit.
        if (this.state == 11 || this.state == 10) {
            startSession();
            clearInput();
            GameCanvas.fadeTransition(false);
            lastSoundId = -1;
            GameScreen.playMusic(GameCanvas.nextRandom(32) < 0 ? 1 : 2, -1);
            this.pendingState = -1;
            if (this.state == 10) {
                this.state = 2;
                this.timeLeft = 60;
            } else {
                this.state = 1;
                this.timeLeft = timeLimits[levelIndex];
            }
            GameCanvas.fadeTransition(true);
            return;
        }
        // Start prompt: objects animate but physics does not run. Fire starts play; the menu key
        // starts the route tour only once, and later presses are cleared without effect.
        if (this.state == 15) {
            updateObjects();
            this.player.setAnimation(0);
            if (this.fireHeld) {
                clearInput();
                this.state = 3;
                return;
            }
            if (this.menuHeld) {
                clearInput();
                if (!this.introShown) {
                    this.pendingState = -1;
                    this.introShown = true;
                    this.state = 1;
                    return;
                }
            }
        } else {
            // Play (3) and scripted tutorial play (4) share this branch; levelDone and gameOver
            // are honoured only in state 3.
            if (this.state == 3 || this.state == 4) {
                updateObjects();
                if (this.state == 3 && (this.levelDone 
                        || this.gameOver)) {
                    this.exitMode = 0;
                    this.state = 7;
                    this.levelDone = false;
                }
                // Drains at most 18 frames per update, halved in the tutorial. Example: a
                // 360-frame bonus takes 20 updates in state 3 and 40 in state 4, taking 20 seconds
                // off the clock.
                if (this.timeBonus != 0) {
                    int amount = Math.min(this.timeBonus, 18);
                    if (this.state == 4 && amount > 1) {
                        amount /= 2;
                    }
                    this.frameCount -= amount;
                    this.timeBonus -= amount;
                }
                if (this.timePenalty != 0) {
                    int amount = Math.min(this.timePenalty, 18);
                    if (this.state == 4 && amount > 1) {
                        amount /= 2;
                    }
                    this.frameCount += amount;
                    this.timePenalty -= amount;
                }
                timing: {
                    if (this.state == 4) {
                        // During a script pause the clock holds: the shown time is recomputed
                        // without advancing any counter.
                        if (this.pauseFrames > 0) {
                            this.pauseFrames--;
                            this.timeLeft = 60 - this.frameCount / 18;
                            break timing;
                        }
                        // F delays count down only while no P pause is running.
                        this.delayTimer--;
                    } else if (this.paused) {
                        break timing;
                    }
                    this.frameCount++;
                    this.tick++;
                    // Example: a 90 second limit after 540 frames shows 90 - 30 = 60.
                    if (this.state == 3) 
                        this.timeLeft = timeLimits[levelIndex]
                                - this.frameCount / 18;
                    else 
                        this.timeLeft = 60 - this.frameCount / 18;
                    
                    if (this.timeLeft < 0) 
                        this.timeLeft = 0;
                    
                    // While paused every running deadline moves forward with tick, so an effect
                    // keeps the time it had left.
                    if (this.paused) {
                        if (this.grayscaleTimer != 0) this.grayscaleTimer++;
                        if (this.accelerateTimer != 0) this.accelerateTimer++;
                        if (this.buttonLockTimer != 0) this.buttonLockTimer++;
                        if (this.stuckTimer != 0) this.stuckTimer++;
                        if (this.reversedTimer != 0) this.reversedTimer++;
                        if (this.steepTimer != 0) this.steepTimer++;
                        if (this.ignoreSlopeTimer != 0) this.ignoreSlopeTimer++;
                        if (this.activeTimer != 0) this.activeTimer++;
                    } else {
                        // Each effect ends once tick passes its deadline, restoring the flag it
                        // set and marking the timer idle.
                        if (this.grayscaleTimer != 0 && this.tick > this.grayscaleTimer) {
                            Sprite.grayscale = false;
                            SpriteSheet.setGrayscale(false);
                            this.grayscaleTimer = 0;
                        }
                        if (this.accelerateTimer != 0 && this.tick > this.accelerateTimer) {
                            this.player.accelerating = false;
                            this.accelerateTimer = 0;
                        }
                        if (this.buttonLockTimer != 0 && this.tick > this.buttonLockTimer) {
                            this.buttonLockTimer = 0;
                        }
                        if (this.stuckTimer != 0 && this.tick > this.stuckTimer) {
                            this.player.stuck = false;
                            this.stuckTimer = 0;
                        }
                        if (this.reversedTimer != 0 && this.tick > this.reversedTimer) {
                            this.player.reversed = false;
                            this.reversedTimer = 0;
                        }
                        if (this.steepTimer != 0 && this.tick > this.steepTimer) {
                            this.player.steepMode = false;
                            this.steepTimer = 0;
                        }
                        if (this.ignoreSlopeTimer != 0 && this.tick > this.ignoreSlopeTimer) {
                            this.player.ignoreSlope = false;
                            this.ignoreSlopeTimer = 0;
                        }
                        if (this.activeTimer != 0 && this.tick > this.activeTimer) {
                            Sprite.active = false;
                            this.activeTimer = 0;
                        }
                    }
                }
                if (this.state == 4) {
                    // tutorial script: P/F wait, H clears hints, C presses a button,
                    // B and T place hint bubbles, U and D place pointers
                    String script = scripts[this.stageIndex];
                    // Commands run only when no P pause or F delay is pending; the loop executes
                    // commands until a P or F sets a wait or the script ends, so H, C, B, T, U and
                    // D between two waits all take effect in one frame. Example: in
                    // F43-B1-U290,187-P1000- the first frame waits 43 frames, then places a bubble
                    // and a pointer and pauses for 18 frames.
                    if (this.pauseFrames <= 0 && this.delayTimer <= 0 && this.scriptPos < script.length()) {
                        boolean done = false;
                        while (!done) {
                            char code = script.charAt(this.scriptPos++);
                            if (code == 'P' || code == 'F') {
                                int val = 0;
                                // The digits end at the first non-digit, which is consumed as the
                                // separator. P converts milliseconds to frames: P1000 gives 1000 *
                                // 18 / 1000 = 18 frames; F is already in frames.
                                for (char ch = script.charAt(this.scriptPos++); ch >= '0' && ch <= '9'; ch = script.charAt(this.scriptPos++)) {
                                    val = val * 10 + (ch - '0');
                                }
                                if (code == 'P') this.pauseFrames = val * 18 / 1000;
                                else this.delayTimer = val;
                                done = true;
                            } else if (code == 'H') {
                                // Clears all pointers and bubbles and consumes the separator.
                                this.pointerCount = 0;
                                this.bubbleCount = 0;
                                script.charAt(this.scriptPos++);
                            } else if (code == 'C') {
                                // Subtracting 49, the code of '1', makes the digit 0-based, so C1
                                // presses button 0; update toggles it below in the same frame.
                                int idx = script.charAt(this.scriptPos++) - 49;
                                this.buttonPressed[idx] = true;
                                script.charAt(this.scriptPos++);
                            } else if (code == 'B') {
                                // B stores a button index so a bubble is drawn above that button;
                                // T stores -1, drawn above the clock.
                                int idx = script.charAt(this.scriptPos++) - 49;
                                this.bubbleSlots[this.bubbleCount] = idx;
                                this.bubbleCount++;
                                script.charAt(this.scriptPos++);
                            } else if (code == 'T') {
                                this.bubbleSlots[this.bubbleCount] = -1;
                                this.bubbleCount++;
                                script.charAt(this.scriptPos++);
                            } else if (code == 'U' || code == 'D') {
                                int x = 0;
                                char ch = script.charAt(this.scriptPos++);
                                while (ch >= '0' && ch <= '9') {
                                    x = x * 10 + (ch - '0');
                                    ch = script.charAt(this.scriptPos++);
                                }
                                int y = 0;
                                for (ch = script.charAt(this.scriptPos++); ch >= '0' && ch <= '9'; ch = script.charAt(this.scriptPos++)) {
                                    y = y * 10 + (ch - '0');
                                }
                                // Scales script coordinates by 16/24 into the map coordinates
                                // pointers are drawn in. Example: U290,187 gives x = 4640 / 24 =
                                // 193 and y = 2992 / 24 = 124.
                                x = (x << 4) / 24;
                                y = (y << 4) / 24;
                                this.pointerX[this.pointerCount] = x;
                                this.pointerY[this.pointerCount] = y;
                                this.pointerDown[this.pointerCount] = code == 'D';
                                this.pointerCount++;
                            }
                            if (this.scriptPos >= script.length()) {
                                done = true;
                            }
                        }
                    }
                }
                boolean toggled = false;
                // A request toggles only an enabled button and is consumed then; one toggle sound
                // plays however many buttons changed.
                for (int a = 0; a < this.buttonOn.length; a++) {
                    if (this.buttonPressed[a] && this.buttonEnabled[a]) {
                        this.buttonPressed[a] = false;
                        this.buttonOn[a] = !this.buttonOn[a];
                        toggled = true;
                    }
                }
                if (toggled) {
                    GameScreen.playMusic(7, 1);
                }
                if (this.pauseRequested) {
                    if (this.state == 3 && levelIndex != 0) {
                        this.pauseRequested = false;
                        this.paused = !this.paused;
                    }
                }
                // Teleport sequence: slide the player onto the entry, pan the camera to the linked
                // exit, place the player there and wait for the exit animation. The return at the
                // end skips physics and collisions while it runs.
                if (this.pendingTrigger != null) {
                    if (this.activeTrigger == null) {
                        this.player.resetMotion();
                        // Frame 7 on the rider is shown first; the slide starts the next frame
                        // once the rider shows it.
                        if (this.player.rider.frame == 7) {
                            int tx = this.pendingTrigger.getX();
                            int ty = this.pendingTrigger.getY() - this.pendingTrigger.height / 2;
                            int px = this.player.getPosition().getPixelX();
                            int py = this.player.getPosition().getPixelY();
                            // Moves up to 3 px per axis per frame and stops exactly on the target.
                            // Example: from x 100 to 92 the steps are 97, 94, 92.
                            if ((tx != px || ty != py) && !this.paused) {
                                if (tx < px) {
                                    px -= 3;
                                    if (tx >= px) px = tx;
                                } else if (tx > px) {
                                    px += 3;
                                    if (tx < px) px = tx;
                                }
                                if (ty < py) {
                                    py -= 3;
                                    if (ty >= py) py = ty;
                                } else if (ty > py) {
                                    py += 3;
                                    if (ty < py) py = ty;
                                }
                                this.player.setPosition(px, py);
                                moveCameraTo(this.player.getViewBounds().getPixelX(), this.player.getViewBounds().getPixelY());
                                return;
                            }
                            if (!this.paused) {
                                // The exit is the teleporter linked through tag in startSession;
                                // the player is disabled while the camera pans from its current
                                // target.
                                this.activeTrigger = (MapObject) this.pendingTrigger.tag;
                                this.player.enabled = false;
                                this.pathFrom.setFromInts(this.camera.targetX, this.camera.targetY);
                                this.pathCurrent.copyFrom(this.pathFrom);
                                this.triggerPoint = new FixedVector(this.activeTrigger.getX(), this.activeTrigger.getY() - this.activeTrigger.height / 2);
                                this.moveTarget = new FixedVector(this.triggerPoint);
                                this.moveTarget.divideBy(1536L);
                                GameScreen.playMusic(9, 1);
                            }
                        } else {
                            this.player.rider.showFrame(7);
                        }
                    } else {
                        // The pan ends when the clamped camera point reaches the exit; until then
                        // it moves 16 per frame.
                        this.pathTarget.setFromInts(this.camera.clampX(this.moveTarget.getPixelX()), this.camera.clampY(this.moveTarget.getPixelY()));
                        if (this.pathFrom.equals(this.pathTarget)) {
                            this.player.setPosition(this.triggerPoint.getPixelX(), this.triggerPoint.getPixelY());
                            // The exit shows frame 0 first, and control returns once its subFrame
                            // reaches 8; the player is then enabled and both teleport references
                            // cleared.
                            if (this.activeTrigger.sprite.active) {
                                if (this.activeTrigger.sprite.frame == 0) {
                                    if (this.activeTrigger.sprite.subFrame == 8) {
                                        this.player.enabled = true;
                                        this.pendingTrigger = null;
                                        this.activeTrigger = null;
                                    }
                                } else this.activeTrigger.sprite.showFrame(0);
                            }
                        } else if (!this.paused) {
                            moveToward(this.pathFrom, this.pathCurrent, this.pathTarget, 16);
                            moveCameraTo(this.pathFrom.getPixelX(), this.pathFrom.getPixelY());
                        }
                    }
                    return;
                }
                if (!this.paused) {
                    // A script P pause freezes the vehicle, but collisions below are still tested
                    // at its current position.
                    if (this.pauseFrames == 0) {
                        this.player.updatePhysics(this.tick, this.sprites, this.buttonOn);
                    }
                    int px = this.player.getCameraPosition().getPixelX();
                    int py = this.player.getCameraPosition().getPixelY();
                    // Pending impulses are cleared before the collision pass, so only springs
                    // touched this frame push the vehicle.
                    this.player.clearPendingImpulse();
                    for (int i = 0; i < this.triggers.length; i++) {
                        if (!this.triggers[i].visible || !this.triggers[i].collides(this.player, px, py)) continue;
                        switch (this.triggers[i].sprite.spriteId) {
                            case 1:
                                // Only the current route target counts: in the tutorial it ends
                                // the stage through state 8, and in a level it marks the goal when
                                // it is the last route entry.
                                if (this.triggers[i] == this.route[this.activeIndex]) {
                                    if (this.state == 4) {
                                        this.state = 8;
                                    } else if (this.activeIndex == this.route.length - 1) {
                                        this.reachedGoal = true;
                                    }
                                }
                                break;
                            case 8:
                                if (this.triggers[i].sprite.frame == 2) {
                                    this.pendingTrigger = this.triggers[i];
                                }
                                break;
                            case 9:
                                this.player.applyImpulse(this.triggers[i]);
                                break;
                            case 10:
                                // Grayscale is not restarted while it runs. Example: at tick 180
                                // the deadline is ((10000 + 8000) * 18) / 1000 = 324, 144 ticks (8
                                // seconds) later.
                                if (this.grayscaleTimer == 0) {
                                    Sprite.grayscale = true;
                                    SpriteSheet.setGrayscale(true);
                                    this.grayscaleTimer = ((this.tick * 1000 / 18 + 8000) * 18) / 1000;
                                    GameScreen.playMusic(8, 1);
                                }
                                break;
                            case 11:
                                // Passing the current checkpoint shows frame 0 on it and makes the
                                // next MapObject in the route current, skipping waypoints; this
                                // relies on a MapObject following every checkpoint in the route.
                                if (this.triggers[i] == this.route[this.activeIndex]) {
                                    this.triggers[i].sprite.showFrame(0);
                                    this.activeIndex++;
                                    while (this.route[this.activeIndex] instanceof FixedVector) {
                                        this.activeIndex++;
                                    }
                                    MapObject mo = (MapObject) this.route[this.activeIndex];
                                    if (mo.getGroup() == 11) {
                                        mo.sprite.showFrame(1);
                                    }
                                }
                                break;
                            case 12:
                                this.triggers[i].visible = false;
                                this.player.accelerating = true;
                                this.accelerateTimer = ((this.tick * 1000 / 18 + 8000) * 18) / 1000;
                                break;
                            case 13:
                                Sprite.active = true;
                                this.triggers[i].visible = false;
                                // Integer division can shorten the effect by one tick. Example: at
                                // tick 100, 100000 / 18 = 5555, plus 10000 gives 15555, times 18
                                // over 1000 gives 279, so the effect lasts 179 ticks instead of
                                // 180.
                                this.activeTimer = ((this.tick * 1000 / 18 + 10000) * 18) / 1000;
                                break;
                            case 14:
                                this.triggers[i].visible = false;
                                this.player.ignoreSlope = true;
                                this.ignoreSlopeTimer = ((this.tick * 1000 / 18 + 10000) * 18) / 1000;
                                break;
                            case 15:
                                this.triggers[i].visible = false;
                                // 360 frames is 20 seconds, drained from frameCount by the clock
                                // code above; a second pickup replaces the remainder instead of
                                // adding to it.
                                this.timeBonus = 360;
                                break;
                            case 16:
                                this.triggers[i].visible = false;
                                this.player.reversed = true;
                                this.reversedTimer = ((this.tick * 1000 / 18 + 10000) * 18) / 1000;
                                break;
                            case 17:
                                this.triggers[i].visible = false;
                                this.buttonLockTimer = ((this.tick * 1000 / 18 + 10000) * 18) / 1000;
                                break;
                            case 18:
                                this.triggers[i].visible = false;
                                this.player.stuck = true;
                                this.stuckTimer = ((this.tick * 1000 / 18 + 5000) * 18) / 1000;
                                break;
                            case 19:
                                this.triggers[i].visible = false;
                                this.timePenalty = 360;
                                break;
                            case 20: {
                                Cursor cur = AudioSetup.slots[0];
                                // Slot 0 of AudioSetup is shown at the item, raised by half of
                                // starIcons.readUnsignedByte(0, 0); the item is hidden and counted
                                // for the results.
                                int sy = this.triggers[i].getOffsetY() - this.starIcons.readUnsignedByte(0, 0) / 2;
                                cur.setPosition(this.triggers[i].getOffsetX(), sy);
                                cur.show();
                                this.triggers[i].visible = false;
                                this.collectedCount++;
                                GameScreen.playMusic(6, 1);
                                break;
                            }
                            case 21:
                                this.triggers[i].visible = false;
                                this.player.steepMode = true;
                                this.steepTimer = ((this.tick * 1000 / 18 + 10000) * 18) / 1000;
                                break;
                            default:
                                break;
                        }
                    }
                    // Fails when the vehicle's view drops to or below the camera map's height or
                    // when frameCount passes the level limit; failedState keeps the running state
                    // for the retry.
                    if (this.player.getCameraView().getPixelY() >= this.camera.getPixelHeight() || this.frameCount > timeLimits[levelIndex] * 18) {
                        this.paused = false;
                        this.exitMode = 1;
                        this.failedState = this.state;
                        this.state = 7;
                        GameScreen.playMusic(3, 1);
                    }
                }
                // The goal ends the attempt only once the vehicle is on the ground.
                if (this.reachedGoal && this.player.isGrounded()) {
                    this.exitMode = 0;
                    this.state = 7;
                    GameScreen.playMusic(10, 1);
                }
                // Follows the vehicle; moveCameraTo finishes the whole move within this call.
                moveCameraTo(this.player.getViewBounds().getPixelX(), this.player.getViewBounds().getPixelY());
                if (this.state == 4) {
                    this.bubble.update();
                    // Fire during the tutorial drops its hints and goes to loading the level.
                    if (this.fireHeld) {
                        clearInput();
                        this.pointerCount = 0;
                        this.bubbleCount = 0;
                        GameCanvas.fadeTransition(false);
                        this.progress = 0;
                        this.state = 11;
                        GameCanvas.fadeTransition(true);
                    }
                }
                return;
            } else if (this.state == 1 || this.state == 2) {
                // camera tour along the route before the level starts
                updateObjects();
                this.player.setAnimation(0);
                // The pendingState check runs before input, so the frame after the tour returns
                // always goes to the start prompt.
                if (this.pendingState != -1) {
                    this.introShown = true;
                    this.state = 15;
                    return;
                }
                // In the tutorial tour fire goes straight to loading the level; in a level tour it
                // sends the camera back to the player at speed 16 with no stops.
                if (this.fireHeld) {
                    clearInput();
                    if (this.state == 2) {
                        GameCanvas.fadeTransition(false);
                        this.progress = 0;
                        this.state = 11;
                        GameCanvas.fadeTransition(true);
                        return;
                    }
                    this.routeIndex = -2;
                    this.waitFrames = Integer.MAX_VALUE;
                    this.pathCurrent.setFromInts(this.camera.targetX, this.camera.targetY);
                }
                // Holds 18 frames at the start and at each stop before moving on.
                if (this.waitFrames < 18) {
                    this.waitFrames++;
                    return;
                }
                // The first move starts from the clamped player view, so the tour begins where
                // begin or startSession left the camera.
                if (!this.routeStarted) {
                    this.routeStarted = true;
                    this.pathCurrent.xFixed = this.camera.clampX(this.player.getViewBounds().getPixelX()) << 10;
                    this.pathCurrent.yFixed = this.camera.clampY(this.player.getViewBounds().getPixelY()) << 10;
                    this.pathFrom.copyFrom(this.pathCurrent);
                }
                // A negative routeIndex targets the player; otherwise a trigger is targeted by its
                // offset position and a waypoint by its pixel position, each clamped to the camera
                // map.
                if (this.routeIndex < 0) {
                    this.pathTarget.xFixed = this.camera.clampX(this.player.getViewBounds().getPixelX()) << 10;
                    this.pathTarget.yFixed = this.camera.clampY(this.player.getViewBounds().getPixelY()) << 10;
                } else if (this.route[this.routeIndex] instanceof MapObject) {
                    MapObject mo = (MapObject) this.route[this.routeIndex];
                    this.pathTarget.setFromInts(this.camera.clampX(mo.getOffsetX()), this.camera.clampY(mo.getOffsetY()));
                } else {
                    FixedVector point = (FixedVector) this.route[this.routeIndex];
                    this.pathTarget.setFromInts(this.camera.clampX(point.getPixelX()), this.camera.clampY(point.getPixelY()));
                }
                int spd = this.routeIndex == -2 ? 16 : 10;
                moveToward(this.pathFrom, this.pathCurrent, this.pathTarget, spd);
                // On arrival back at the player the tutorial starts (state 4) or the prompt is
                // queued; on arrival at a stop the next leg starts from here, and after the last
                // entry the tour turns back.
                if (this.pathFrom.equals(this.pathTarget)) {
                    clearInput();
                    if (this.routeIndex < 0) {
                        if (this.state == 2) {
                            this.state = 4;
                        } else {
                            this.pendingState = 0;
                        }
                    } else {
                        this.waitFrames = 0;
                        this.pathCurrent.copyFrom(this.pathTarget);
                        this.routeIndex++;
                        if (this.routeIndex >= this.route.length) {
                            this.routeIndex = -1;
                        }
                    }
                }
                moveCameraTo(this.pathFrom.getPixelX(), this.pathFrom.getPixelY());
                return;
            } else if (this.state == 7 || this.state == 8) {
                updateObjects();
                // Failure screen: fire restores the failed state and restarts with begin; the menu
                // key returns to the menu.
                if (this.state == 7 && this.exitMode == 1) {
                    if (this.fireHeld) {
                        clearInput();
                        GameCanvas.fadeTransition(false);
                        this.state = this.failedState;
                        begin();
                        GameCanvas.fadeTransition(true);
                        return;
                    }
                    if (this.menuHeld) {
                        clearInput();
                        GameCanvas.fadeTransition(false);
                        canvas.returnToMenu();
                        GameCanvas.fadeTransition(true);
                        return;
                    }
                    return;
                }
                // Confirming success builds the results and switches to state 9; gameOver moves
                // levelIndex to the last level so the results lead to the ending.
                if (this.state == 7 && this.fireHeld) {
                    clearInput();
                    if (this.gameOver) {
                        this.gameOver = false;
                        levelIndex = GameConfig.levelCount - 1;
                    }
                    this.savedTime = this.timeLeft;
                    // Scores are whole seconds and items times 1000 plus 10000 for a full set.
                    // Example: 42 seconds left and 3 of 3 items give 42000 + 3000 + 10000 = 55000,
                    // shown as 55.000.
                    int timeMs = this.savedTime * 1000;
                    int starMs = this.collectedCount * 1000;
                    int bonusMs = this.collectedCount == this.totalCollectibles ? 10000 : 0;
                    int levelTotal = timeMs + starMs + bonusMs;
                    this.timeText = GameScreen.formatTime(timeMs);
                    this.collectedText = GameScreen.formatTime(starMs);
                    this.bonusText = bonusMs > 0 ? GameScreen.formatTime(10000) : null;
                    this.totalText = GameScreen.formatTime(levelTotal);
                    // updateScore reports whether the scores need saving; outside a retry the
                    // running total adds to GameCanvas.savedMode and is stored with the next
                    // level, which always saves, while the last level calls applyProgress instead.
                    boolean save = this.canvas.updateScore(levelIndex, levelTotal);
                    if (!retryMode) {
                        int overall = GameCanvas.savedMode + levelTotal;
                        this.nextTotalText = GameScreen.formatTime(overall);
                        if (levelIndex + 1 < GameConfig.levelCount) {
                            this.canvas.setSavedLevel(levelIndex + 1, overall);
                            save = true;
                        } else {
                            this.canvas.applyProgress(false, GameConfig.levelCount);
                        }
                    } else this.nextTotalText = null;
                    
                    if (save) GameCanvas.saveProgress();
                    this.delayCounter = 0;
                    AudioSetup.tickSlots();
                    GameCanvas.fadeTransition(false);
                    this.state = 9;
                    GameCanvas.fadeTransition(true);
                    GameScreen.playMusic(0, -1);
                }
                if (this.state == 8) {
                    showLevelSelect();
                    return;
                }
                // Holds the end pose while the success screen waits for fire.
                this.player.setAnimation(11);
            } else if (this.state == 12) {
                // Sleeps 7 seconds on this thread while the text page stays up, then builds the
                // scrolling dialog from GameCanvas.versionTitle.
                GameCanvas.sleep(7000L);
                ItemList dlg = new ItemList(15, 19, 15, 48, -1);
                dlg.append((byte) 2, TextUtil.wrap(GameCanvas.versionTitle, dlg.getAvailableWidth(), 1));
                dlg.layoutMode = 2;
                dlg.wrapAround = false;
                dlg.reset();
                dlg.layout();
                dlg.hidden = true;
                // Starts the text 10 px below the visible area so it scrolls in from the bottom.
                dlg.scrollY = dlg.getAvailableHeight() + 10;
                this.dialog = dlg;
                this.dragging = false;
                this.dialogStart = 0;
                this.frameCount = 0;
                GameCanvas.fadeTransition(false);
                this.state = 13;
                GameCanvas.fadeTransition(true);
            } else if (this.state == 13) {
                this.frameCount++;
                if (this.dialogStart == 0) {
                    // The first frame waits 250 ms and marks the start; scrolling begins on the
                    // next frame.
                    GameCanvas.sleep(250L);
                    this.dialogStart = this.frameCount;
                    return;
                }
                // Scroll distance is 32 px per second of elapsed time, capped at 2 seconds and
                // tripled while a scroll key is held. Example: one frame is 55 ms, giving (1760 +
                // 500) / 1000 = 2 px, or 5 px while held. A zero step keeps dialogStart, so time
                // accumulates until a step is due.
                long dt = (this.frameCount - this.dialogStart) * 1000L / 18L;
                if (dt > 2000L) dt = 2000L;
                if (this.dragging) dt *= 3L;
                int step = (int) ((32L * dt + 500L) / 1000L);
                if (step > 0) {
                    this.dialogStart = this.frameCount;
                    this.dialog.scrollY -= step;
                    // Once the whole text has scrolled past the top, the screen returns to the
                    // menu after 500 ms.
                    if (this.dialog.scrollY < -this.dialog.contentHeight) {
                        GameCanvas.sleep(500L);
                        GameCanvas.fadeTransition(false);
                        this.canvas.returnToMenu();
                        GameCanvas.fadeTransition(true);
                    }
                }
            } else if (this.state == 9) {
                canvas.updateBackground();
                // Whenever slot 7's animation has stopped, it is shown again at a random spot
                // after 10 more frames.
                if (!AudioSetup.slots[7].sprite.active) {
                    if (this.delayCounter == 0) {
                        int nx = GameCanvas.randomRange(8, 168);
                        int ny = GameCanvas.randomRange(12, 171);
                        AudioSetup.slots[7].setPosition(nx, ny);
                        AudioSetup.slots[7].show();
                        this.delayCounter = 10;
                    } else this.delayCounter--;
                }

                AudioSetup.updateSlots();

                if (this.fireHeld) {
                    clearInput();
                    AudioSetup.slots[7].hide();
                    // Retries return to the menu; otherwise the next level shows its story,
                    // tutorial or loading, and after the last level the ending story starts.
                    if (retryMode) {
                    	GameCanvas.fadeTransition(false);
                        canvas.returnToMenu();
                        GameCanvas.fadeTransition(true);
                        return;
                    }
                    if (levelIndex + 1 < GameConfig.levelCount) {
                        clearInput();
                        levelIndex++;
                        if (loadLevel(false)) return;
                        if (loadStage()) return;
                        showLevelSelect();
                    } else loadLevel(true);
                }
            }
        }
    }

    /**
     * Animates visible triggers, updates the sprites and ticks the audio slots. A type-8 trigger
     * whose animation has stopped is switched to frame 1.
     */
    private void updateObjects() {
        for (int i = 0; i < this.triggers.length; i++) {
            if (!this.triggers[i].visible) continue;
            AnimationState obj = this.triggers[i].sprite;
            obj.update();
            if (!obj.active && obj.spriteId == 8) obj.showFrame(1);
        }
        // Sprites freeze during a script pause, a game pause, the tutorial tour and the end
        // screen.
        if (this.pauseFrames == 0 && !this.paused && this.state != 2 && this.state != 7) {
            Sprite.updateAll(this.buttonOn);
        }
        AudioSetup.updateSlots();
    }

    /**
     * Moves dst one step of speed along the direction from pos (the leg start) to target. The
     * early snap compares target with pos, so it fires only for a leg shorter than one step;
     * longer legs end when the per-axis clamps below stop dst on target.
     */
    private final void moveToward(FixedVector dst, FixedVector pos, FixedVector target, int speed) {
        this.tmpVector.setDifference(target, pos);
        long dist = this.tmpVector.length();
        if (dist < (speed << 10)) {
            dst.copyFrom(target);
            return;
        }
        // The difference divided by dist gives a 1024-scaled unit vector. Example: a leg 100 px
        // straight down whose length() is 102400 gives divY = 1024, so speed 10 moves 10240, 10
        // px.
        int divX = (int) (((long) this.tmpVector.xFixed << 10) / dist);
        int divY = (int) (((long) this.tmpVector.yFixed << 10) / dist);
        dst.translate(divX * speed, divY * speed);
        // An axis that passes the target is clamped back to it, so arrival is exact and
        // pathFrom.equals(pathTarget) can detect it.
        if ((this.tmpVector.xFixed > 0 && dst.xFixed > target.xFixed)
                || (this.tmpVector.xFixed < 0 && dst.xFixed < target.xFixed)) {
            dst.xFixed = target.xFixed;
        }
        if ((this.tmpVector.yFixed > 0 && dst.yFixed > target.yFixed)
                || (this.tmpVector.yFixed < 0 && dst.yFixed < target.yFixed)) {
            dst.yFixed = target.yFixed;
        }
    }

    /**
     * Moves the camera target to the clamped point in steps of at most 16 px per axis, updating
     * both maps after each step, so the full move happens within this one call. Example: from x 0
     * to 40 the passes stop at 16, 32 and 40.
     */
    private void moveCameraTo(int px, int py) {
        int cx = this.camera.clampX(px);
        int cy = this.camera.clampY(py);
        while (this.camera.targetX != cx || this.camera.targetY != cy) {
            int dx = cx - this.camera.targetX;
            int dy = cy - this.camera.targetY;
            int nx;
            if (Math.abs(dx) < 16) {
                nx = cx;
            } else {
                nx = dx > 0 
                        ? this.camera.targetX + 16 
                        : this.camera.targetX - 16;
            }
            int ny;
            if (Math.abs(dy) < 16) {
                ny = cy;
            } else {
                ny = dy > 0
                        ? this.camera.targetY + 16 
                        : this.camera.targetY - 16;
            }
            this.camera.setTarget(nx, ny);
            this.camera.updateCamera(false);
            updateCamera();
        }
    }

    /**
     * Turns key events into flags for update; nothing happens during a fade or while loading. code
     * is the mapped value from mapKey, raw receives keyPressed's first argument, and down tells
     * press from release.
     */
    private void handleKey(int code, int raw, boolean down) {
        if (GameCanvas.transitioning) return;
        if (this.state != 11 && this.state != 10) {
        	 // Scroll keys speed up the dialog while held: press sets dragging and release clears
        	 // it.
        	 if (this.state == 13) {
                 if (code == 16 || code == 1 || code == 2) 
                 	this.dragging = down;
                 return;
             }
                 if (this.state == 9) {
                 if (code == 16 && down) 
                 	this.fireHeld = true;
                 return;
             } else if (this.state == 5 || this.state == 6) {
                 if (code == 16 && down) {
                 	this.pendingNext = true;
                     return;
                 }
                 if (code == 1024 && down) {
                 	this.pendingSkip = true;
                     return;
                 }
                 // Page scrolling follows the key being held, so these two are set on press and
                 // cleared on release.
                 if (code == 1) {
                 	this.storyText.pageUpRequested = down;
                     return;
                 }
                 if (code == 2) {
                 	this.storyText.pageDownRequested = down;
                 }
                 return;
             }
                 if (this.state == 15) {
                 // On the start prompt the menu key asks for the tour and any other pressed key
                 // starts play.
                 if (code == 1024 && down) {
                     this.menuHeld = true;
                     return;
                 }
                 if (down) 
                 	this.fireHeld = true;
                 return;
             } else if (this.state == 7 && this.exitMode == 1) {
                 if (code == 16 && down) {
                 	this.fireHeld = true;
                     return;
                 }
                 if (code == 1024 && down) {
                 	this.menuHeld = true;
                 }
                 return;
             } else if (this.state == 7 && this.exitMode == 0) {
                 if (code == 16 && down) 
                 	this.fireHeld = true;
                 return;
             } else if (this.state == 4 || this.state == 2) {
                 if (code == 16 && down) 
                 	this.fireHeld = true;
                 return;
             }
                 if (this.state == 1) {
                 if (code == 16 && down) 
                 	this.fireHeld = true;
                 return;
             }
                 if (this.state == 3) {
                     // Play reads the unmapped key: 2 requests pause, and 512, 1024, 2048, 4096
                     // and 8192 press buttons 0, 1, 2, 3 and 4 unless a button lock is running.
                     // Values between these return without a press.
                     if (raw == 2 && down) {
                     	this.pauseRequested = true;
                     }
                     if (this.buttonLockTimer == 0 && down 
                             && raw >= 512 
                             && raw <= 8192) {
                         int idx;
                         switch (raw) {
                             case 4096:
                                 idx = 3;
                                 break;
                             case 2048:
                                 idx = 2;
                                 break;
                             case 512:
                                 idx = 0;
                                 break;
                             case 1024:
                                 idx = 1;
                                 break;
                             case 8192:
                                 idx = 4;
                                 break;
                             default:
                                 return;
                         }
                         this.buttonPressed[idx] = true;
                     }
                 }
         }
    }

    /**
     * Press and release share handleKey; only the down flag differs.
     */
    public final void keyPressed(int key, int raw) {
        this.handleKey(mapKey(key, raw), key, true);
    }

    public final void keyReleased(int key, int raw) {
        this.handleKey(mapKey(key, raw), key, false);
    }

    /**
     * Drops every latched key flag and held page scroll so a press made in one state cannot act in
     * the next; buttonPressed is left alone.
     */
    public final void clearInput() {
    	this.pauseRequested = false;
        this.fireHeld = false;
        this.menuHeld = false;
        this.dragging = false;
        if (this.storyText != null) {
        	this.storyText.pageDownRequested = false;
            this.storyText.pageUpRequested = false;
        }
    }

    /**
     * Checks key first and uses raw only when key matches none of its cases; anything unmatched
     * maps to 0, which no state reacts to. Example: key 4 maps to 1024, the skip or menu code in
     * states 5, 6, 7 and 15.
     */
    private static int mapKey(int key, int raw) {
        switch (key) {
            case 512:
                return 64;
            case 2048:
                return 128;
            case 4096:
                return 4;
            case 1024:
                return 1;
            case 8192:
                return 16;
            case 16384:
                return 8;
            case 32768:
                return 256;
            case 65536:
                return 2;
            case 256:
                return 32;
            case 131072:
                return 512;
            case 4:
                return 1024;
            case 2:
                return 16;
        }
        switch (raw) {
            case 8:
                return 16;
            case 16:
                return 1;
            case 32:
                return 2;
            case 64:
                return 4;
            case 128:
                return 8;
        }
        return 0;
    }

    /**
     * Draws the current state, then the bottom-strip images chosen by it. World states draw the
     * map and HUD through drawWorld, which also paints the fade; other states paint the fade and
     * button icons after their content.
     */
    public final void paint(Graphics g, int w, int h) {
        Image topImg = null;
        Image bottomImg = null;
        boolean hudPainted = false;
        if (this.state == 3 || this.state == 1) {
            drawWorld(g, w, h);
            hudPainted = true;
            if (this.state == 1) {
                topImg = GameCanvas.images[4];
            } else if (levelIndex != 0) {
                topImg = this.paused
                        ? GameCanvas.images[8]
                        : GameCanvas.images[9];
            }
            bottomImg = GameCanvas.images[6];
        } else if (this.state == 2 
                || this.state == 4 
                || this.state == 8) {
            drawWorld(g, w, h);
            hudPainted = true;
            bottomImg = GameCanvas.images[6];
            topImg = GameCanvas.images[4];
        } else if (this.state == 15) {
            drawWorld(g, w, h);
            hudPainted = true;
            topImg = GameCanvas.images[8];
            if (!this.introShown) {
                bottomImg = GameCanvas.images[10];
            }
        } else if (this.state == 7 && this.exitMode == 0) {
            drawWorld(g, w, h);
            hudPainted = true;
            topImg = GameCanvas.images[3];
        } else if (this.state == 7 && this.exitMode == 1) {
            drawWorld(g, w, h);
            hudPainted = true;
            topImg = GameCanvas.images[3];
            bottomImg = GameCanvas.images[4];
        } else if (this.state == 9) {
            canvas.paintBackground(g);
            AudioSetup.paintSlots(g, 0, 0);
            boolean landscape = w > h;
            // Results layout spreads the height over 220 px into nine equal rows of slack;
            // portrait spends one on a title, landscape gets a line's height back instead.
            // Example: h 256 in portrait gives slack 36 and rowH 4.
            int slack = h - 220;
            int rowH;
            int top;
            if (!landscape) {
                rowH = slack / 9;
                int titleY = rowH + 8;
                TextUtil.drawText(0, GameCanvas.texts[48], w / 2, titleY, 17);
                top = titleY + TextUtil.getLineHeight(0);
            } else {
                slack += TextUtil.getLineHeight(0);
                rowH = slack / 9;
                top = rowH + 8;
            }
            int panelH = 110 + (rowH * 6);
            int pw = w - 20;
            int y = top;
            int arrW = GameCanvas.images[21].getWidth();
            int arrH = GameCanvas.images[21].getHeight();
            // pw ends as w - 10: the frame runs from x 10 to w - 10, with white 3 px bars between
            // the corner images.
            pw += 10;
            g.setColor(16777215);
            g.fillRect(arrW + 10, y, pw - 10 - (arrW << 1), 3);
            g.fillRect(arrW + 10, y + panelH - 3, pw - 10 - (arrW << 1), 3);
            g.fillRect(10, y + arrH, 3, panelH - 2 * arrH);
            g.fillRect(pw - 3, y + arrH, 3, panelH - 2 * arrH);
            int right = pw - arrW;
            g.drawImage(GameCanvas.images[21], 10, y, 20);
            g.drawImage(GameCanvas.images[22], right, y, 20);
            g.drawImage(GameCanvas.images[24], 10, y + panelH - arrH, 20);
            g.drawImage(GameCanvas.images[23], right, y + panelH - arrH, 20);

            int rowY = top + (rowH + 3);
            int bcx = 25;
            int starW = this.starIcons.readMidUnsignedByte(1, 0);
            this.starIcons.showFrame(1);
            int i;
            // Collected items show frame 1 and missing ones frame 2, each overlapping the previous
            // by 6 px.
            for (i = 0; i < this.collectedCount; i++) {
                this.starIcons.paint(g, bcx, rowY + 2 - this.starIcons.readCurrentUnsignedByte());
                bcx += starW - 6;
            }
            this.starIcons.showFrame(2);
            for (i = this.collectedCount; i < this.totalCollectibles; i++) {
                this.starIcons.paint(g, bcx, rowY + 2 - this.starIcons.readCurrentUnsignedByte());
                bcx += starW - 6;
            }
            TextUtil.drawText(1, this.collectedText, w - 20, rowY + 8, 24);
            rowY += rowH + 27;
            this.scoreIcon.paint(g, 25, rowY + 2 - this.scoreIcon.readCurrentUnsignedByte());
            TextUtil.drawText(1, this.timeText, w - 20, rowY + 8, 24);
            rowY += 27 + (rowH << 1);
            if (this.bonusText != null) {
                TextUtil.drawText(0, GameCanvas.texts[49], 20, rowY + 8, 20);
                TextUtil.drawText(1, this.bonusText, w - 20, rowY + 8, 24);
            }
            rowY += 27 + (rowH << 1);
            TextUtil.drawText(0, GameCanvas.texts[35], 20, rowY + 8, 20);
            TextUtil.drawText(0, this.totalText, w - 20, rowY + 8, 24);
            rowY += rowH + 27;
            rowY += 6;
            // Adds what slack / 9 left over, pushing the overall total down. Example: slack 50
            // gives rowH 5 and 5 px more.
            if (slack > 0) {
                rowY += slack - rowH * 9;
            }
            if (this.nextTotalText != null) {
                TextUtil.drawText(0, GameCanvas.texts[37], w / 2, rowY, 17);
                int nextY = rowY + (TextUtil.getLineHeight(0) + 2 + rowH);
                TextUtil.drawText(0, this.nextTotalText, w / 2, nextY, 17);
            }
            topImg = GameCanvas.images[7];
        } else if (this.state == 11 
        		|| this.state == 10 
        		|| this.state == 16) {
            canvas.paintBackground(g);
            int baseline = h - 37;
            int mid = (baseline + 12) / 2;
            TextUtil.drawText(
            	0, 
            	GameCanvas.texts[33], w / 2, mid, 33);
            // A bar half the screen wide, centred, 7 px tall; the fill spans the inner width.
            // Example: w 240 gives x 60 to 179, and 50% fills 50 * 117 / 100 = 58 px.
            int barW = w / 2;
            int barX = (w - barW) / 2;
            int barRight = barX + barW - 1;
            int barTop = mid;
            int barBot = mid + 7 - 1;
            int filled = this.progress 
            		* (barRight - barX - 2) 
            		/ 100;
            if (filled > 0) {
                g.setColor(16777215);
                g.fillRect(barX + 1, barTop + 1, filled, 4);
            }
            g.setColor(6789545);
            g.drawLine(barX, barTop, barRight, barTop);
            g.drawLine(barX, barBot, barRight, barBot);
            g.setColor(0);
            g.drawLine(barX + 1, barTop, barRight - 1, barTop);
            g.drawLine(barX + 1, barBot, barRight - 1, barBot);
            g.drawLine(barX + 1, barBot - 1, barRight - 1, barBot - 1);
            g.drawLine(barX, barTop + 1, barX, barBot - 1);
            g.drawLine(barRight, barTop + 1, barRight, barBot - 1);
            // A dividing line marks the fill edge while loading is partway.
            if (this.progress > 0 && this.progress < 100) {
                g.drawLine(barX + 1 + filled, barTop + 1, barX + 1 + filled, barBot - 2);
            }
        } else if (this.state == 12) {
            canvas.paintBackground(g);
            String aboutText = GameCanvas.texts[40];
            int avail = h - 12 - 37;
            int pw = w - 8 - 8;
            int fontMode = 32;
            String[] wrapped = TextUtil.wrap(aboutText, pw, 32);
            int sp = TextUtil.getLineHeight(32);
            // Tries the larger font first and falls back to font 1 in a framed box 14 px narrower
            // when the text is too tall.
            if (wrapped.length * sp > avail) {
                pw -= 14;
                fontMode = 1;
                wrapped = TextUtil.wrap(aboutText, pw, 1);
                sp = TextUtil.getLineHeight(1);
            }
            int cx = w / 2;
            int startY = (12 + (h - 37) - wrapped.length * sp) / 2;
            if (fontMode == 1) {
                drawDialogFrame(g, 15, startY, pw, 
                		wrapped.length * sp, -1);
            }
            for (int k = 0; k < wrapped.length; k++) {
                TextUtil.drawText(fontMode, wrapped[k], cx, startY, 17);
                startY += sp;
            }
        } else if (this.state == 13) {
            canvas.paintBackground(g);
            int leftPad = this.dialog.left;
            int topPad = this.dialog.top;
            int ww = this.dialog.getAvailableWidth();
            int hh = this.dialog.getAvailableHeight();
            drawDialogFrame(g, leftPad, topPad, ww, hh, -1);
            this.dialog.paint(g);
        } else if (this.state == 5 || this.state == 6) {
            canvas.paintBackground(g);
            int slot = pageSlots[this.storyIndex][this.pageIndex];
            int arrowX;
            // Slot 1 draws the character on the left edge, slots 0 and 2 on the right edge, both
            // above the 32 px bottom strip; its x becomes the text box's arrow position in
            // portrait.
            if (slot != 0 && slot != 2) {
                AnimationState piece = this.pieces[slot];
                int px = 5 - piece.readCurrentHighByte();
                int py = h - 32 - piece.readCurrentMidByte() - piece.readCurrentUnsignedByte();
                arrowX = px;
                piece.paint(g, arrowX, py);
            } else {
                AnimationState piece = this.pieces[slot];
                int px = w - 5 - piece.readCurrentMidUnsignedByte() - piece.readCurrentHighByte();
                int py = h - 32 - piece.readCurrentMidByte() - piece.readCurrentUnsignedByte();
                arrowX = px;
                piece.paint(g, arrowX, py);
            }
            if (w <= h) {
                drawDialogFrame(g, this.storyText.left, this.storyText.top, this.storyText.getAvailableWidth(), this.storyText.getAvailableHeight(), arrowX);
            } else {
                drawDialogFrame(g, this.storyText.left, this.storyText.top, this.storyText.getAvailableWidth(), this.storyText.getAvailableHeight(), -1);
            }
            this.storyText.paint(g);
            topImg = GameCanvas.images[7];
            bottomImg = GameCanvas.images[4];
        }

        if (!hudPainted) {
            GameCanvas.drawFade(g);
            canvas.paintButtonIcons(g);

            if (this.state == 5 || this.state == 6) {
                this.storyText.paintScrollButtons(g);
            }
        }
        if (topImg != null) {
            // Top image at x 12 and bottom image at the right edge, both at y = h - (12 + height)
            // / 2. Example: a 20 px tall image lands at h - 16.
            g.drawImage(topImg, 12, h - (12 + topImg.getHeight()) / 2, 20);
        }
        if (bottomImg != null) {
            g.drawImage(bottomImg, w - 12 - bottomImg.getWidth(), h - (12 + bottomImg.getHeight()) / 2, 20);
        }
    }

    /**
     * Writes ms as a decimal number with a '.' between each group of three digits from the right.
     * Example: 12345 gives 12.345 and 1234567 gives 1.234.567; 0 is handled first because the loop
     * would produce no digits.
     */
    private static final String formatTime(int ms) {
        if (ms == 0) 
        	return "0";

        StringBuffer sb = new StringBuffer();
        int digits = 0;

        while (ms > 0) {
            int d = ms % 10;
            ms /= 10;
            // After three digits a separator goes in front and the count restarts at 1 for the
            // digit inserted with it.
            if (digits == 3) {
                sb.insert(0, '.');
                digits = 1;
            } else {
                digits++;
            }
            sb.insert(0, d);
        }

        return sb.toString();
    }

    /**
     * Draws a white box framed 7 px outside the content rectangle (x, y, w, h) from corner and
     * border images, with an optional pointer under the bottom edge at arrowX. Anchor 20 is
     * TOP|LEFT in the lcdui Graphics constants.
     */
    public static void drawDialogFrame(Graphics g, int x, int y, int w, int h, int arrowX) {
        g.setColor(16777215);
        int minArrowX = x;
        int top = y - 7;
        int height = h + 14;
        int left = x - 7;
        int width = w + 14;

        Image corTL = GameCanvas.images[12];
        Image borM = GameCanvas.images[17];
        Image corTR = GameCanvas.images[13];
        Image borR = GameCanvas.images[16];

        int middleXPos = left + width - 7;
        int rightXPos = left + width - 3;
        int borMW = borM.getWidth();
        int borRH = borR.getHeight();

        g.drawImage(corTL, left, top, 20);

        // Borders are tiled under a clip so the last tile cannot spill past the opposite corner;
        // each clip is pushed and popped so the caller's clip is restored.
        GameCanvas.pushClip(g);
        int innerTopLX = left + 3 + 4;
        int innerTopRW = middleXPos - innerTopLX;
        g.setClip(innerTopLX, 0, innerTopRW, g.getClipHeight());
        g.fillRect(innerTopLX, top + borM.getHeight(), innerTopRW, corTL.getHeight() - borM.getHeight());
        for (int i = left + corTL.getWidth(); i < middleXPos; i += borMW) {
            g.drawImage(borM, i, top, 20);
        }
        GameCanvas.popClip(g);

        g.drawImage(corTR, middleXPos, top, 20);

        int sideTop = top + corTL.getHeight();
        GameCanvas.pushClip(g);
        g.setClip(left, sideTop, width, height - 14);
        g.fillRect(left, sideTop, width, height - 14);
        int sideBottom = sideTop + height - 14;
        for (int i = sideTop; i < sideBottom; i += borRH) {
            g.drawImage(borR, left, i, 20);
            g.drawImage(borR, rightXPos, i, 20);
        }
        GameCanvas.popClip(g);

        Image corB = GameCanvas.images[15];
        Image borB = GameCanvas.images[14];
        GameCanvas.pushClip(g);
        g.drawImage(corB, left, sideBottom, 20);
        int edgeY = sideBottom + 4;
        g.setClip(innerTopLX, 0, innerTopRW, g.getClipHeight());
        g.fillRect(innerTopLX, sideBottom, innerTopRW, edgeY - sideBottom);
        for (int i = left; i < middleXPos; i += borMW) {
            g.drawImage(borM, i, edgeY, 20);
        }
        GameCanvas.popClip(g);
        g.drawImage(borB, middleXPos, sideBottom, 20);

        // The pointer is centred on arrowX and kept between x and left + width - 14. Example: x
        // 20, w 200 and a 16 px pointer at arrowX 5 give ax = -3, clamped to 20.
        if (arrowX != -1) {
            int maxX = left + width - 14;
            Image arro = GameCanvas.images[18];
            int ax = arrowX - arro.getWidth() / 2;
            if (ax < minArrowX) 
                ax = minArrowX;
            else if (ax + arro.getWidth() / 2 > maxX) 
                ax = maxX - arro.getWidth() / 2;

            g.drawImage(arro, ax, edgeY, 20);
        }
    }

    /**
     * Draws background, sprites, visible triggers, player and slots offset by the camera, then
     * per-state text, fade, frame, tutorial hints, the off-screen target arrow, five button icons
     * and the clock.
     */
    private void drawWorld(Graphics g, int w, int h) {
        this.background.paint(g);
        int cx = -this.camera.cameraX;
        int cy = -this.camera.cameraY;
        // Sprites get the visible rectangle in map coordinates, the screen above the 33 px bottom
        // strip.
        int clipX1 = -cx;
        int clipY1 = -cy;
        int clipX2 = clipX1 + w;
        int clipY2 = clipY1 + h - 33;
        int i;
        for (i = 0; i < this.sprites.length; i++) {
            this.sprites[i].paint(g, cx, cy, this.buttonOn, clipX1, clipY1, clipX2, clipY2);
        }
        for (i = 0; i < this.triggers.length; i++) {
            if (this.triggers[i].visible) 
                this.triggers[i].paint(g, cx, cy);
        }
        this.player.draw(g, cx, cy);
        AudioSetup.paintSlots(g, cx, cy);
        String txt;
        if (this.state == 7) {
            String[] lines;
            int my;
            if (this.exitMode == 0) {
                int aw = w - 8 - 8;
                lines = TextUtil.wrap(GameCanvas.texts[36], aw, 0);
                my = 50;
                for (i = 0; i < lines.length; i++) {
                    TextUtil.drawText(0, lines[i], w / 2, my, 17);
                    my += TextUtil.getLineHeight(0);
                }
            } else {
                txt = GameCanvas.texts[41];
                String txt2 = GameCanvas.texts[42];
                String[] lines1 = TextUtil.wrap(txt, w - 8 - 8, 0);
                String[] lines2 = TextUtil.wrap(txt2, w - 8 - 8, 0);
                int avail = h + 12 - 37;
                int total = avail - (lines1.length + lines2.length) * TextUtil.getLineHeight(0);
                int startY = total / 2;
                for (i = 0; i < lines1.length; i++) {
                    TextUtil.drawText(0, lines1[i], w / 2, startY, 17);
                    startY += TextUtil.getLineHeight(0);
                }
                for (i = 0; i < lines2.length; i++) {
                    TextUtil.drawText(0, lines2[i], w / 2, startY, 17);
                    startY += TextUtil.getLineHeight(0);
                }
            }
        } else if (this.state == 15) {
            // The prompt blinks over a nine-frame cycle and shows in five of them.
            if (this.blinkPhase >= 8) {
                this.blinkPhase = 0;
            } else {
                this.blinkPhase++;
            }
            if (this.blinkPhase >= 4) {
                String[] lines = TextUtil.wrap(GameCanvas.texts[50], w - 8 - 8, 0);
                int sy = h / 2;
                for (i = 0; i < lines.length; i++) {
                    TextUtil.drawText(0, lines[i], w / 2, sy, 17);
                    sy += TextUtil.getLineHeight(0);
                }
            }
        }
        GameCanvas.drawFade(g);
        this.canvas.paintFrame(g);
        
        if (this.state == 4) {
            for (i = this.pointerCount - 1; i >= 0; i--) {
                this.bubble.frame = this.pointerDown[i] ? 1 : 0;
                this.bubble.paint(g, this.pointerX[i] + cx, this.pointerY[i] + cy);
            }
        }
        drawTargetArrow(g, w, h);
        int slotX = 32;
        int slotY = h - 16;
        // Button icons spread out on screens wider than 176 px. Example: w 240 gives a gap of 40,
        // so icons at x 32, 72, 112, 152 and 192.
        int slotGap = 24 + (w - 176) / 4;
        int a;
        for (a = 0; a < 5; a++) {
            // Each button has three icons: a * 3 when on, +1 when off, +2 when disabled or locked.
            int iconIdx = a * 3;
            if (this.buttonEnabled[a] && this.buttonLockTimer == 0) {
                if (!this.buttonOn[a]) iconIdx++;
            } else iconIdx += 2;
            this.canvas.buttonIcons.setFrameSub(iconIdx, 0);
            this.canvas.buttonIcons.paint(g, slotX, slotY);
            slotX += slotGap;
        }

        // Example: 75 seconds draws 1:15 and 65 draws 1:05.
        int mins = this.timeLeft / 60;
        int secs = this.timeLeft % 60;
        this.timeBuffer.setLength(0);
        this.timeBuffer.append(mins).append(':');
        if (secs < 10) this.timeBuffer.append('0');
        this.timeBuffer.append(secs);
        TextUtil.drawText(0, this.timeBuffer.toString(), w / 2, h + 4, 33);

        if (this.state == 4) {
            this.bubble.frame = 1;
            int bubbleX, bubbleY;
            for (i = this.bubbleCount - 1; i >= 0; i--) {
                a = this.bubbleSlots[i];
                if (a == -1) {
                    bubbleX = w / 2;
                    bubbleY = h + 4 - TextUtil.getLineHeight(0);
                } else {
                    // A bubble sits over its button using the same spacing as the icons, 11 px in;
                    // -1 puts it over the clock.
                    bubbleX = 32 + a * (24 + (w - 176) / 4) + 11;
                    bubbleY = slotY - 20;
                }
                this.bubble.paint(g, bubbleX, bubbleY);
            }
        }
        if (!GameCanvas.transitioning) {
            if (this.state == 4 
                    || this.state == 2 
                    || this.state == 8 
                    || this.state == 1) {
                // Same nine-frame blink as the prompt: image 10 during the level tour, image 8 in
                // the tutorial states.
                if (this.blinkCounter >= 8) {
                    this.blinkCounter = 0;
                } else {
                    this.blinkCounter++;
                }
                if (this.blinkCounter >= 4) {
                    g.drawImage(
                            this.state == 1 
                                    ? GameCanvas.images[10] 
                                    : GameCanvas.images[8], 
                            10, 9, 20);
                }
            }
        }
    }

    /**
     * Points to the current route target only while it is off-screen: the position is clamped to a
     * 12 px side and 11 px top and bottom margin above the strip. Frames: 2 left, 3 right, 0 top,
     * 1 bottom, 5 left and top, 4 right and top, 6 left and bottom, 7 right and bottom.
     */
    private void drawTargetArrow(Graphics g, int w, int h) {
        if (!GameCanvas.transitioning) {
            if (this.state != 1 
                    && this.state != 2 
                    && !this.reachedGoal) {
                int ax;
                int ay;
                int cx = -this.camera.cameraX;
                int cy = -this.camera.cameraY;
                ax = ((MapObject) this.route[this.activeIndex]).getOffsetX() + cx;
                ay = ((MapObject) this.route[this.activeIndex]).getOffsetY() + cy;
                int direction = -1;
                if (ax < 12) {
                    direction = 2;
                    ax = 12;
                } else if (ax >= w - 12) {
                    direction = 3;
                    ax = w - 12 - 1;
                }
                if (ay < 11) {
                    if (direction == 2) direction = 5;
                    else if (direction == 3) direction = 4;
                    else direction = 0;
                    ay = 11;
                } else if (ay >= h - 33 - 11) {
                    if (direction == 2) direction = 6;
                    else if (direction == 3) direction = 7;
                    else direction = 1;
                    ay = h - 33 - 11 - 1;
                }
                if (direction != -1) {
                    // Keeps animating while the direction stays the same and restarts the
                    // animation when it changes.
                    if (this.targetArrow.frame == direction) this.targetArrow.update();
                    else this.targetArrow.showFrame(direction);
                    this.targetArrow.paint(g, ax, ay);
                }
            }
        }
    }

    /**
     * loopCount -1 asks for a looping track and is ignored when that id is already the last one; a
     * one-shot below 3 clears lastSoundId so the next looping request plays again. The id is
     * recorded before the music and pause checks so resumeMusic can start it later, and only ids
     * below 3 reach SoundPlayer.
     */
    public static final void playMusic(int id, int loopCount) {
        if (loopCount == -1) {
            if (lastSoundId == id) return;
            lastSoundId = id;
        } else if (id < 3) {
            lastSoundId = -1;
        }
        if (!GameCanvas.musicPlaying) return;
        if (GameCanvas.isPausePanelShown()) return;
        if (id < 3) {
            SoundPlayer.play(id, loopCount);
        }
    }

    public static final void resetMusicCache() {
        lastSoundId = -1;
    }
    
    /**
     * Clearing the cache lets the next looping request start even for the same id; stopSound keeps
     * it, so resumeMusic can restart that track.
     */
    public static final void stopAllSound() {
        SoundPlayer.stop();
        lastSoundId = -1;
    }
    
    public static final void stopSound() {
        SoundPlayer.stop();
    }
    
    /**
     * Clears the cache before replaying so the repeat check in playMusic does not drop the
     * request.
     */
    public static final void resumeMusic() {
        if (lastSoundId != -1) {
            int id = lastSoundId;
            lastSoundId = -1;
            GameScreen.playMusic(id, -1);
        }
    }

}
