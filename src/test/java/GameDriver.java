import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.After;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, as a phone would, and reads the game's
 * state for the job tests. Each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class GameDriver {
    protected GameCanvas canvas;

    /** Starts the game and waits for the music prompt, skipping the splash that waits for fire. */
    protected void boot(String... extra) {
        // The driver's own flags come first, then the extras; Emu.start appends the class name.
        String[] args = new String[extra.length + 2];
        args[0] = "--usesystemclassloader";
        args[1] = "--quiet";
        System.arraycopy(extra, 0, args, 2, extra.length);
        Emu.start("Main", "game.jad", args);
        // The game's Displayable must be its GameCanvas, or this cast fails.
        canvas = (GameCanvas) Emu.currentDisplayable();
        waitFor(() -> screenState() == 2, 10000);
        Emu.key(Emu.FIRE);
        waitFor(() -> screenState() == 6, 30000);
    }

    /** Answers the music prompt and waits for the main menu. */
    protected void toMainMenu(boolean music) {
        key(music ? Emu.SOFT_LEFT : Emu.SOFT_RIGHT);
        waitFor(() -> canvas.currentPanel == get(canvas, "mainMenu"), 5000);
    }

    /** Ends the game loop and waits for its thread, whose closing notifyDestroyed would else end the next test's MIDlet. */
    @After
    public void stopGame() throws InterruptedException {
        // Setting quit lets GameCanvas.run leave its loop.
        if (canvas != null) {
            set(canvas, "quit", true);
        }
        // The loop thread is found by its stack; each join is capped at 5 s so a stuck loop cannot
        // hang teardown.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    thread.getKey().join(5000);
                }
            }
        }
        // The MIDlet is stopped after the join; Emu.stop skips destroyApp when the game has
        // already ended itself.
        Emu.stop();
    }

    /** Presses and releases a key, then lets the game loop take it. */
    protected void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            waitFor(() -> !GameCanvas.transitioning, 5000); // keys are dropped during a fade
            Emu.key(keyCode);
            // pendingKey returns to 0 once the game loop has taken the key.
            waitFor(() -> ((Integer) get(canvas, "pendingKey")) == 0, 5000);
            pause(120);
        }
    }

    /** Moves the cursor of the current list down to the menu item in field name, and selects it. */
    protected void choose(String name) {
        MenuItem item = (MenuItem) get(canvas, name);
        // At most 20 steps, and only downward; the cursor wraps around, so items above it are
        // reached too.
        for (int i = 0; i < 20 && canvas.currentPanel.getCursorItem() != item; i++) {
            key(Emu.DOWN);
        }
        if (canvas.currentPanel.getCursorItem() != item) {
            throw new AssertionError(name + " is not in the list");
        }
        key(Emu.FIRE);
    }

    protected void cheat(String digits) {
        // Characters go in as raw key codes, so cheat("946") sends 35, 57, 52, 54, 42.
        key('#');
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
        key('*');
    }

    /** Starts the game and a new game from the main menu, on to the ride of level 1. */
    protected void rideNewGame(boolean music) {
        boot();
        toMainMenu(music);
        choose("playButton");
        toRide();
    }

    /** Completes the level being ridden with the #946* cheat and goes on to its results (GameScreen state 9). */
    protected void completeToResults() {
        cheat("946");
        waitFor(() -> sceneState() == 7, 5000);
        key(Emu.FIRE);
        waitFor(() -> sceneState() == 9, 5000);
    }

    /** From the story pages, tutorial or tour of a level, on to its ride (GameScreen state 3). */
    protected void toRide() {
        waitFor(() -> scene() != null && sceneState() != 0, 10000);
        while (sceneState() != 3) {
            int state = sceneState();
            if (state == 5) {
                key(Emu.SOFT_RIGHT); // skip the story
            } else if (state == 1 || state == 2 || state == 4 || state == 15) {
                key(Emu.FIRE); // skip the tutorial, the tour, then start
            }
            // In state 1 it does not wait for a change, so FIRE is pressed on every pass until the
            // tour moves on.
            waitFor(() -> sceneState() != state || state == 1, 20000);
        }
    }

    protected GameScreen scene() {
        return (GameScreen) get(canvas, "gameScene");
    }

    protected int sceneState() {
        return (Integer) get(scene(), "state");
    }

    protected int levelIndex() {
        return (Integer) get(GameScreen.class, "levelIndex");
    }

    /** The rider's position, in world units. */
    protected int riderX() {
        // Position is fixed point with 10 fraction bits, so 98304 >> 10 gives 96.
        return rider().getPosition().xFixed >> 10;
    }

    protected VehiclePhysics rider() {
        return (VehiclePhysics) get(scene(), "player");
    }

    protected int screenState() {
        // Read as a Number so the field can be a byte, short or int.
        return ((Number) get(canvas, "screenState")).intValue();
    }

    protected ItemList panel(String name) {
        return (ItemList) get(canvas, name);
    }

    protected String text(int index) {
        return GameCanvas.texts[index];
    }

    /** The state of the music player, or 0 when none is open. */
    protected int musicState() {
        Player player = (Player) get(SoundPlayer.class, "currentPlayer");
        // Player.CLOSED is also 0, so a closed player reads the same as no player.
        return player == null ? 0 : player.getState();
    }

    protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
        Emu.waitUntil(condition, timeoutMs);
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field, static when target is a Class. */
    protected static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
