import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Drives MicroEmulator 2.0.4's headless launcher in-process (JUnit-free; call it from tests).
 * Keys go through the emulator's own input path (J2SEInputMethod.buttonPressed/Released, the same
 * calls the Swing launcher makes for a keyboard key), so they reach Canvas.keyPressed/keyReleased
 * on the emulator's "event-thread".
 */
public final class Emu {
    private Emu() { }

    /** Soft keys and navigation key codes of MicroEmulator's default/resizable device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Volatile because destroyed() and stop() may read it from a thread other than the one that
     * set it.
     */
    private static volatile MIDlet started;
    /**
     * Written by the handler on the event thread and read by the test thread in onEventThread().
     */
    private static volatile Throwable eventThreadError;

    static {
        // An exception escaping keyPressed()/callSerially() kills MicroEmulator's event thread for good
        // (no further keys or repaints). Record it so flush() can fail with the real cause.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is still called, so the usual report of the exception still
        // appears.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if ("event-thread".equals(t.getName())) {
                eventThreadError = e;
            }
            if (prev != null) {
                prev.uncaughtException(t, e);
            } else {
                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts MIDlet class {@code midletClass} (must be on the class path) in the headless launcher,
     * display 176x208, memory RMS (override with "--rms", "file"). {@code jad} may be null.
     * Extra args go before the class name, e.g. "--usesystemclassloader", "--quiet".
     * Returns when the MIDlet has set a current Displayable (10 s timeout).
     */
    public static MIDlet start(String midletClass, String jad, String... extra) {
        List<String> a = new ArrayList<>();
        List<String> x = Arrays.asList(extra);
        // Adds the default 176x208 device only when no device option is given, so the launcher
        // never gets two.
        if (!x.contains("--device") && !x.contains("-d") && !x.contains("--resizableDevice")) {
            a.addAll(Arrays.asList("--resizableDevice", "176", "208"));
        }
        if (jad != null) {
            a.add("--propertiesjad");
            a.add(jad);
        }
        a.addAll(Arrays.asList(extra));
        a.add(midletClass);
        // Both are reset so that state from an earlier start cannot make destroyed() or flush()
        // misreport.
        started = null;
        eventThreadError = null;
        Headless.main(a.toArray(new String[0])); // synchronous: startApp() runs on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // If an org.microemu class is current, the launcher is showing instead of the game, so the
        // game did not start.
        if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log above)");
        }
        started = m;
        waitUntil(() -> currentDisplayable() != null, 10000);
        flush();
        return m;
    }

    /** The running MIDlet (Launcher after notifyDestroyed). */
    public static MIDlet currentMIDlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The Displayable set with Display.setCurrent by the current MIDlet, or null. */
    public static Displayable currentDisplayable() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** True once the started MIDlet called notifyDestroyed() (the emulator then shows its Launcher). */
    public static boolean destroyed() {
        // This is false before any start, because started is still null.
        return started != null && currentMIDlet() != started;
    }

    /** Destroys the started MIDlet (destroyApp(true)) if it is still running; use in @After. */
    public static void stop() {
        MIDlet m = started;
        if (m != null && !destroyed()) {
            try {
                MIDletBridge.getMIDletAccess(m).destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        started = null;
    }

    /** Press + release, like a user tapping a key; waits until both events were handled. */
    public static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        // A code with no device button goes in as a typed character; with a button the char is
        // '\0', so the button alone sets the key.
        inputMethod().buttonPressed(b, b == null ? (char) keyCode : '\0');
        flush();
    }

    public static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        inputMethod().buttonReleased(b, b == null ? (char) keyCode : '\0');
        // devices with <hasrepeatevents> deliver keyReleased 50 ms later from a Timer: wait for it
        if (DeviceFactory.getDevice().hasRepeatEvents()) {
            // A Timer runs its tasks one at a time, so a marker at 80 ms runs after the release
            // queued for 50 ms.
            awaitTimer(inputMethod(), 80);
        }
        flush();
    }

    /** Waits until the event queue has processed everything queued so far (incl. repaints caused by it). */
    public static void flush() {
        onEventThread(() -> { });
        onEventThread(() -> { }); // 2nd round: repaint() requests queued while handling the 1st
    }

    /** Polls {@code condition} every 20 ms; throws AssertionError after {@code timeoutMs}. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that is already true
            // passes even with a zero timeout.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---- internals -------------------------------------------------------------------------

    private static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /**
     * Runs r on the current Display's event thread (Display.callSerially) and waits for it. If the MIDlet
     * is destroyed meanwhile (its queue is cancelled), r runs on the calling thread instead.
     */
    private static void onEventThread(Runnable r) {
        DisplayAccess da = displayAccess();
        // With no Display the code runs on this thread, because there is no queue to wait for.
        if (da == null) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                // The error is checked first, so a dead event thread reports its real cause rather
                // than the 5 s timeout.
                if (eventThreadError != null) {
                    throw new AssertionError("MIDlet code threw on the event-thread", eventThreadError);
                }
                if (displayAccess() != da) { // notifyDestroyed() cancelled that queue
                    r.run();
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("event-thread busy for 5 s (MIDlet blocking it?)");
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device button that produces {@code keyCode} (-6, -7, -5, -1..-4, 48..57, 42, 35), or null. */
    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        return null;
    }

    /** Schedules a marker on the input method's private key-release Timer and waits for it. */
    private static void awaitTimer(J2SEInputMethod im, long delayMs) {
        try {
            Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            f.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            ((Timer) f.get(im)).schedule(new TimerTask() {
                public void run() {
                    done.countDown();
                }
            }, delayMs);
            // The result of await is ignored, so after 5 s this returns even if the marker never
            // ran.
            done.await(5, TimeUnit.SECONDS);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
