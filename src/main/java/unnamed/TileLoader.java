package unnamed;

import java.util.Vector;

import ru.yandex.metro.App;

/**
 * Decodes the tiles the map asks for on its own thread, oldest request first, and repaints when one
 * is ready. The queue holds about one screen of tiles; older requests are dropped.
 */
public final class TileLoader implements Runnable {
    /**
     * The single loader is created lazily by getInstance.
     */
    private static TileLoader instance;
    private final Vector queue = new Vector();
    private int limit = 1;

    public static synchronized TileLoader getInstance() {
        if (instance == null) {
            instance = new TileLoader();
            // Created and started under the class lock, so only one decoding thread ever runs.
            new Thread(instance).start();
        }
        return instance;
    }

    /** Sizes the queue to the tiles one screen shows. */
    public static void setup(int screenWidth, int screenHeight, int tileSize) {
        TileLoader loader = getInstance();
        synchronized (loader.queue) {
            // Integer division, plus a spare tile each way. For example, 240x320 with 100-pixel
            // tiles gives (2+2)*(3+2) = 20. The smallest result is 4, so the limit is never below
            // 1. A tileSize of 0 throws ArithmeticException.
            loader.limit = (screenWidth / tileSize + 2) * (screenHeight / tileSize + 2);
        }
    }

    public void enqueue(ImageRequest request) {
        synchronized (queue) {
            // A key already waiting is not queued again, and it keeps its place.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (((ImageRequest) queue.elementAt(i)).key.equals(request.key)) return;
            }
            // Trimming after the add drops the oldest requests, so the newest always stays.
            queue.addElement(request);
            while (queue.size() > limit) queue.removeElementAt(0);
            queue.notify();
        }
    }

    public void run() {
        while (!App.finished) {
            ImageRequest request;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // The timed wait rechecks App.finished at least once a second, even with
                        // no notify.
                        queue.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // The request stays queued while it decodes, so an enqueue of the same key
                // meanwhile is ignored.
                request = (ImageRequest) queue.firstElement();
            }
            // Decoding runs outside the lock, so enqueue never waits on it.
            ImageCache.decodeRequest(request);
            synchronized (queue) {
                queue.removeElement(request);
            }
            if (App.canvas != null) App.canvas.repaint();
        }
    }
}
