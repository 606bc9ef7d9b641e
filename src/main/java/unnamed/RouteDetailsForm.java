/*
 * Shows the route that RouteFinder holds at index getExtra. A three-row header gives the start
 * station, the end station, and the travel time with the transfer count. Below it, a list shows
 * the stops from start to end with transfer rows between lines. In the collapsed view, runs of
 * middle stops on one line are folded into a placeholder row that expands the list when selected.
 * Choosing a stop or transfer row calls openStop, which centres the map on it. Static fields keep
 * the selection and the expanded state across a visit to the help screen, keyed by routeKey.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/******************************************************************************/
public final class RouteDetailsForm extends BaseScreen
{
    /**************************************************************************/
    private int fromStation, toStation;

    /**
     * True while every stop is listed, that is after an expansion.
     */
    private boolean showingStops;

    /**
     * pageIndex is the list selection to restore; lastPageIndex is the routeKey it was saved
     * under; returnToStart keeps the expanded state.
     */
    private static int pageIndex = 0, lastPageIndex;
    private static boolean returnToStart = false;

    /**************************************************************************/
    public RouteDetailsForm(int width, int height)
    {
        super(0, 0, width, height, 4);
        this.x = 0; this.y = 0; this.width = width; this.height = height;
        okCommand = 4;
    }

    /**************************************************************************/
    public final void init()
    {
        // The route shown is the one whose index the finder's getExtra returns.
        RouteFinder finder; int route = (finder = RouteFinder.getInstance()).getExtra();

        // A route is used only when the finder is ready and the index points at a non-null list.
        boolean hasRoute = finder.isReady() && route >= 0 && route < finder.getRouteLists().length
                && finder.getRouteLists()[route] != null;
        if (hasRoute)
        {
            Vector routeList = finder.getRouteLists()[route];

            // The route list runs backwards: its last element is the start station and element 0
            // is the destination.
            fromStation = ((Integer) routeList.elementAt(routeList    .size() - 1)).intValue();
            toStation   = ((Integer) routeList.elementAt(0)).intValue();
        }
        else { fromStation = finder.getFromIndex(); toStation = finder.getToIndex(); }

        // When no route is valid, fromStation and toStation come from the finder's indices; these
        // element lookups then need valid indices.
        MapNode fromNode = (MapNode) AppState.nodes.elementAt(  fromStation);
        MapNode toNode   = (MapNode) AppState.nodes.elementAt(toStation);

        ScrollList title = new ScrollList(0, 0, width, height, true);

        LineBadge fromItem = new LineBadge(CharUtil.localize("\u041e\u0442") + " " + fromNode.name, fromNode.id, fromNode.line, 0, 0xFFFF, 0xFFFF);
        fromItem.setSelectable(false);
        fromItem.layout();
        fromItem.setBold(true);
        fromItem.pack();

        LineBadge toItem = new LineBadge(CharUtil.localize("\u0414\u043e") + " " + toNode.name, toNode.id, toNode.line, 0, 0xFFFF, 0xFFFF);
        toItem.setSelectable(false);
        toItem.layout();
        toItem.setBold(true);
        toItem.pack();

        // Like the branch above, the arrays are read only for a route that is there; otherwise the
        // row shows 0.
        int travelTime = hasRoute ? finder.getRouteTimes()[route] : 0, transfers = hasRoute ? finder.getRouteCounts()[route] : 0;
        // For example, 25 minutes and 2 transfers give "25", the CharUtil form for category 0, "2"
        // and the form for category 1. Zero transfers swaps the number for a fixed word.
        TextItem routeItem = new TextItem(travelTime + " " + CharUtil.pluralForm(travelTime , 0) + " "
                + (transfers == 0 ? "\u0431\u0435\u0437 " : transfers + " ")
                + CharUtil.pluralForm(transfers, 1), 0xFFFF, 0xFFFF);
        routeItem.setSelectable(false);
        routeItem.layout();
        routeItem.setBold(true);
        routeItem.pack();

        title.addItem(fromItem );
        title.addItem(toItem   );
        title.addItem(routeItem);
        // The header is exactly three rows tall, one for each item.
        title.setHeight(rowHeight * 3);
        this.title = title;

        showTitle  = false;
        list = new ScrollList(0, 0, width, height, false);

        // Saved state is reused only for the same route. For example, version 3 with stations 10
        // and 20 gives 3·65536 + 10·256 + 20 = 199188.
        if (lastPageIndex != routeKey()) { pageIndex = 0; returnToStart = false; }
        showStops(returnToStart);
    }

