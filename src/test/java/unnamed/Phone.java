package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import ru.yandex.metro.App;

/**
 * Runs the MIDlet once for all tests in MicroEmulator's headless device with a fresh record
 * store, and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The screen the MIDlet showed first. */
    static int firstScreen;

    static synchronized void start() {
        if (App.canvas != null) return;
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "ru.yandex.metro.App" })).start();
        waitFor(() -> Navigator.getCurrentScreen() != 0);
        firstScreen = Navigator.getCurrentScreen();
    }

    /** Presses each key and waits until its frame has run. */
    static void press(int... keys) {
        for (int key : keys) {
            Navigator.pressKey(key);
            frames(3);
        }
    }

    static void show(int screen) {
        synchronized (Navigator.renderLock) {
            Navigator.showScreen(screen);
        }
        frames(2);
    }

    static void frames(int count) {
        int end = App.frameCount + count;
        waitFor(() -> App.frameCount >= end);
    }

    static void waitFor(BooleanSupplier condition) {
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

    /** The screen as the canvas draws it, as RGB pixels. */
    static int[] screenshot() {
        Image image = Image.createImage(Navigator.screenWidth, Navigator.screenHeight);
        synchronized (Navigator.renderLock) {
            App.canvas.render(image.getGraphics());
        }
        int[] pixels = new int[Navigator.screenWidth * Navigator.screenHeight];
        image.getRGB(pixels, 0, Navigator.screenWidth, 0, 0, Navigator.screenWidth, Navigator.screenHeight);
        return pixels;
    }

    static int count(int[] pixels, int rgb, int fromRow, int toRow) {
        int n = 0;
        for (int i = fromRow * Navigator.screenWidth; i < toRow * Navigator.screenWidth; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }
}
