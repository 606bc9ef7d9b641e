/*
 * Plans routes on the built-in map through the MIDlet's own screens and checks what they show.
 * This covers the route drawn on the map, the variants list, the details list with collapsed runs
 * of stops, choosing the origin by line, and the routes-to-show setting. Helpers pick stations by
 * typing name prefixes, then wait for RouteFinder.isReady before reading results. RouteFinder is
 * one shared instance, so routesToShowSettingLimitsTheNextSearch sets the count back to 3 at its
 * end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Routes on the map, by names and by line, their variants and details, and the routes-to-show setting. */
public class RouteTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static RouteFinder finder() {
        return RouteFinder.getInstance();
    }

    /** Finds a station with the find-station screen and opens the route menu on it. */
    private static void routeMenuOn(String typed) {
        // '*' opens find station and FIRE shows the match on the map. After two frames, a second
        // FIRE on the selected station opens the route menu.
        Phone.press('*');
        Phone.type(typed);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
    }

    static Vector labels(ScrollList list) {
        Vector labels = new Vector();
        for (int i = 0; i < list.items.size(); i++) {
            Object item = list.items.elementAt(i);
            // Rows are either line badges or text items, and the labels of both are collected in
            // order.
            labels.addElement(item instanceof LineBadge ? ((LineBadge) item).label : ((TextItem) item).text);
        }
        return labels;
    }

    static void setRoutesToShow(int count) {
        Phone.show(2);
        // The loops move the selection on settings screen 2 to its second row, whichever row it
        // starts on.
        for (int at = Phone.screen().list.selectedIndex; at < 1; at++) Phone.press(Phone.DOWN);
        for (int at = Phone.screen().list.selectedIndex; at > 1; at--) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(5, Navigator.getCurrentScreen());
        // Steps from the current value to count, one DOWN or UP per step. The last assertion
        // checks the value through getMaxTransfers.
        for (int i = finder().getMaxTransfers(); i < count; i++) Phone.press(Phone.DOWN);
        for (int i = finder().getMaxTransfers(); i > count; i--) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2, Navigator.getCurrentScreen());
        assertEquals(count, finder().getMaxTransfers());
    }

    /** Origin and destination typed in the name pickers; ends on the variants list. */
    private static ScrollList variantsByNames(String from, String to) {
        Phone.detailMap();
        // '#' opens the origin picker, and FIRE there moves on to the destination picker.
        Phone.press('#');
        assertEquals(10, Navigator.getCurrentScreen());
        Phone.type(from);
        Phone.press(Phone.FIRE);
        assertEquals(11, Navigator.getCurrentScreen());
        Phone.type(to);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> finder().isReady());
        Phone.frames(3);
        // When only one route is found, the variants screen is skipped, so null is returned
        // instead of the list.
        return Navigator.getCurrentScreen() == 16 ? (ScrollList) Phone.get(Phone.screen(), "variantList") : null;
    }

    /** Start and end chosen on the map; waits until the route and its alternatives are found. */
    static MapScreen routeOnTheMap() {
        Phone.detailMap();
        routeMenuOn("вокз");
        Phone.press(Phone.FIRE); // start here
        routeMenuOn("лыб");
        // In the route menu, FIRE on the first item sets the start, and DOWN then FIRE sets the
        // end.
        Phone.press(Phone.DOWN, Phone.FIRE); // end here
        waitForRoute();
        return (MapScreen) Phone.screen();
    }

    /** Waits until the map shows its route and the search has ended. */
    static void waitForRoute() {
        // restoreMode and busy are both static on MapScreen, so the wait holds whichever map
        // instance is current.
        Phone.waitFor(() -> MapScreen.restoreMode == 4 && !((Boolean) Phone.get(MapScreen.class, "busy")).booleanValue());
    }

    @Test
    public void anotherCityDropsTheRoute() throws Exception {
        routeOnTheMap();
        // The finally block uninstalls city 1 and reselects map 0, so later tests start on the
        // built-in map.
        TileTest.install(1, CityDataTest.read("stubs/data/1.pmm"));
        try {
            Phone.show(48);
            // After the second row of screen 48 switches to city 1, the route must be dropped
            // (restoreMode 0) and its popup cleared.
            Phone.press(Phone.DOWN, Phone.FIRE);
            assertEquals(1, AppState.getCurrentMap());
            assertEquals(4, Navigator.getCurrentScreen());
            assertEquals(0, MapScreen.restoreMode);
            assertEquals(null, Phone.get(Phone.screen(), "popup"));
        } finally {
            AppState.setMapInstalled(1, false);
            AppState.selectMap(0);
        }
    }

    @Test
    public void routeOnTheMapIsDrawnAndOffersDetailsAndAlternatives() {
        MapScreen map = routeOnTheMap();
        assertEquals(3, Phone.getInt(MapScreen.class, "viewMode"));
        assertNotNull("the travel time box", Phone.get(map, "popup"));
        int[][][] legs = (int[][][]) Phone.get(map, "cellLines");
        int drawn = 0;
        // Counts the non-null entries of cellLines; more than three shows the route was drawn.
        for (int i = 0; i < legs.length; i++) if (legs[i] != null) drawn++;
        assertTrue(drawn > 3);

        MenuItem[] right = (MenuItem[]) Phone.get(Navigator.class, "rightCommands");
        Vector ids = new Vector();
        // Each command is keyed by its id plus its text, when it has one. So "65556(2)" is the
        // variants command, which shows two alternatives.
        for (int i = 0; i < right.length; i++) if (right[i] != null) ids.addElement(right[i].id + (right[i].text == null ? "" : right[i].text));
        assertTrue(ids.toString(), ids.contains("65555") && ids.contains("65556(2)") && ids.contains("65557"));

        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Варианты (2)
        assertEquals(16, Navigator.getCurrentScreen());
        // RIGHT_SOFT on the variants screen returns to the map before its menu is opened again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE); // Сбросить
        assertEquals(0, MapScreen.restoreMode);
    }

    @Test
    public void variantsByNamesShowTimeAndTransfersAndOpenOnTheMap() {
        setRoutesToShow(3);
        ScrollList variants = variantsByNames("вокз", "лыб");
        // The route with fewer transfers comes first even though it is a minute slower, the rule
        // RouteFinderTest checks.
        assertEquals("[17 минут 1 пересадка, 16 минут 2 пересадки]", labels(variants).toString());
        // Picking the second row sets the finder's extra index to 1 and shows that route on the
        // map in route mode.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, Navigator.getCurrentScreen());
        assertEquals(1, finder().getExtra());
        assertEquals(3, Phone.getInt(MapScreen.class, "viewMode"));
    }

    @Test
    public void helpFromTheVariantsReturnsToThem() {
        variantsByNames("крещ", "лыб");
        Phone.press('0');
        assertEquals(19, Navigator.getCurrentScreen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Navigator.getCurrentScreen());
        ScrollList variants = (ScrollList) Phone.get(Phone.screen(), "variantList");
        // Returning from help must rebuild the same variants list inside the screen.
        assertTrue(Phone.screen().list.items.contains(variants));
        assertEquals(2, variants.items.size());
        Item row = (Item) variants.items.elementAt(variants.selectedIndex);
        // The soft-key commands must be the selected row's own commands again.
        assertEquals(row.defaultCommands, Phone.get(Navigator.class, "rightCommands"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, Navigator.getCurrentScreen());
        assertEquals(1, finder().getExtra());
    }

    @Test
    public void routesToShowSettingLimitsTheNextSearch() {
        setRoutesToShow(1);
        // With one route allowed, the search skips the variants and opens the details screen at
        // once.
        assertEquals("one route opens its details at once", null, variantsByNames("вокз", "лыб"));
        assertEquals(17, Navigator.getCurrentScreen());
        setRoutesToShow(5);
        ScrollList variants = variantsByNames("шул", "печ");
        // The setting is an upper bound, so this pair may give any count from 2 to 5.
        assertTrue(labels(variants).toString(), variants.items.size() >= 2 && variants.items.size() <= 5);
        // The count goes back to 3 for tests that do not set it themselves.
        setRoutesToShow(3);
    }

    @Test
    public void stationsOfALineSetTheOrigin() {
        Phone.detailMap();
        // '#' opens the origin picker, and '*' there opens the list of lines.
        Phone.press('#', '*');
        assertEquals(12, Navigator.getCurrentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE); // the second line
        assertEquals(14, Navigator.getCurrentScreen());
        assertEquals("Дворец Украина", labels(Phone.screen().list).firstElement());
        Phone.press(Phone.FIRE);
        assertEquals(Phone.node("Дворец Украина").id, finder().getFromIndex());
        assertEquals(11, Navigator.getCurrentScreen());
    }

    @Test
    public void detailsWithoutARouteAtTheChosenIndexShowTheEndsOfTheSearch() {
        variantsByNames("вокз", "лыб");
        // An index one past the last route has no route to detail. The title must still show the
        // search's ends, and the stop list must be empty.
        finder().setExtra(finder().getRouteLists().length);
        Phone.show(17);
        Vector ends = labels((ScrollList) Phone.screen().title);
        assertEquals("[От Вокзальная, До Лыбедская]", ends.subList(0, 2).toString());
        assertEquals(0, Phone.screen().list.items.size());
    }

    @Test
    public void detailsCollapseRunsOfStopsExpandOnSelectAndOpenAStop() {
        variantsByNames("вокз", "лыб");
        Phone.show(17);
        ScrollList stops = Phone.screen().list;
        // Runs of intermediate stops collapse into one "[+] n станции..." row, and a change of
        // line shows as a Переход row.
        assertEquals("[Вокзальная, [+] 2 станции..., Крещатик, Переход, Майдан Незалежности, [+] 3 станции..., Лыбедская]",
                labels(stops).toString());
        // Selecting the first collapsed row expands it in place, so the list grows to 10 rows.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(10, Phone.screen().list.items.size());
        // The row below is now a stop. FIRE shows that stop centred on the map.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, Navigator.getCurrentScreen());
        MapNode stop = Phone.node("Театральная");
        MapScreen map = (MapScreen) Phone.screen();
        assertEquals(stop.x, Phone.getInt(map, "offsetX") + map.width / 2);

        // a single stop between two shown ones is not collapsed
        variantsByNames("вокз", "театр");
        Phone.show(17);
        assertEquals("[Вокзальная, Университет, Театральная]", labels(Phone.screen().list).toString());
    }
}
