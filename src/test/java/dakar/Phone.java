package dakar;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless host, as the phone does, with file record stores,
 * and reaches into the running game for the tests: the MIDlet's classes are loaded by the
 * emulator's own class loader, so they are read through reflection.
 */
public class Phone {

    /** Soft keys, centre and arrows, as MicroEmulator sends them. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The class loader of the game now running. */
    private static ClassLoader game;

    /** Starts the MIDlet with no records of an earlier run. */
    public static void fresh() {
        quit();
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                delete(suites[i]);
            }
        }
        start();
    }

    /** Starts the MIDlet again, keeping the records, and waits for its main menu. */
    public static void start() {
        start(true);
    }

    /** Starts the MIDlet, with or without the JAR's descriptor and so its properties. */
    public static void start(boolean descriptor) {
        quit();
        final ClassLoader previous = game;
        Headless.main(descriptor ? new String[] {"--rms", "file", "--quiet", "--appclasspath", "target/classes",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "dakar.MainClass"}
                : new String[] {"--rms", "file", "--quiet", "--appclasspath", "target/classes", "dakar.MainClass"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dakar.MainClass")
                && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != previous);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The tests need no phone pace: a frame takes what the emulator takes.
        set("DakarCanvas", "frameTime", 0);
        waitFor("the main menu", () -> scene() == 1 && (Byte) get("DakarCanvas", "menuState") == 1);
    }

    /** Quits as the game's exit does, on the event thread. */
    public static void quit() {
        if (game != null && running()) {
            onEventThread(() -> call("MainClass", "quit"));
        }
    }

    /** Runs r on the emulator's event thread after the events already queued, and waits for it. */
    public static void onEventThread(final Runnable r) {
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        waitFor("the event thread", () -> done[0] || !running());
    }

    public static boolean running() {
        return get("MainClass", "instance") != null;
    }

    public static byte scene() {
        return (Byte) get("DakarCanvas", "sceneId");
    }

    /** A new game from the main menu, every stage on the given variant of its three starts. */
    public static void newGame(int players, final int variant) {
        // randomUpTo(2) of this Random is the variant. It is set first, as the stage may load as
        // soon as the game starts.
        set("DakarCanvas", "random", new Random() {
            public int nextInt() {
                return variant * 33;
            }
        });
        press(RIGHT_SOFT);
        if (players == 2) {
            press(RIGHT);
        }
        press(RIGHT_SOFT);
    }

    /** Waits for a stage intro and starts its race. */
    public static void startRace() {
        waitFor("a stage intro", () -> scene() == 3);
        press(CENTRE);
        waitFor("the race", () -> scene() == 4);
    }

    /** From a stage intro: starts the race, holds key (0 for none) and waits for the race to end. */
    public static void race(int key) {
        startRace();
        if (key != 0) {
            hold(key);
        }
        waitFor("the end of the race", () -> scene() != 4
                || (Boolean) get("Player", "finished") && (Integer) get("DakarCanvas", "frameCounter") > 40
                || ((byte[]) get("DakarCanvas", "playerFinished"))[(Byte) get("DakarCanvas", "currentPlayer")] == 1);
        if (key != 0) {
            release(key);
        }
    }

    /** From a finished race: past the stage times and the totals, to the next screen. */
    public static void throughResults() {
        waitFor("the stage times", () -> scene() == 9);
        press(CENTRE);
        waitFor("the totals", () -> scene() == 10);
        press(CENTRE);
    }

    /** Presses and releases a key on the event thread, as the keypad does. */
    public static void press(int key) {
        hold(key);
        release(key);
        onEventThread(() -> { });
    }

    public static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** A field of a game class, static or of the class's instance. */
    public static Object get(String className, String name) {
        try {
            Field field = field(className, name);
            return field.get(owner(className, field));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(String className, String name, Object value) {
        try {
            Field field = field(className, name);
            field.set(owner(className, field), value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the game method of that name, static or of the class's instance. */
    public static Object call(String className, String name, Object... args) {
        try {
            for (Method method : type(className).getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                            : owner(className, null), args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName((className.indexOf('.') < 0 ? "dakar." : "") + className, true, game);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object owner(String className, Field field) throws Exception {
        if (field != null && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        if (className.equals("Player")) {
            return get("DakarCanvas", "player");
        }
        return field(className, "instance").get(null);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
