/*
 * Covers three things kept across app life: settings saved to the "config" record store and read
 * at the next start, the canvas drawn at half size when the screen is large, and pausing and
 * resuming the app. The tests change static state in CharUtil, IntervalScreen, RouteFinder and
 * Navigator. Each one puts the values it touched back to the ones later tests expect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.yandex.metro.App;

/** Settings kept in the record store, the half-size drawing of large screens, pause and resume. */
public class SettingsTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void settingsAreWrittenAndReadBackAtTheNextStart() throws Exception {
        // Map 0 stays current throughout, so the saved install flag of map 1 cannot change the
        // selection.
        AppState.selectMap(0);
        RouteFinder finder = RouteFinder.getInstance();
        try {
            CharUtil.uuid = "u-1";
            CharUtil.runs = 5;
            CharUtil.tracks = 9;
            CharUtil.predictiveEnabled = true;
            IntervalScreen.setPeriod(2);
            IntervalScreen.lastActionTime = 1234567L;
            finder.setMaxTransfers(7);
            AppState.setMapInstalled(1, true);
            // Saves every value set above; the values are then overwritten in memory so loadConfig
            // must bring them back.
            CharUtil.saveConfig(false);

            CharUtil.uuid = "";
            CharUtil.tracks = 0;
            CharUtil.predictiveEnabled = false;
            IntervalScreen.setPeriod(0);
            IntervalScreen.lastActionTime = 0;
            finder.setMaxTransfers(2);
            AppState.setMapInstalled(1, false);
            CharUtil.loadConfig();
            assertEquals("u-1", CharUtil.uuid);
            // Loading counts a start, so the stored 5 comes back as 6.
            assertEquals("a start counts", 6, CharUtil.runs);
            assertEquals(9, CharUtil.tracks);
            assertTrue(CharUtil.predictiveEnabled);
            assertEquals(2, IntervalScreen.getPeriod());
            // The interval is derived from the stored period of 2.
            assertEquals(8035200000L, IntervalScreen.intervalMs);
            assertEquals(1234567L, IntervalScreen.lastActionTime);
            assertEquals(7, finder.getMaxTransfers());
            assertTrue(AppState.isInstalled(1));
            assertEquals(0, AppState.getCurrentMap());

            // With the store deleted, loadConfig treats this as a first start: runs becomes 1 and
            // the last action time is set to now.
            RecordStore.deleteRecordStore("config");
            CharUtil.runs = 0;
            CharUtil.loadConfig();
            assertEquals("the first start", 1, CharUtil.runs);
            assertTrue(System.currentTimeMillis() - IntervalScreen.lastActionTime < 60000);
        } finally {
            // Back to the defaults the other tests expect: period 1 and at most 3 transfers.
            CharUtil.uuid = "";
            CharUtil.predictiveEnabled = false;
            IntervalScreen.setPeriod(1);
            finder.setMaxTransfers(3);
            AppState.setMapInstalled(1, false);
        }
    }

    @Test
    public void largeCanvasIsLaidOutAtHalfSizeAndTouchIsHalved() {
        Phone.show(48);
        int width = Navigator.screenWidth, height = Navigator.screenHeight;
        // Pausing and holding renderLock keeps the render thread from drawing while the size
        // changes.
        Navigator.paused = true;
        try {
            synchronized (Navigator.renderLock) {
                // A 480 by 640 canvas is laid out as 240 by 320, drawn into RenderThread.buffer
                // and scaled up.
                App.canvas.sizeChanged(480, 640);
                assertEquals(240, Navigator.screenWidth);
                assertEquals(320, Navigator.screenHeight);
                assertEquals(240, Phone.screen().width);
                assertNotNull(RenderThread.buffer);
                ScrollList list = Phone.screen().list;
                Item row = (Item) list.items.elementAt(1);
                // The touch point is twice the row's layout position; the canvas halves it, and
                // row 1 becomes the pressed row.
                App.canvas.pointerPressed(2 * (row.x + 10), 2 * (row.y + 5));
                assertEquals(1, list.pressedIndex);
                // The release ends the gesture, so no press is left pending for later tests.
                App.canvas.pointerReleased(2 * (row.x + 10), 2 * (row.y + 5));
            }
        } finally {
            // Back at the real size the buffer is dropped and the layout uses the full width
            // again.
            App.canvas.sizeChanged(width, height);
            Navigator.paused = false;
        }
        assertNull(RenderThread.buffer);
        assertEquals(width, Phone.screen().width);
    }

    @Test
    public void pauseStopsTheFramesAndResumeKeepsTheScreen() throws Exception {
        Phone.show(48);
        BaseScreen screen = Phone.screen();
        // pauseApp and startApp are protected on MIDlet, so they are called through reflection.
        Method pause = App.class.getDeclaredMethod("pauseApp"), resume = App.class.getDeclaredMethod("startApp");
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(App.instance);
        // The first sleep lets a frame already under way finish; the frame count must then hold
        // still for 400 ms.
        Thread.sleep(150);
        int frame = App.frameCount;
        Thread.sleep(400);
        assertEquals(frame, App.frameCount);
        resume.invoke(App.instance);
        Phone.frames(2);
        // Resuming keeps the same screen object instead of building a new one.
        assertSame(screen, Phone.screen());
    }
}