    /**************************************************************************/
    private void showStops(boolean full)
    {
        showingStops = full;

        // Read before the items are cleared, so an expansion can keep the current selection.
        int selIndex = list.selectedIndex;
        list.items.removeAllElements();

        RouteFinder finder; int route = (finder = RouteFinder.getInstance()).getExtra();
        // Without a found route at that index the list stays empty.
        Vector routeList = finder.isReady() && route >= 0 && route < finder.getRouteLists().length ? finder.getRouteLists()[route] : null;

        int   count = 0; boolean prevShown = false; byte prevLine = -1;

        // Walks from the last element down, so stops appear from start to end. A missing route
        // starts at -1 and skips the loop.
        for (int i = routeList == null ? -1 : routeList.size() - 1; i >= 0; i--)
        {
            int repr = ((Integer) routeList.elementAt(i)).intValue();
            MapNode stop = (MapNode) AppState.nodes.elementAt(repr);

            // A transfer row goes before each stop whose line differs from the previous stop's
            // line, never before the first stop. It carries that stop's id for selectStop.
            if (i < routeList.size() - 1 && prevLine != stop.line)
            {
                LineItem lineItem = new LineItem("\u041f\u0435\u0440\u0435\u0445\u043e\u0434", new int[]
                { Strings.lineIconWidth * (stop.line - 1), 0, Strings.lineIconWidth, Strings.lineIconHeight });
                lineItem.stopIndex = stop.id;
                lineItem.setSelectable(true); list.addItem(lineItem);
            }

            // Hidden stops are counted. The placeholder is added only when the previous stop was
            // shown, so each hidden run gets one row. Its negative id marks it for selectStop.
            if (!full && !isStopShown(routeList, i, true))
            {
                count++;
                // placeholder for a run of hidden stops, selecting it shows all stops
                if (prevShown)
                {
                    LineBadge more = new LineBadge("...", -stop.id, stop.line, 1, 65548, 65538);
                    more.setSelectable(true); list.addItem(more);
                }
                prevShown = false;
            }
            else
            {
                // A hidden stop has the same line as both neighbours, so no transfer row can
                // follow a run. The last item is therefore its placeholder, which is relabelled
                // with the count, for example "[+] 3 …".
                if (count > 0)
                {
                    String capt = "[+] " + count + " " + CharUtil.pluralForm(count, 2) + "...";
                    ((LineBadge) list.items.lastElement()).label = capt;
                    count = 0;
                }

                LineBadge item = new LineBadge(stop.name, stop.id, stop.line, 1, 65545, 65538);
                item.setSelectable(true);
                // Only the two endpoints are bold.
                if (i == routeList.size() - 1 || i == 0) item.setBold(true);
                list.addItem(item); prevShown = true;
            }
            prevLine = stop.line;
        }

        // The collapsed view restores the saved pageIndex. An expansion keeps the index that was
        // selected before the rebuild, unless it was negative.
        if (!full || selIndex < 0) list.selectItem(pageIndex, true);
        else list.selectItem(selIndex, true);

        list.layoutItems(); list.setSelected(true);
    }

    /**************************************************************************/
    private static int lineAt(Vector routeList, int index)
    {
        int i = ((Integer) routeList.elementAt(index)).intValue();
        MapNode stop = (MapNode) AppState.nodes.elementAt(i); return stop.line;
    }

    /**************************************************************************/
    private int routeKey() { return (AppState.getVersion() << 16) | (fromStation << 8) | toStation; }

    /**************************************************************************/
    private boolean isStopShown(Vector routeList, int index, boolean complete)
    {
        // Endpoints and any stop next to a line change are always shown; the endpoint test comes
        // first, so index-1 and index+1 stay in range. With complete set, a stop between two stops
        // shown by that rule is also shown. In a 3-stop single-line route the middle stop is
        // shown; in a 7-stop one, index 1 is hidden because index 2 is not shown.
        if (index == routeList.size() - 1 || index == 0
                || lineAt(routeList, index - 1) != lineAt(routeList, index)
                || lineAt(routeList, index + 1) != lineAt(routeList, index))
            return true;

        // The inner calls pass false, so the recursion goes only one level deep.
        return (complete && isStopShown(routeList, index - 1, false) && isStopShown(routeList, index + 1, false));
    }

    /**************************************************************************/
    public final void handleCommand(int command)
    { switch (command)
    {
    // Leaving the route forgets the saved page state, so the next route starts at the top and
    // collapsed.
    case 65538: pageIndex = 0; returnToStart = false;
    	Navigator.showScreen(okCommand); break;
    case 65545: selectStop(); break;
    // 65548 is the placeholder's command and rebuilds the list with every stop.
    case 65548: showStops(true);
    }}

    /**************************************************************************/
    public final void update() { try
    {
        switch (Navigator.getKeyCode())
        {
        // Before the help screen, saves route key, selection and expanded state so init can
        // restore them.
        case Canvas.KEY_NUM0: lastPageIndex = routeKey(); pageIndex = list.selectedIndex;
                              returnToStart = showingStops; Navigator.showScreen(19); return;
        // Key 8 selects and then also falls through to list.update.
        case 8: selectStop();
        }

        list.update();
    }
    catch (Exception e) {}}

    /**************************************************************************/
    private void selectStop()
    {
        // Items are either transfer rows or stop badges. A badge whose count is negative expands
        // the list instead of opening the map.
        Object item = list.items.elementAt(list.selectedIndex); int stop;
        if (item instanceof LineItem) stop = ((LineItem) item).stopIndex; else
        {
            stop = ((LineBadge) item).count;
            if (stop < 0) { showStops(true); return; }
        }

        openStop(stop);
    }

    /**************************************************************************/
    public static void openStop(int stop)
    {
        // Expects the finder's current route to be a non-empty list, because it is indexed and
        // divided by without checks.
        RouteFinder finder; int route = (finder = RouteFinder.getInstance()).getExtra();
        Vector      routeList = finder.getRouteLists()[route];
        int x = 0, y = 0;

        // -1 centres the map on the whole route
        for (int i = 0; i < routeList.size(); i++)
        {
            int repr = ((Integer) routeList.elementAt(i)).intValue();
            MapNode node = (MapNode) AppState.nodes.elementAt(repr);
            // The loop stops at the element equal to stop and saves that node's coordinates for
            // the map.
            if (repr == stop) { AppState.savedX = node.x; AppState.savedY = node.y; break; }
            if (stop == -1)
            {
                x += node.x + node.left + node.right;
                y += node.y;
            }
        }

        if (stop == -1) { AppState.savedX = x / (routeList.size() * 3); AppState.savedY = y / routeList.size(); }

        // The map state is saved before screen 4, the map, is shown.
        MapScreen.saveState(true, true);
        Navigator.showScreen(4);
    }
}
