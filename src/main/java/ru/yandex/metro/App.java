/*
 * Runs the application lifecycle: the first startApp builds one shared Navigator canvas, shows it
 * and starts a thread that runs the UI loop in run. Each pass ticks the canvas, repaints when tick
 * returns false, and sleeps so a pass lasts about 100 ms. destroyApp sets finished, which ends the
 * loop. pauseApp and any later startApp only forward hide and show notices to the canvas. The
 * static fields are shared with other classes; frameCount acts as their frame clock.
 */
package ru.yandex.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CharUtil;
import unnamed.ImageCache;
import unnamed.Navigator;

/******************************************************************************/
public final class App extends MIDlet implements Runnable
{
    /**************************************************************************/
    private static volatile boolean destroying;
    /**
     * Set by the first startApp, so a later call, as after a pause, only reuses the existing
     * canvas.
     */
    private static boolean started;
    /**
     * Volatile because destroyApp writes it on the lifecycle thread while the UI loop thread reads
     * it on every pass.
     */
    public static volatile boolean finished;

    /**************************************************************************/
    public static Navigator canvas;

    /**************************************************************************/
    public static boolean paused;
    public static String lastMessage;
    public static boolean debugMode;

    public static App instance;

    /**
     * Advanced only on passes that repaint; TextInputField times its multi-tap keys against it.
     */
    public static int frameCount;

    /**************************************************************************/
    public App()
    {
        // Puts the static flags into their start state for this instance.
        destroying = false;
        started = false;
        finished = false;
    }

    /**************************************************************************/
    protected final void startApp()
    {
        if (started) { canvas.showNotify(); return; }
        instance = this;
        started = true;

        // Canvas
        canvas = new Navigator();
        Display.getDisplay(this).setCurrent(canvas);

        // UI thread
        try { new Thread(this).start(); }
        catch (Error e) { notifyDestroyed(); }
    }

    /**************************************************************************/
    public final void run()
    {
        long time;
        // ui loop
        while (!finished)
        {
            time = System.currentTimeMillis();

            // Only a tick that returns false sets the redraw flag, asks for a repaint and counts a
            // frame; a failing tick still repaints, and an OutOfMemoryError frees cached memory
            // first.
            try { if (!canvas.tick()) { Navigator.redraw = true; canvas.repaint(); frameCount++; }}
            catch (OutOfMemoryError e) { CharUtil.releaseMemory(); ImageCache.evictOldest(); canvas.repaint(); }
            catch (Exception e)        { canvas.repaint(); }
            catch (Error e)            { canvas.repaint(); }
            // Checked again so the loop does not sleep after finished was set during the tick.
            if (finished) break;

            // For example, a 30 ms tick gives a 70 ms sleep, and a 95 ms tick gives the 15 ms
            // floor.
            time = System.currentTimeMillis() - time;
            // sleep out the rest of the frame, at least 15 ms
            try { Thread.sleep(Math.max(15L, 100L - time)); }
            catch (Exception e) {}
        }
        // When destroyApp ended the loop, CharUtil was already deactivated and the platform is
        // destroying the MIDlet, so notifyDestroyed is only called when finished was set by other
        // code.
        if (destroying) return;
        CharUtil.setActive(false);
        notifyDestroyed();
    }

    /**************************************************************************/
    protected final void destroyApp(boolean unconditional)
    {
        // destroying is set only when the destroy request comes before the loop has finished,
        // which tells run not to call notifyDestroyed.
        if (!finished) { destroying = true; CharUtil.setActive(false); }
        finished = true;
    }

    /**************************************************************************/
    protected final void pauseApp() { canvas.hideNotify(); }
}
