/*
 * Checks how AppState reads the city list and a map header, using the jar's list.dat, a server
 * copy under stubs/data, and a record that cannot be read as a map. AppState is static and shared
 * with the other test classes in the same emulator run. That is why the list test restores the jar
 * list in a finally block, and the map test marks city 1 as not installed again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The city list and the map header as AppState reads them. */
public class CityDataTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Reads a whole file relative to the working directory through CharUtil.readAll. RouteTest
     * uses it too, for a stub map.
     */
    static byte[] read(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return CharUtil.readAll(in);
        }
    }

    private static void assertUnreadable(byte[] data) throws Exception {
        try {
            AppState.updateCityList(data);
            // fail() throws an Error, not an Exception, so it escapes the catch. A parse that
            // succeeds therefore fails the test.
            fail();
        } catch (Exception e) {
            assertEquals("1", e.getMessage());
        }
    }

    @Test
    public void cityListUpdateSaysWhetherItChangedAndRejectsWhatDoesNotParse() throws Exception {
        byte[] jar = CharUtil.loadData("/list.dat");
        byte[] server = read("stubs/data/list.dat");
        try {
            // Reapplying the jar list must report no change and leave two cities, of which only
            // the second can be downloaded.
            assertFalse(AppState.updateCityList(jar));
            assertEquals(2, AppState.cityCount);
            assertFalse(AppState.isDownloadable(0));
            assertTrue(AppState.isDownloadable(1));

            assertTrue(AppState.updateCityList(server));
            assertEquals(3, AppState.cityCount);
            assertEquals("Новосибирск", AppState.cityNames[2]);
            // loadCityList rereads the stored list, so a count of 3 shows that the server list was
            // saved by the update.
            AppState.loadCityList();
            assertEquals("the stored list is read at start", 3, AppState.cityCount);

            // An HTML page and the server list cut short by three bytes must both be rejected. The
            // count stays 3, so a failed update keeps the previous list.
            assertUnreadable("<html>".getBytes());
            byte[] cut = new byte[server.length - 3];
            System.arraycopy(server, 0, cut, 0, cut.length);
            assertUnreadable(cut);
            assertEquals(3, AppState.cityCount);
        } finally {
            AppState.updateCityList(jar);
        }
    }

    @Test
    public void mapHeaderGivesLinesStationsLinksAndLegShapes() {
        AppState.selectMap(0);
        assertEquals(3, AppState.getLines().size());
        assertEquals(100, AppState.tileSize);
        // Header invariants: each node id equals its index, bounding boxes are not inverted, and
        // transfers join stations of different lines.
        for (int i = 0; i < AppState.nodes.size(); i++) {
            MapNode node = (MapNode) AppState.nodes.elementAt(i);
            assertEquals(i, node.id);
            assertTrue(node.left <= node.right && node.top <= node.bottom);
            for (int k = 0; node.transfers != null && k < node.transfers.length; k++) {
                MapNode other = (MapNode) AppState.nodes.elementAt(node.transfers[k]);
                assertTrue(node.line != other.line);
            }
        }
        for (int i = 0; i < AppState.links.size(); i++) {
            Link link = (Link) AppState.links.elementAt(i);
            assertNotNull(AppState.nodes.elementAt(link.to));
            assertTrue(link.cost > 0);
        }
        RoadSegment bow = null, elbow = null;
        // Tries every ordered pair of nodes and keeps the last leg found of shape type 0 and of
        // type 1.
        for (int a = 0; a < AppState.nodes.size(); a++) {
            for (int b = 0; b < AppState.nodes.size(); b++) {
                RoadSegment segment = AppState.getSegment(a, b);
                if (segment != null && segment.type == 0) bow = segment;
                if (segment != null && segment.type == 1) elbow = segment;
            }
        }
        assertNotNull(bow);
        // getSegment must return the same object when asked from the other end.
        assertEquals("found from either end", bow, AppState.getSegment(bow.to, bow.from));
        assertTrue(elbow.points.size() / 4 <= AppState.getExtraSegmentCount());
    }

    @Test
    public void mapThatCannotBeReadLeavesTheCurrentMap() throws Exception {
        AppState.selectMap(0);
        int nodes = AppState.nodes.size();
        AppState.selectMap(1);
        // City 1 is not installed, so selecting it must leave map 0 current.
        assertEquals("not downloaded", 0, AppState.getCurrentMap());

        // A short record is stored as map 1's data, and the map is marked installed so that
        // selectMap tries to read it.
        CharUtil.saveRecord("1/0", new byte[] { 0, 0, 0, 4, 0, 0 });
        AppState.setMapInstalled(1, true);
        try {
            AppState.selectMap(1);
        } finally {
            // The finally block unmarks the map even if selectMap throws, so later tests see city
            // 1 as not downloaded.
            AppState.setMapInstalled(1, false);
        }
        assertEquals(0, AppState.getCurrentMap());
        // The node list is unchanged, so the failed read did not replace the loaded map.
        assertEquals(nodes, AppState.nodes.size());
    }
}
