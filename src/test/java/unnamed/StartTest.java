/*
 * Walks the first start: the city list comes up, picking a city opens its map, and '0' opens help
 * with the right soft key going back. Pixel counts on screenshots check that the line strokes and
 * the soft-key labels were drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void firstStartOffersTheCitiesThenTheMapAndHelp() {
        assertEquals(48, Phone.firstScreen);
        Phone.show(48);
        Phone.press(Phone.FIRE);
        assertEquals(4, Navigator.getCurrentScreen());
        assertEquals(0, AppState.getCurrentMap());

        // the line strokes come from the decoded tiles; the soft-key bar carries its labels
        int line = ImageCache.getPaletteColor(1 + Strings.paletteOffset) & 0xFFFFFF;
        int bar = Navigator.screenHeight - Navigator.bottomBarHeight;
        Phone.waitFor(() -> Phone.count(Phone.screenshot(), line, 0, bar) > 100);
        // More than ten white pixels inside the bottom bar mean its labels were drawn.
        assertTrue(Phone.count(Phone.screenshot(), 0xFFFFFF, bar, Navigator.screenHeight) > 10);

        Phone.press('0');
        assertEquals(19, Navigator.getCurrentScreen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Navigator.getCurrentScreen());
    }
}
