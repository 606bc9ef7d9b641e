/*
 * Builds tiny networks of MapNode and Link objects, swaps them into AppState, and lets the shared
 * RouteFinder search them. Each route found is reported as "minutes/transfers". Navigator.paused
 * is set during each test, and selectMap(0) runs before and after each one. This reloads the real
 * map after AppState's nodes and links have been replaced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RouteFinder's rules on small made-up networks. */
public class RouteFinderTest {
    /**
     * JUnit creates a new instance for every test, so node ids restart at 0 in each test.
     */
    private final Vector nodes = new Vector(), links = new Vector();

    @Before
    public void pause() {
        Phone.start();
        AppState.selectMap(0);
        Navigator.paused = true;
    }

    @After
    public void restore() {
        AppState.selectMap(0);
        Navigator.paused = false;
    }

    private int node(int line) {
        MapNode node = new MapNode();
        node.id = nodes.size();
        node.line = (byte) line;
        node.name = "n" + node.id;
        nodes.addElement(node);
        return node.id;
    }

    private void link(int from, int to, int seconds) {
        Link link = new Link();
        link.from = from;
        link.to = to;
        link.cost = seconds;
        links.addElement(link);
    }

    /** Searches from to in this network; returns "minutes/transfers" of each route found, in order. */
    private String search(int from, int to, int routes) {
        RouteFinder finder = RouteFinder.getInstance();
        // The swap and all the setters happen in one locked block, so no frame runs with half of
        // the request set.
        synchronized (Navigator.renderLock) {
            AppState.nodes = nodes;
            AppState.links = links;
            finder.setAllowTransfers(false);
            finder.setMaxRoutes(routes);
            finder.setFromIndex(from);
            finder.setToIndex(to);
        }
        Phone.waitFor(() -> finder.isReady());
        StringBuffer found = new StringBuffer();
        Vector paths = new Vector();
        for (int i = 0; i < finder.countRoutes(); i++) {
            assertTrue("no route twice", !paths.contains(finder.getRouteLists()[i]));
            paths.addElement(finder.getRouteLists()[i]);
            // Times come back in minutes, although link costs are in seconds: a 600-second route
            // reads as 10.
            found.append(i == 0 ? "" : " ").append(finder.getRouteTimes()[i]).append('/').append(finder.getRouteCounts()[i]);
        }
        return found.toString();
    }

    /** S and T on one line, joined directly and through one more station per alternative. */
    private String parallel(int direct, int[] alternatives) {
        // Each alternative costs 60 seconds to its middle station plus the remainder, so its total
        // is exactly alternatives[i] minutes.
        int s = node(1), t = node(1);
        link(s, t, direct * 60);
        for (int i = 0; i < alternatives.length; i++) {
            int middle = node(1);
            link(s, middle, 60);
            link(middle, t, alternatives[i] * 60 - 60);
        }
        return search(s, t, 5);
    }

    @Test
    public void fewestTransfersComeFirstEvenWhenSlower() {
        // Path s-p1-p2-t takes 390 + 120 + 390 = 900 s, or 15 minutes, with one change of line.
        // Path s-q1-q3-r3-r2-t takes 480 s, or 8 minutes, with two changes. The slower route with
        // fewer changes must come first.
        int s = node(1), p1 = node(1), p2 = node(2), t = node(2), q1 = node(1), q3 = node(3), r3 = node(3), r2 = node(2);
        link(s, p1, 390);
        link(p1, p2, 120);
        link(p2, t, 390);
        link(s, q1, 120);
        link(q1, q3, 60);
        link(q3, r3, 120);
        link(r3, r2, 60);
        link(r2, t, 120);
        assertEquals("15/1 8/2", search(s, t, 5));
    }

    @Test
    public void alternativesStayWithinFourteenMinutesAndUnderTwiceTheFastest() {
        // With a 10-minute direct route, 20 is dropped and 19 kept, so alternatives must be
        // strictly under twice the fastest. With 20 minutes, 35 is dropped and 34 kept, which is
        // exactly 14 minutes over.
        assertEquals("10/0 19/0", parallel(10, new int[] { 20, 19 }));
        nodes.removeAllElements();
        links.removeAllElements();
        assertEquals("20/0 34/0", parallel(20, new int[] { 35, 34 }));
    }

    @Test
    public void theRoutesToShowBoundTheList() {
        // maxRoutes 5 finds all three routes. Searching nodes 0 and 1 again with 1 keeps only the
        // fastest.
        assertEquals("10/0", parallel(10, new int[] { 12, 13 }).substring(0, 4));
        assertEquals(3, RouteFinder.getInstance().countRoutes());
        assertEquals("10/0", search(0, 1, 1));
    }

    @Test
    public void anUnreachableTargetGivesNoRoute() {
        // island has no links at all.
        int s = node(1), t = node(1), island = node(2);
        link(s, t, 120);
        assertEquals("", search(s, island, 3));
        // Even with no route, the search must end in the ready state instead of hanging.
        assertTrue(RouteFinder.getInstance().isReady());
    }
}
