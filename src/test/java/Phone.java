/*
 * Runs the game in MicroEmulator's headless device on a background thread and gives the tests a
 * small driver. It reads and writes game state through reflection on the canvas's declared fields,
 * delivers key presses the way the keypad does, and queues tasks on the device's thread with
 * callSerially. start must run first, because every other method uses midlet, canvas and game,
 * which start fills in. Every wait polls every 10 milliseconds and fails with the current screen
 * and playState, so a stuck test reports where the game stood.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GloftDOND in MicroEmulator's headless device, as a phone does, and presses keys on the
 * GameCanvas that the MIDlet made current. The emulator loads the game through its own MIDlet
 * class loader, so the game's fields are read by name. The device paints on its own thread; keys
 * are handed to that thread too, so each key meets one whole paint.
 */
public class Phone {

    /**
     * Key codes as the canvas receives them: negative values for the arrows, fire and soft keys;
     * digit keys arrive as their characters (see digit).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static MIDlet midlet;
    public static Object canvas;
    public static Class game;

    /** rms is "memory" or "file" (kept under user.home). */
    public static void start(final String rms) throws Exception {
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--resizableDevice", "128", "128", "--rms", rms, "--appclasspath", "target/classes",
                        "GloftDOND", "--propertiesjad", "src/main/jad/GloftDOND.jad"});
            }
        };
        // A daemon thread means the emulator's thread does not keep the JVM alive after the tests
        // finish.
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the canvas to become current", new Condition() {
            public boolean holds() {
                midlet = MIDletBridge.getCurrentMIDlet();
                // Asking for the display before the MIDlet's own display exists would make a second one.
                return midlet != null && midlet.getClass().getName().equals("GloftDOND")
                        && MIDletBridge.getMIDletAccess(midlet) != null
                        && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null
                        && Display.getDisplay(midlet).getCurrent() != null;
            }
        }, 20000);
        // The current displayable is the canvas, and its class is the game loaded by the
        // emulator's class loader, which is why fields are reached by name instead of by type.
        canvas = Display.getDisplay(midlet).getCurrent();
        game = canvas.getClass();
    }

    /** Starts the game and answers the sound question (left soft key: on). */
    public static void startToMenu(int soundKey) throws Exception {
        start("memory");
        // Screen 6 is the sound question, answered with soundKey; fire then moves on from screen 7
        // to the menu.
        waitForScreen(6, 30000);
        press(soundKey);
        waitForScreen(7, 5000);
        press(FIRE);
        waitForScreen(8, 5000);
        waitFor("the menu to open", new Condition() {
            public boolean holds() throws Exception {
                return getInt("panelHalfH") == 52;
            }
        }, 5000);
    }

    /** The 128 x 128 pixels the player sees, as 0xAARRGGBB, read between two paints. */
    public static int[] pixels() throws Exception {
        return (int[]) onDevice(new Task() {
            public Object run() {
                // Reads the emulator's display image on the device's thread, so the copy is never
                // taken halfway through a paint.
                MutableImage display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
                int[] rgb = new int[display.getWidth() * display.getHeight()];
                display.getRGB(rgb, 0, display.getWidth(), 0, 0, display.getWidth(), display.getHeight());
                return rgb;
            }
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once, even with a zero wait.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen()
                        + ", playState " + getInt("playState") + ")");
            }
            Thread.sleep(10);
        }
    }

    public static void waitForScreen(final int screen, long millis) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        }, millis);
    }

    public static int screen() throws Exception {
        // Before start has found the canvas there is no class to read from, so -1 is returned.
        return game == null ? -1 : getInt("nextScreen");
    }

    /**
     * Presses a key as the keypad does, on the device's thread and only while the game takes
     * input, then waits until a paint has taken it.
     */
    public static void press(final int key) throws Exception {
        // Kept across polls so that keyPressed is invoked only once, even if the game takes a
        // while to clear keyCode.
        final boolean[] taken = new boolean[1];
        waitFor("key " + key + " to be taken", new Condition() {
            public boolean holds() throws Exception {
                if (!taken[0]) {
                    taken[0] = ((Boolean) onDevice(new Task() {
                        public Object run() throws Exception {
                            // A nonzero inputDelay, or a keyCode other than -1, means the game is
                            // still busy with input; the key is then offered again on the next
                            // poll instead of being lost.
                            if (getInt("inputDelay") != 0 || getInt("keyCode") != -1) {
                                return Boolean.FALSE;
                            }
                            // What the device's key event does, here on the same pass as the check.
                            game.getMethod("keyPressed", new Class[]{int.class}).invoke(canvas, new Object[]{new Integer(key)});
                            return Boolean.TRUE;
                        }
                    })).booleanValue();
                }
                // The press counts as done only after the game has put keyCode back to -1.
                return taken[0] && getInt("keyCode") == -1;
            }
        }, 5000);
        // A short pause after each key lets the game paint the result before the next check.
        Thread.sleep(30);
    }

    public static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** A digit key's code, as the phone sends it. */
    public static int digit(int d) {
        // The digit's character code, so digit(2) is 50.
        return '0' + d;
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared in the canvas's own class, not inherited
        // ones; setAccessible lets private fields be read.
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public static int getInt(String name) throws Exception {
        // Goes through Number so that byte, short, int and long fields all read as an int.
        return ((Number) get(name)).intValue();
    }

    public static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    public interface Task {
        Object run() throws Exception;
    }

    /** Runs a task on the device's thread, between two paints, and returns its result. */
    public static Object onDevice(final Task task) throws Exception {
        // result[0] holds the value and result[1] doubles as the done flag: Boolean.TRUE on
        // success, or the thrown exception, which is rethrown on the calling thread.
        final Object[] result = new Object[2];
        // callSerially queues the task on the device's event thread, after any pending paints.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = task.run();
                } catch (Exception e) {
                    result[1] = e;
                }
                result[1] = result[1] == null ? Boolean.TRUE : result[1];
            }
        });
        waitFor("the device's thread", new Condition() {
            public boolean holds() {
                return result[1] != null;
            }
        }, 5000);
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        return result[0];
    }

    /** Calls a method of the game on the device's thread and returns its result. */
    public static Object call(final String name, final Class[] types, final Object[] args) throws Exception {
        return onDevice(new Task() {
            public Object run() throws Exception {
                // getDeclaredMethod needs the exact parameter types, so callers pass int.class for
                // an int parameter.
                Method m = game.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        });
    }
}
