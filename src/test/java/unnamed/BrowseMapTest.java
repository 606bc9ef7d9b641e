/*
 * Drives the running MIDlet with Phone's key presses and reads private state by reflection to
 * check map browsing, station search, help and the about screen. Tests that browse the map start
 * from Phone.detailMap, which reselects the built-in map, calls MapScreen.resetState and shows the
 * map screen. Steps that must land in the same frame run inside Navigator.renderLock. Phone.frames
 * then waits for the render loop to catch up before the assertions read the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Browsing the map, finding a station, help and about, through the keys. */
public class BrowseMapTest {
    @BeforeClass
    public static void start() {
        // Phone.start returns at once when the canvas already exists, so every test class can call
        // it.
        Phone.start();
    }

    @Test
    public void overviewCursorZoomsInWhereItIsAndDetailScrollsFasterOnRepeats() {
        MapScreen map = Phone.detailMap();
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE); // the menu's first item: zoom out
        assertEquals(0, Phone.getInt(MapScreen.class, "viewMode"));
        // In overview mode LEFT moves the cursor, not the view, so cursorX must fall.
        int cursorX = Phone.getInt(map, "cursorX");
        Phone.press(Phone.LEFT);
        assertTrue(Phone.getInt(map, "cursorX") < cursorX);
        // centreX is the cursor's middle in overview coordinates: the view offset, plus the
        // cursor's left edge, plus half its width.
        int centreX = Phone.getInt(map, "offsetX") + Phone.getInt(map, "cursorX") + Phone.getInt(map, "cursorW") / 2;

        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(MapScreen.class, "viewMode"));
        // Zooming in doubles the scale, so the detail view is centred on twice the overview point.
        // For example, centreX 150 must give offsetX + width/2 = 300.
        assertEquals(centreX * 2, Phone.getInt(map, "offsetX") + map.width / 2);

        // three presses in three frames move 3, 6 and 9 pixels; the view eases to the target
        int target = Phone.getInt(map, "targetX");
        // Holding the lock queues all three presses before any frame runs, so the loop handles
        // them as repeats in consecutive frames.
        synchronized (Navigator.renderLock) {
            for (int i = 0; i < 3; i++) Navigator.pressKey(Phone.RIGHT);
        }
        Phone.frames(4);
        // 3 + 6 + 9 = 18. targetX moves at once, while offsetX only eases toward it, hence the
        // waitFor.
        assertEquals(target + 18, Phone.getInt(map, "targetX"));
        Phone.waitFor(() -> Phone.getInt(map, "offsetX") == target + 18);

        Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(0, Phone.getInt(MapScreen.class, "viewMode"));
        int back = Phone.getInt(map, "offsetX") + Phone.getInt(map, "cursorX") + Phone.getInt(map, "cursorW") / 2;
        // Zooming out halves the coordinates again, and the tolerance of 2 allows for integer
        // halving on the way in and out.
        assertTrue(Math.abs(back * 2 - (target + 18 + map.width / 2)) <= 2);
    }

    @Test
    public void findStationCentresTheMapOnTheBestMatchAndBackLeavesTheMap() {
        MapScreen map = Phone.detailMap();
        int offsetX = Phone.getInt(map, "offsetX"), offsetY = Phone.getInt(map, "offsetY");
        // '*' opens the find-station screen. RIGHT_SOFT leaves it, and the map must come back with
        // the same offsets.
        Phone.press('*');
        assertEquals(23, Navigator.getCurrentScreen());
        Phone.press(Phone.RIGHT_SOFT);
        MapScreen same = (MapScreen) Phone.screen();
        assertEquals(offsetX, Phone.getInt(same, "offsetX"));
        assertEquals(offsetY, Phone.getInt(same, "offsetY"));

        Phone.press('*', '6', '6', '6', '3', '3'); // multi-tap т, е
        // Twelve idle frames let the open multi-tap letter commit before FIRE picks the matching
        // station.
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        assertEquals(4, Navigator.getCurrentScreen());
        MapScreen found = (MapScreen) Phone.screen();
        MapNode node = Phone.node("Театральная");
        assertEquals(1, Phone.getInt(MapScreen.class, "viewMode"));
        // The found station is shown in detail mode with its node exactly at the screen centre.
        assertEquals(node.x, Phone.getInt(found, "offsetX") + found.width / 2);
        assertEquals(node.y, Phone.getInt(found, "offsetY") + found.height / 2);
        Phone.frames(2);
        // selectedId is checked only after two further frames.
        assertEquals(node.id, Phone.getInt(MapScreen.class, "selectedId"));
    }

    /** The station list's choice after typing text on a keyboard. */
    private static String bestMatch(String text) {
        Phone.show(23);
        Phone.type(text);
        ScrollList list = (ScrollList) Phone.get(Phone.screen(), "stationList");
        // The station list's selectedIndex is the row the screen chose for the typed text.
        return ((LineBadge) list.items.elementAt(list.selectedIndex)).label;
    }

    @Test
    public void nameMatchPrefersTheLongestPrefixThenWordStarts() {
        Phone.detailMap();
        assertEquals("Шулявская", bestMatch("ш"));
        assertEquals("a word start beats a shorter prefix", "Тараса Шевченко", bestMatch("шев"));
        // Upper-case input still matches, so matching ignores case.
        assertEquals("Площадь Льва Толстого", bestMatch("ПЛОЩАДЬ Л"));
        assertEquals("the first of equals", "Дворец Украина", bestMatch("дворец"));
        assertEquals("no match keeps the first row", "Арсенальная", bestMatch("щщ"));
    }

    @Test
    public void helpOpensFromEveryScreenAndGoesBack() {
        Phone.detailMap();
        int[] screens = { 4, 2, 48, 12, 35 };
        // For each screen, '0' must open help, and RIGHT_SOFT must return to exactly that screen,
        // not to the map.
        for (int i = 0; i < screens.length; i++) {
            Phone.show(screens[i]);
            Phone.press('0');
            assertEquals(19, Navigator.getCurrentScreen());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(screens[i], Navigator.getCurrentScreen());
        }
    }

    @Test
    public void aboutFromTheMapMenuShowsNameAndVersion() {
        Phone.detailMap();
        // The third item of the map's left menu opens the about screen.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Navigator.getCurrentScreen());
        StringBuffer text = new StringBuffer();
        Vector items = Phone.screen().list.items;
        for (int i = 0; i < items.size(); i++) {
            // Each row keeps its cells in a private lines vector. A cell with an icon is written
            // as a marker, so the text must start with the logo.
            Vector cells = (Vector) Phone.get(items.elementAt(i), "lines");
            for (int c = 0; c < cells.size(); c++) {
                TextCell cell = (TextCell) cells.elementAt(c);
                text.append(cell.icon != null ? "[logo]" : cell.text);
            }
        }
        assertTrue(text.toString(), text.toString().startsWith("[logo]"));
        assertTrue(text.toString(), text.toString().contains("Метро"));
        assertTrue(text.toString(), text.toString().contains("Версия " + Strings.appVersion));
    }
}
