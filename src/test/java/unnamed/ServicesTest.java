/*
 * Opens the mobile services page from the detail map and checks the links it sets in
 * Strings.target and how its text rows fit the screen. The links carry the typed query, encoded
 * for a URL, and the clid when it is set. They carry cell parameters only when all four cell
 * system properties are present. An @After hook clears those properties and the clid, so no test
 * sees another's values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mobile services page: the links it builds and its text rows. */
public class ServicesTest {
    /**
     * Property names for cell id, area code, country code and network code; all four must be set
     * for cell data to exist.
     */
    private static final String[] CELL = { "com.sonyericsson.net.cellid", "com.sonyericsson.net.lac", "com.sonyericsson.net.mcc", "com.sonyericsson.net.mnc" };

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void noCell() {
        // Clears the cell properties and sets clid back to -1, which adds no clid parameter to the
        // links.
        for (int i = 0; i < CELL.length; i++) System.clearProperty(CELL[i]);
        CharUtil.clid = -1;
    }

    /** The page from the map, with no query typed before. */
    static void page() {
        Phone.detailMap();
        // Clears the page's static query and selection, so it opens with an empty field on its
        // first row.
        Phone.set(MobileServicesScreen.class, "queryText", "");
        Phone.set(MobileServicesScreen.class, "selectedIndex", 0);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(35, Navigator.getCurrentScreen());
    }

    @Test
    public void searchLinkCarriesTheEncodedQueryAndClidAndLinksTheirOwnAddress() {
        assertNull("no cell properties on this host", CharUtil.getCellInfo());
        CharUtil.clid = 77;
        page();
        // The link shows the space as "+", the plus sign as %2B and the Cyrillic letters as UTF-8
        // percent escapes.
        Phone.type("Метро +");
        Phone.press(Phone.FIRE);
        assertEquals("http://md.ya.ru/search?app=ymetro&query=%D0%BC%D0%B5%D1%82%D1%80%D0%BE+%2B&clid=77", Strings.target);
        assertEquals("the page stays", 35, Navigator.getCurrentScreen());

        // Three rows down is a link row whose address also gets the clid.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("http://md.ya.ru/all.xml?app=ymetro&clid=77", Strings.target);
        // Opening help and going back must keep that row selected, so FIRE opens the same address
        // again.
        Phone.press('0', Phone.RIGHT_SOFT);
        assertEquals("help returns to the same row", 35, Navigator.getCurrentScreen());
        Phone.press(Phone.FIRE);
        assertEquals("http://md.ya.ru/all.xml?app=ymetro&clid=77", Strings.target);
    }

    @Test
    public void textRowsWrapWithinTheScreenWidth() {
        page();
        Vector items = Phone.screen().list.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).getClass() != TextItem.class) continue;
            Vector cells = (Vector) Phone.get(items.elementAt(i), "lines");
            for (int c = 0; cells != null && c < cells.size(); c++) {
                TextCell cell = (TextCell) cells.elementAt(c);
                // Each cell's right edge, its x plus its text width in its own style, must stay
                // left of the screen width.
                assertTrue(cell.text, cell.x + FontUtil.stringWidth(cell.text, cell.style) < Navigator.screenWidth);
            }
        }
    }

    @Test
    public void cellParametersOnlyWithAWholeCell() {
        System.setProperty(CELL[0], "1A2B");
        // A cell id with no area code gives no cell info at all.
        assertNull("no area code", CharUtil.getCellInfo());
        System.setProperty(CELL[1], "00FF");
        System.setProperty(CELL[2], "250");
        System.setProperty(CELL[3], "1");
        page();
        Phone.type("a");
        Phone.press(Phone.FIRE);
        // Ids read in hexadecimal go out in decimal: 1A2B becomes 6699 and 00FF becomes 255. The
        // country code 250 and operator 1 pass through unchanged, and no clid appears since it is
        // -1.
        assertEquals("http://md.ya.ru/search?app=ymetro&query=a&operatorid=1&cellid=6699&countrycode=250&lac=255", Strings.target);
    }
}
