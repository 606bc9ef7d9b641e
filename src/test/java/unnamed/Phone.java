package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import ru.yandex.metro.App;

/**
 * Runs the MIDlet once for all tests in MicroEmulator's headless device with a fresh record
 * store, and presses its keys.
 */
final class Phone {
    /**
     * Negative codes for the arrows, fire and soft keys. Digits and letters are pressed as their
     * char values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The screen the MIDlet showed first. */
    static int firstScreen;

    static synchronized void start() {
        // A non-null canvas means the emulator is already running. Only one is started per JVM.
        if (App.canvas != null) return;
        // The emulator's main runs on its own thread. The in-memory record store means each run
        // starts with empty storage.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "ru.yandex.metro.App" })).start();
        // Waits until the MIDlet has shown its first screen.
        waitFor(() -> Navigator.getCurrentScreen() != 0);
        firstScreen = Navigator.getCurrentScreen();
    }

    /** Presses each key and waits until its frame has run. */
    static void press(int... keys) {
        for (int key : keys) {
            Navigator.pressKey(key);
            // Three frames per key, so each key's effect has run before the next key.
            frames(3);
        }
    }

    static void show(int screen) {
        // Changing screen under renderLock keeps it from happening in the middle of a frame.
        synchronized (Navigator.renderLock) {
            Navigator.showScreen(screen);
        }
        frames(2);
    }

    static void frames(int count) {
        // Counts from the current frame, so it relies on App.frameCount advancing.
        int end = App.frameCount + count;
        waitFor(() -> App.frameCount >= end);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field of an object, or a static one of a class, whatever its access. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A static field is read with a null target.
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        // Only for int fields: the boxed Integer is unwrapped here.
        return ((Integer) get(target, name)).intValue();
    }

    static BaseScreen screen() {
        return (BaseScreen) get(Navigator.class, "screen");
    }

    static MapNode node(String name) {
        for (int i = 0; i < AppState.nodes.size(); i++) {
            MapNode node = (MapNode) AppState.nodes.elementAt(i);
            if (node.name.equals(name)) return node;
        }
        throw new AssertionError(name);
    }

    /** Types letters as a keyboard does, one key event each. */
    static void type(String text) {
        // Each char widens to its own key code.
        for (int i = 0; i < text.length(); i++) press(text.charAt(i));
    }

    /** The map in the built-in city, in detail mode. */
    static MapScreen detailMap() {
        // Switches to map 0 only when another map is current. resetState means each test starts
        // from the same map state.
        if (AppState.getCurrentMap() != 0) AppState.selectMap(0);
        MapScreen.resetState();
        show(4);
        return (MapScreen) screen();
    }

    /** The screen as the canvas draws it, as RGB pixels. */
    static int[] screenshot() {
        Image image = Image.createImage(Navigator.screenWidth, Navigator.screenHeight);
        synchronized (Navigator.renderLock) {
            // Renders off screen under renderLock, so the frame is not drawn halfway.
            App.canvas.render(image.getGraphics());
        }
        int[] pixels = new int[Navigator.screenWidth * Navigator.screenHeight];
        image.getRGB(pixels, 0, Navigator.screenWidth, 0, 0, Navigator.screenWidth, Navigator.screenHeight);
        return pixels;
    }

    static int count(int[] pixels, int rgb, int fromRow, int toRow) {
        int n = 0;
        // fromRow is inclusive and toRow is exclusive.
        for (int i = fromRow * Navigator.screenWidth; i < toRow * Navigator.screenWidth; i++) {
            // The mask drops the alpha channel before comparing.
            if ((pixels[i] & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }
}
