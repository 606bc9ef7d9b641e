/*
 * Shows a tiled node map in four view modes. Modes 0 and 2 are an overview in which a cursor
 * rectangle is moved. Modes 1 and 3 are the full-size map, scrolled under a fixed crosshair so
 * nodes can be selected. Modes 2 and 3 also draw a computed route. Keys and touch callbacks only
 * change a target offset; update eases the drawn offset toward it each frame, and paint draws the
 * visible tiles from ImageCache with the selection, the start and end arrows and the crosshair.
 * The view mode, selection and route ends are static, and route display follows restoreMode:
 * startRouteMode asks the shared RouteFinder, update polls it, and rebuildTiles clips the route to
 * each tile.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every coordinate conversion below uses the inherited x, y, width and height of the screen
 * rectangle.
 */
public final class MapScreen extends BaseScreen {
    /**
     * Route state shared with other screens: 0 means no route request, 3 means startRouteMode has
     * asked RouteFinder for a route and update is polling it, and 4 means a route result is laid
     * out by rebuildTiles.
     */
    static int restoreMode;
    /**
     * View mode, 0 to 3 as encoded by saveState, that the next initLayout restores, only while
     * restorePending is set.
     */
    private static int savedMode;
    /**
     * Consumed by initLayout, so a saved mode is applied once.
     */
    private static boolean restorePending;
    private Image crosshair;
    /**
     * Map index from AppState.getCurrentMap, used for the size lookups, for tile images and for
     * the hasOverview and hasRouting checks.
     */
    private int city;
    private int tileSize;
    /**
     * Map widths indexed directly by viewMode: entries 0 and 2 come from mapSizes column 2 and
     * entries 1 and 3 from column 0, so mapSize[viewMode] is always the width of the map being
     * shown.
     */
    private int[] mapSize;
    /**
     * Map heights indexed by viewMode in the same way, from mapSizes columns 3 and 1.
     */
    private int[] viewLimit;
    /**
     * True in modes 0 and 2, where the cursor rectangle moves over the map; false in modes 1 and
     * 3, where the map scrolls under a fixed crosshair and nodes can be selected.
     */
    private boolean panMode;
    /**
     * Base key step: equal to stepMax in pan mode and 3 otherwise. stepMax, a fifth of the shorter
     * map side, caps the accelerated step.
     */
    private int stepStart;
    private int stepMax;
    /**
     * Tile counts, rounded up so that a partial tile at the right or bottom edge still gets a
     * slot; the tile index is row * tileCols + column.
     */
    private int tileCols;
    private int tileRows;
    /**
     * Hash of the first route from the quick search, used after the full search to pick the same
     * route again.
     */
    private static int savedSelection;
    /**
     * Map coordinate of the drawn top-left corner; update moves it toward targetX/targetY.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Input only changes the target; offsetX follows it in update, and resetView snaps both
     * together.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Cursor rectangle in screen coordinates relative to x/y. It is only drawn and moved in pan
     * mode, and its size is the screen size scaled from the full map to the overview.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    private int cursorW = 0;
    private int cursorH = 0;
    /**
     * Direction bits of the last accelerated key scroll, or -1 when the base step already equals
     * stepMax, so that acceleration never starts then.
     */
    private int lastDir;
    /**
     * Acceleration counter: the key step is multiplied by dragCount - 1, and update resets it to 2
     * on any frame without a direction key.
     */
    private int dragCount;
    /**
     * Current view mode, static so it outlasts the screen instance; modes 2 and 3 are the
     * route-drawing variants of 0 and 1.
     */
    private static int viewMode = 0;
    /**
     * How far the full-size view may scroll past each map edge: half the screen, recomputed in
     * each paint. Being static, they hold the previous value (zero at first) until the first
     * paint.
     */
    private static int maxScrollX = 0;
    private static int maxScrollY = 0;
    /**
     * Half the cursor size: the margin by which the overview may scroll past each map edge, so the
     * cursor centre can reach that edge.
     */
    private static int halfCursorW = 0;
    private static int halfCursorH = 0;
    /**
     * Route geometry per tile index. Each row is [left, top, right, bottom, line of the leg's
     * first node, line of its second node], clipped to the tile; the entry is null when no route
     * part crosses the tile. The array is passed to ImageCache.requestImage in paint.
     */
    private int[][][] cellLines;
    /**
     * Route node label boxes per tile in mode 3, each row [left, top, right, bottom]; the entry is
     * null for tiles without one and for every tile in the other modes.
     */
    private int[][][] cellMarks;
    /**
     * Badge for the selected node. Its count field is compared with node ids to tell whether the
     * badge already shows that node.
     */
    private LineBadge focus;
    /**
     * Touch points: pressX/pressY hold the point already applied to scrolling and dragX/dragY the
     * latest drag point; resetView sets all four to -1.
     */
    private int dragX;
    private int pressY;
    private int pressX;
    private int dragY;
    /**
     * Node under the crosshair or last tapped, or -1; static so the menu commands can read it.
     */
    private static int selectedId;
    /**
     * Route start and end node ids, -1 when unset, static so they survive leaving and re-entering
     * the map.
     */
    private static int startId = -1;
    private static int endId = -1;
    /**
     * RouteFinder.getMaxTransfers as recorded when a route request was set up; rebuildTiles
     * requests the route again when the finder reports a different value.
     */
    private static int mapRevision;
    /**
     * Screen point used for centre selection. Together with lastOffX/lastOffY it records what was
     * last hit-tested, so updateCenter only tests again after a change.
     */
    private int centerX;
    private int centerY;
    private int lastOffX;
    private int lastOffY;
    /**
     * Floating, draggable label with the route's travel time. Only rebuildTiles sets it, and only
     * in route modes; otherwise it is null.
     */
    private ScrollList popup;
    /**
     * True between onPress and onRelease; while it is set, update does not reselect by the centre.
     */
    private boolean touched;
    /**
     * While true, scrollBy marks each new target as already hit-tested, so settling there keeps
     * the current selection. resetView sets it, and so does a release after tapping a node; any
     * key or press clears it.
     */
    private boolean autoScroll;
    /**
     * True while the second, full route search runs; it disables the view menu item and blocks
     * command 65556.
     */
    private static boolean busy;
    /**
     * Keeps the start and end commands from running their logic again in the nested handleCommand
     * calls they make.
     */
    private boolean handlingKey;
    /**
     * Time of the last non-zero scroll; paint shows the crosshair for 800 ms after it.
     */
    private long lastMoveTime;
    /**
     * Offset from the popup's corner to the grab point, so a dragged popup keeps the same spot
     * under the finger.
     */
    private int dragOffX;
    private int dragOffY;
    /**
     * True while a press on the popup is moving it rather than the map.
     */
    private boolean dragging;
    /**
     * Whether the last press hit a node; onRelease reads it.
     */
    private boolean hitAny;

    public MapScreen() {
    }

    /**
     * The tile loader is set up for the screen size before initLayout, which needs width and
     * height to size the cursor. The cursor is then centred in posX by posY before resetView,
     * because resetView clamps the cursor and scrolls the overview when the cursor lies outside.
     */
    public MapScreen(int posX, int posY) {
        super(0, 0, posX, posY, 0);
        TileLoader.setup(Navigator.screenWidth, Navigator.screenHeight, AppState.tileSize);
        initLayout();
        cursorX = (posX - cursorW) / 2;
        cursorY = (posY - cursorH) / 2;
        resetView();
        // Crosshair image, drawn at the centre in full-size modes.
        crosshair = ImageCache.loadImage(17);
    }

    public final void init() {
        // Builds the per-tile route data and the menu for the current mode.
        rebuildTiles();
    }

    /**
     * Reads the current map's sizes and derives the cursor size. A pending saved mode is applied
     * first, so panMode and every size lookup use it.
     */
    private void initLayout() {
        if (restorePending) {
            restorePending = false;
            viewMode = savedMode;
        }
        busy = false;
        tileSize = AppState.tileSize;
        city = AppState.getCurrentMap();
        mapSize = new int[4];
        viewLimit = new int[4];
        // Each size goes to both indices of its pair of modes, so the arrays can be indexed by
        // viewMode.
        mapSize[0] = mapSize[2] = AppState.mapSizes[city][2];
        mapSize[1] = mapSize[3] = AppState.mapSizes[city][0];
        viewLimit[0] = viewLimit[2] = AppState.mapSizes[city][3];
        viewLimit[1] = viewLimit[3] = AppState.mapSizes[city][1];
        if (viewMode == 0 || viewMode == 2) {
            panMode = true;
        } else {
            panMode = false;
        }
        // The cursor stands for the screen on the overview. For example, width 240 with overview
        // width 500 and full width 2000 gives a 60-pixel cursor; the height uses the same ratio,
        // so the cursor keeps the screen's aspect.
        cursorW = width * mapSize[0] / mapSize[1];
        cursorH = height * mapSize[0] / mapSize[1];
        halfCursorW = cursorW / 2;
        halfCursorH = cursorH / 2;
        releaseImages();
    }

    /**
     * Frees memory before a map change or screen switch by evicting two cached images and calling
     * CharUtil.releaseMemory.
     */
    private static void releaseImages() {
        ImageCache.evictOldest();
        ImageCache.evictOldest();
        CharUtil.releaseMemory();
    }

    /**
     * Sets up the shared RouteFinder with the current ends, with transfers off and getMaxTransfers
     * routes, and opens screen 11 if a start is set, otherwise screen 10. It does nothing while
     * restoreMode is not 0.
     */
    public static void enterMap() {
        if (restoreMode == 0) {
            releaseImages();
            RouteFinder finder = RouteFinder.getInstance();
            if (finder != null) {
                finder.setAllowTransfers(false);
                mapRevision = finder.getMaxTransfers();
                finder.setMaxRoutes(mapRevision);
                finder.setFromIndex(startId);
                finder.setToIndex(endId);
            }
            if (startId >= 0) {
                Navigator.showScreen(11);
            } else {
                Navigator.showScreen(10);
            }
        }
    }

    /**
     * Makes nodeId the selection and builds a LineBadge for it, unless the current badge already
     * shows that node; -1 is ignored.
     */
    private void selectNode(int nodeId) {
        if (nodeId != -1) {
            selectedId = nodeId;
            if (focus != null && focus.count == nodeId) {
                return;
            }
            MapNode node = getNode(nodeId);
            focus = new LineBadge(node);
            focus.setY(y);
            focus.setParent(this);
            focus.setAutoSize(true);
            focus.setSelectable(false);
            focus.setVisible(true);
            focus.layout();
            LineBadge badge = focus;
            badge.multiColor = true;
            badge.colorIndexes = new int[] {
                    badge.colorIndex
            };
            // the badge lists the node's own line followed by the lines of its transfers
            int[] adjacentIds = badge.source.transfers;
            if (adjacentIds != null) {
                int[] ids = new int[adjacentIds.length + 1];
                ids[0] = badge.colorIndex;
                for (int i = 0; i < adjacentIds.length; i++) {
                    MapNode adjNode = (MapNode) AppState.nodes.elementAt(adjacentIds[i]);
                    ids[i + 1] = adjNode.line;
                }
                badge.colorIndexes = ids;
            }
        }
    }

    /**
     * Draws a start (iconIndex 0) or end (iconIndex 1) pointer beside a node. Both parts come from
     * sprite image 12: a 21-pixel arrow frame chosen by side, then a 9-pixel icon frame at x
     * offset 84 + 9 * iconIndex placed inside the arrow.
     */
    private void drawArrow(Graphics g, MapNode node, int iconIndex) {
        int nodeX = node.x;
        int nodeY = node.y;
        int side;
        // The first test that holds wins: a point left of the label box gives side 0 (arrow to the
        // left), right of it side 1, below the box top side 2 (arrow below), and otherwise side 3
        // (arrow above).
        if (nodeX < node.left) {
            side = 0;
        } else if (node.right < nodeX) {
            side = 1;
        } else if (nodeY > node.top) {
            side = 2;
        } else {
            side = 3;
        }
        int arrowPx;
        int ax;
        int ay;
        int arrowH;
        // arrowH and arrowPx are the x and y offsets of the icon inside the 21 by 21 frame; ax and
        // ay are the frame's map position.
        switch (side) {
            case 0:
                ax = nodeX - 4 - 21;
                ay = nodeY - 10;
                arrowH = 5;
                arrowPx = 6;
                break;
            case 1:
                ax = nodeX + 5;
                ay = nodeY - 10;
                arrowH = 7;
                arrowPx = 6;
                break;
            case 2:
                ax = nodeX - 10;
                ay = nodeY + 5;
                arrowH = 6;
                arrowPx = 7;
                break;
            default:
                ax = nodeX - 10;
                ay = nodeY - 4 - 21;
                arrowH = 6;
                arrowPx = 4;
                break;
        }
        ax -= offsetX;
        ay -= offsetY;
        Image arrowImg;
        if ((arrowImg = ImageCache.loadImage(12)) != null) {
            g.setClip(ax, ay, 21, 21);
            // The clip shows one frame; shifting the sheet left by side * 21 brings frame number
            // side under it.
            g.drawImage(arrowImg, ax - side * 21, ay, Graphics.TOP | Graphics.LEFT);
            ax += arrowH;
            ay += arrowPx;
            g.setClip(ax, ay, 9, 9);
            g.drawImage(arrowImg, ax - iconIndex * 9 - 84, ay, Graphics.TOP | Graphics.LEFT);
            // Restores the component clip for the drawing that follows.
            g.setClip(x, y, width, height);
        }
    }

    /**
     * Keeps the cursor centre inside the overview map. If the centre's map position, x + cursorX +
     * cursorW / 2 + offsetX, falls below 0 or beyond mapSize[0], the cursor moves so that the
     * centre sits exactly on that edge; the vertical check uses viewLimit[0]. Index 0 serves both
     * pan modes because entries 0 and 2 are equal. Returns whether the cursor moved.
     */
    private boolean clampView() {
        boolean corrected = false;
        int edge = x + cursorX + cursorW / 2 + offsetX;
        int snapX = -x - offsetX - cursorW / 2;
        if (edge < 0) {
            cursorX = snapX;
            corrected = true;
        }
        if (edge > mapSize[0]) {
            cursorX = snapX + mapSize[0];
            corrected = true;
        }
        edge = y + cursorY + cursorH / 2 + offsetY;
        int snapY = -y - offsetY - cursorH / 2;
        if (edge < 0) {
            cursorY = snapY;
            corrected = true;
        }
        if (edge > viewLimit[0]) {
            cursorY = snapY + viewLimit[0];
            corrected = true;
        }
        return corrected;
    }

    /**
     * Puts the view into its starting position for the current mode: clears the selection, sets
     * the step sizes, centres the map or the saved point, snaps without easing and counts the
     * tiles.
     */
    private void resetView() {
        selectedId = -1;
        // Example: a 500 by 400 map gives stepMax 80.
        stepStart = stepMax = Math.min(mapSize[viewMode], viewLimit[viewMode]) / 5;
        if (!panMode) {
            stepStart = 3;
            // A saved point, from storeScroll or a view toggle, is the map position to put in the
            // middle of the screen; resetting it to -1 consumes it.
            if (AppState.savedX >= 0) {
                offsetX = AppState.savedX - width / 2;
                offsetY = AppState.savedY - height / 2;
                AppState.savedY = -1;
                AppState.savedX = -1;
            } else {
                offsetX = (mapSize[viewMode] - width) / 2;
                offsetY = (viewLimit[viewMode] - height) / 2;
            }
        } else {
            offsetX = (mapSize[viewMode] - width) / 2;
            offsetY = (viewLimit[viewMode] - height) / 2;
        }
        // autoScroll is set first, so in full-size modes scrollBy records the limited target in
        // lastOffX/lastOffY.
        autoScroll = true;
        targetX = offsetX;
        targetY = offsetY;
        // A zero-length move in directions 4 and 8 applies only the range limits of scrollBy, and
        // in pan mode pushes the cursor back inside. The offset is then snapped to the limited
        // target, so the view starts without easing.
        scrollBy(12, 0, false);
        offsetX = targetX;
        offsetY = targetY;
        // Ceiling division: width 1000 with 256-pixel tiles gives 3 full columns plus one partial,
        // 4 in all.
        tileCols = mapSize[viewMode] / tileSize;
        tileRows = viewLimit[viewMode] / tileSize;
        if (mapSize[viewMode] % tileSize != 0) {
            tileCols++;
        }
        if (viewLimit[viewMode] % tileSize != 0) {
            tileRows++;
        }
        dragX = -1;
        pressY = -1;
        dragY = -1;
        pressX = -1;
        focus = null;
        touched = false;
    }

    public static void saveState(boolean mapMode, boolean routeMode) {
        // routeMode picks 2 or 3 over 0 or 1, and mapMode picks the odd, full-size value. Callers
        // pass the mode being switched to, so toggling from mode 0 saves 1.
        savedMode = routeMode ? (mapMode ? 3 : 2) : (mapMode ? 1 : 0);
        restorePending = true;
        RouteFinder finder = RouteFinder.getInstance();
        // Recording the finder's value keeps rebuildTiles from requesting the route again.
        mapRevision = finder.getMaxTransfers();
    }

    /**
     * Rebuilds what depends on the mode and route. In modes 0 and 1 it resets restoreMode to 0 and
     * leaves every tile without route data. In modes 2 and 3 it either requests the route again,
     * if getMaxTransfers changed since mapRevision was recorded, or lays out the current route. It
     * ends by refreshing the selection and the menu.
     */
    public final void rebuildTiles() {
        popup = null;
        if (viewMode != 2 && viewMode != 3) {
            if (viewMode == 0 || viewMode == 1) {
                restoreMode = 0;
                int tileCount = tileCols * tileRows;
                cellLines = new int[tileCount][][];
                cellMarks = new int[tileCount][][];
            }
        } else {
            RouteFinder finder = RouteFinder.getInstance();
            if (mapRevision != finder.getMaxTransfers()) {
                startRouteMode();
            } else {
                restoreMode = 4;
                startId = finder.getFromIndex();
                endId = finder.getToIndex();
                // The route index comes from getExtra; once the full search ends, update points it
                // back at the route found first.
                int ps = finder.getExtra();
                Vector routeNodes;
                if ((routeNodes = finder.getRouteLists()[ps]) != null) {
                    int travelTime = finder.getRouteTimes()[ps];
                    // Time label popup in the top right corner below the first row, sized to its
                    // text; onPress and onDrag let the user move it.
                    ScrollList badge = new ScrollList(true);
                    TextItem timeLabel = new TextItem(travelTime + " " + "мин.");
                    timeLabel.setParent(badge);
                    timeLabel.setSelectable(false);
                    badge.addItem(timeLabel);
                    badge.setX(x + width - timeLabel.getWidth());
                    badge.setY(y + rowHeight - 1);
                    badge.setWidth(timeLabel.getWidth());
                    badge.setHeight(timeLabel.getHeight());
                    badge.floating = true;
                    badge.setSelectable(true);
                    badge.draggable = true;
                    badge.setParent(this);
                    badge.scrollable = false;
                    badge.layoutItems();
                    popup = badge;

                    // Scans the legs for a type-1 segment; only when one exists are the extra rows
                    // from AppState.getExtraSegmentCount reserved for the parts such segments
                    // append.
                    boolean needsFerry = false;
                    for (int ki = 0; ki < routeNodes.size() - 1; ki++) {
                        RoadSegment seg;
                        if ((seg = AppState.getSegment(
                                ((Integer) routeNodes.elementAt(ki)).intValue(),
                                ((Integer) routeNodes.elementAt(ki + 1)).intValue())) != null && seg.type == 1) {
                            needsFerry = true;
                            break;
                        }
                    }
                    int extraSegs = needsFerry ? AppState.getExtraSegmentCount() : 0;
                    // one bounding box per route leg, followed by the parts of multi-part segments
                    int[][] sLines = new int[routeNodes.size() - 1 + extraSegs][6];
                    // Rows 0 to legs - 1 belong to the legs in order, and parts of type-1 segments
                    // are appended from index legs onward; unused rows stay all zero.
                    int slIdx = routeNodes.size() - 1;
                    for (int ki = 0; ki < routeNodes.size() - 1; ki++) {
                        int fromId = ((Integer) routeNodes.elementAt(ki)).intValue();
                        int toId = ((Integer) routeNodes.elementAt(ki + 1)).intValue();
                        MapNode fromNode = getNode(fromId);
                        MapNode toNode = getNode(toId);
                        // Leg box: the two node points padded by 4 pixels on each side. Example:
                        // nodes at (100, 50) and (60, 90) give [56, 46, 104, 94].
                        sLines[ki][0] = Math.min(fromNode.x, toNode.x) - 4;
                        sLines[ki][1] = Math.min(fromNode.y, toNode.y) - 4;
                        sLines[ki][2] = Math.max(fromNode.x, toNode.x) + 4;
                        sLines[ki][3] = Math.max(fromNode.y, toNode.y) + 4;
                        sLines[ki][4] = fromNode.line;
                        sLines[ki][5] = toNode.line;
                        RoadSegment seg;
                        if ((seg = AppState.getSegment(fromId, toId)) != null) {
                            // A type-0 segment moves one box edge, chosen by edgeIndex in the
                            // row's left, top, right, bottom order, by edgeOffset.
                            if (seg.type == 0) {
                                sLines[ki][seg.edgeIndex] += seg.edgeOffset;
                            } else {
                                // Any other type replaces the leg box with an empty box at the
                                // origin. It adds one row per group of four points, each read as
                                // left, top, right, bottom and given the leg's two line values.
                                sLines[ki][0] =
                                    sLines[ki][1] =
                                    sLines[ki][2] =
                                    sLines[ki][3] = 0;
                                int partCount = seg.points.size() / 4;
                                for (int pi = 0; pi < partCount; pi++) {
                                    sLines[slIdx][0] = ((Integer) seg.points.elementAt(pi << 2)).intValue();
                                    sLines[slIdx][1] = ((Integer) seg.points.elementAt((pi << 2) + 1)).intValue();
                                    sLines[slIdx][2] = ((Integer) seg.points.elementAt((pi << 2) + 2)).intValue();
                                    sLines[slIdx][3] = ((Integer) seg.points.elementAt((pi << 2) + 3)).intValue();
                                    sLines[slIdx][4] = sLines[ki][4];
                                    sLines[slIdx][5] = sLines[ki][5];
                                    slIdx++;
                                }
                            }
                        }
                    }
                    // Node coordinates are at full size. In mode 2 the boxes are scaled by
                    // mapSize[2] / mapSize[3], so 800 becomes 200 with sizes 500 and 2000;
                    // multiplying first keeps precision, and the line values are not scaled.
                    if (viewMode == 2) {
                        for (int li = 0; li < sLines.length; li++) {
                            sLines[li][0] = sLines[li][0] * mapSize[2] / mapSize[3];
                            sLines[li][1] = sLines[li][1] * mapSize[2] / mapSize[3];
                            sLines[li][2] = sLines[li][2] * mapSize[2] / mapSize[3];
                            sLines[li][3] = sLines[li][3] * mapSize[2] / mapSize[3];
                        }
                    }
                    int[][] markers = null;
                    // Only mode 3 marks each route node's label box.
                    if (viewMode == 3) {
                        markers = new int[routeNodes.size()][4];
                        for (int mi = 0; mi < routeNodes.size(); mi++) {
                            int nodeId = ((Integer) routeNodes.elementAt(mi)).intValue();
                            MapNode node = getNode(nodeId);
                            markers[mi][0] = node.left;
                            markers[mi][1] = node.top;
                            markers[mi][2] = node.right;
                            markers[mi][3] = node.bottom;
                        }
                    }
                    // clip the route lines and markers to every tile
                    int tileCount = tileCols * tileRows;
                    cellLines = new int[tileCount][0][0];
                    cellMarks = new int[tileCount][0][0];
                    for (int ty = 0; ty < tileRows; ty++) {
                        for (int tx = 0; tx < tileCols; tx++) {
                            int ti = ty * tileCols + tx;
                            int tl = tx * tileSize;
                            int tt = ty * tileSize;
                            // Tile rectangle [left, top, right, bottom], cut at the map edge for
                            // the last partial column or row.
                            int[] tileRect = {
                                    tl,
                                    tt,
                                    Math.min(mapSize[viewMode], tl + tileSize),
                                    Math.min(viewLimit[viewMode], tt + tileSize)
                            };
                            Vector tileLines = new Vector();
                            for (int li = 0; li < sLines.length; li++) {
                                // Each box that overlaps the tile is replaced by its
                                // CharUtil.intersection with the tile and flattened into the
                                // Vector six values at a time, with its line values kept.
                                if (CharUtil.intersects(tileRect, sLines[li])) {
                                    int[] clipped = CharUtil.intersection(tileRect, sLines[li]);
                                    tileLines.addElement(new Integer(clipped[0]));
                                    tileLines.addElement(new Integer(clipped[1]));
                                    tileLines.addElement(new Integer(clipped[2]));
                                    tileLines.addElement(new Integer(clipped[3]));
                                    tileLines.addElement(new Integer(sLines[li][4]));
                                    tileLines.addElement(new Integer(sLines[li][5]));
                                }
                            }
                            if (tileLines.isEmpty()) {
                                cellLines[ti] = null;
                            } else {
                                // Unpacks the flat Vector back into rows of six.
                                cellLines[ti] = new int[tileLines.size() / 6][6];
                                for (int i = 0; i < tileLines.size(); i += 6) {
                                    cellLines[ti][i / 6][0] = ((Integer) tileLines.elementAt(i)).intValue();
                                    cellLines[ti][i / 6][1] = ((Integer) tileLines.elementAt(i + 1)).intValue();
                                    cellLines[ti][i / 6][2] = ((Integer) tileLines.elementAt(i + 2)).intValue();
                                    cellLines[ti][i / 6][3] = ((Integer) tileLines.elementAt(i + 3)).intValue();
                                    cellLines[ti][i / 6][4] = ((Integer) tileLines.elementAt(i + 4)).intValue();
                                    cellLines[ti][i / 6][5] = ((Integer) tileLines.elementAt(i + 5)).intValue();
                                }
                            }
                            // The same Vector is emptied and reused for the markers.
                            tileLines.removeAllElements();
                            if (viewMode == 3) {
                                for (int mi = 0; mi < markers.length; mi++) {
                                    if (CharUtil.intersects(tileRect, markers[mi])) {
                                        int[] clipped = CharUtil.intersection(tileRect, markers[mi]);
                                        tileLines.addElement(new Integer(clipped[0]));
                                        tileLines.addElement(new Integer(clipped[1]));
                                        tileLines.addElement(new Integer(clipped[2]));
                                        tileLines.addElement(new Integer(clipped[3]));
                                    }
                                }
                                if (tileLines.isEmpty()) {
                                    cellMarks[ti] = null;
                                } else {
                                    cellMarks[ti] = new int[tileLines.size() / 4][4];
                                    for (int i = 0; i < tileLines.size(); i += 4) {
                                        cellMarks[ti][i / 4][0] = ((Integer) tileLines.elementAt(i)).intValue();
                                        cellMarks[ti][i / 4][1] = ((Integer) tileLines.elementAt(i + 1)).intValue();
                                        cellMarks[ti][i / 4][2] = ((Integer) tileLines.elementAt(i + 2)).intValue();
                                        cellMarks[ti][i / 4][3] = ((Integer) tileLines.elementAt(i + 3)).intValue();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        updateCenter();
        updateMenu();
    }

    public final void handleCommand(int command) {
        // The scroll position is stored first, so a screen opened by the command, or a later
        // resetView, starts from where the user was.
        storeScroll();
        switch (command) {
            case 65538:
                Navigator.showScreen(okCommand);
                break;
            case 65539:
                releaseImages();
                Navigator.showScreen(19);
                break;
            case 65540:
                toggleView();
                break;
            // Switches from a full-size mode to the overview when the map has one. The saved mode
            // becomes the matching pan mode, and the offset scaled to the overview and shifted by
            // the overview's centring becomes the cursor position. Example: width 240, sizes 500
            // and 2000, offsetX 800 give -130 + 200 = 70.
            case 65541:
                if (AppState.hasOverview(city)) {
                    if (viewMode == 1) {
                        saveState(false, false);
                    } else if (viewMode == 3) {
                        saveState(false, true);
                    }
                    int centerScreenX = (width - mapSize[0]) / 2;
                    int centerScreenY = (height - viewLimit[0]) / 2;
                    AppState.savedX = centerScreenX + offsetX * mapSize[0] / mapSize[1];
                    AppState.savedY = centerScreenY + offsetY * mapSize[0] / mapSize[1];
                    cursorX = AppState.savedX;
                    cursorY = AppState.savedY;
                    initLayout();
                    resetView();
                    rebuildTiles();
                }
                break;
            case 65549:
                releaseImages();
                Navigator.showScreen(2);
                break;
            case 65550:
                Navigator.showScreen(1);
                break;
            case 65551:
                Navigator.showScreen(3);
                break;
            // Set start (65552) and set end (65553) mirror each other. Choosing the node that is
            // already the other end moves it to this end and clears the other; in mode 3 this also
            // drops the shown route. When both ends are set and differ, startRouteMode requests a
            // route.
            case 65552:
                if (selectedId != -1 && !handlingKey) {
                    handlingKey = true;
                    if (endId != selectedId) {
                        // With no end yet, the node only becomes the start.
                        if (endId == -1) {
                            startId = selectedId;
                            handleCommand(65553);
                        } else if (startId != selectedId) {
                            startId = selectedId;
                            startRouteMode();
                        } else {
                            handleCommand(65552);
                        }
                    } else if (viewMode == 3) {
                        // The shown route no longer applies: clear everything, keep this node as
                        // the start and return to the non-route mode.
                        resetState();
                        startId = selectedId;
                        endId = -1;
                        viewMode = panMode ? 0 : 1;
                        rebuildTiles();
                    } else {
                        startId = selectedId;
                        endId = -1;
                    }
                    updateMenu();
                }
                break;
            case 65553:
                if (selectedId != -1 && !handlingKey) {
                    handlingKey = true;
                    if (startId != selectedId) {
                        if (startId == -1) {
                            endId = selectedId;
                            handleCommand(65552);
                        } else if (endId != selectedId) {
                            endId = selectedId;
                            startRouteMode();
                        } else {
                            handleCommand(65553);
                        }
                    } else if (viewMode == 3) {
                        resetState();
                        startId = -1;
                        endId = selectedId;
                        viewMode = panMode ? 0 : 1;
                        rebuildTiles();
                    } else {
                        startId = -1;
                        endId = selectedId;
                    }
                    updateMenu();
                }
                break;
            case 65554:
                enterMap();
                break;
            case 65555:
                Navigator.showScreen(17);
                break;
            // Blocked while the full route search is still running.
            case 65556:
                if (!busy) {
                    Navigator.showScreen(16);
                }
                break;
            case 65557:
                // Clears the route and both ends and returns to the non-route mode that matches
                // panMode.
                resetState();
                viewMode = panMode ? 0 : 1;
                rebuildTiles();
                break;
            case 65558:
                releaseImages();
                Navigator.showScreen(23);
                break;
            case 65565:
                releaseImages();
                Navigator.showScreen(35);
                break;
            case 65566:
                releaseImages();
                Navigator.showScreen(48);
                break;
            default:
                break;
        }
        // Cleared after every command, including ones the guard skipped, so the next command is
        // accepted.
        handlingKey = false;
    }

    /**
     * Forgets the start, end, saved position and route state and selects mode 1. It is static so
     * other screens can call it; callers in this class set viewMode again afterwards.
     */
    public static void resetState() {
        restoreMode = 0;
        endId = -1;
        startId = -1;
        viewMode = 1;
        AppState.savedX = -1;
        AppState.savedY = -1;
        releaseImages();
    }

    /**
     * Runs once per frame: handles a key, applies the touch drag, eases the offset toward the
     * target, updates the badge and popup, and advances the route request state.
     */
    public final void update() {
        boolean atMaxStep;
        int input;
        // With no input and no touch, the node under the centre is re-evaluated; updateCenter
        // itself waits until scrolling has settled.
        if ((input = Navigator.getKeyCode()) == 0 && !touched) {
            updateCenter();
        }
        int step = stepStart;
        if (input != 0) {
            autoScroll = false;
        }
        // Direction keys map to scrollBy bits 8, 2, 1 and 4. Passing step == stepMax as fromTouch
        // turns off acceleration when the base step is already the maximum.
        switch (input) {
            case 5:
                atMaxStep = step == stepMax;
                scrollBy(8, step, atMaxStep);
                break;
            case 6:
                atMaxStep = step == stepMax;
                scrollBy(2, step, atMaxStep);
                break;
            case 1:
                atMaxStep = step == stepMax;
                scrollBy(1, step, atMaxStep);
                break;
            case 2:
                atMaxStep = step == stepMax;
                scrollBy(4, step, atMaxStep);
                break;
            case 35:
                if (AppState.hasRouting(AppState.getCurrentMap())) {
                    handleCommand(65554);
                }
                return;
            case 42:
                handleCommand(65558);
                return;
            // In pan mode this key switches to the full view; in a full-size mode with a selection
            // on a routable map it opens the route dialog.
            case 8:
                if (panMode) {
                    toggleView();
                    return;
                } else if (selectedId != -1 && AppState.hasRouting(AppState.getCurrentMap())) {
                    Navigator.showDialog(Dialogs.route);
                    break;
                }
                break;
            case 0x30:
                dragCount = 2;
                storeScroll();
                releaseImages();
                Navigator.showScreen(19);
                return;
            // Any other key, or none, resets acceleration so that it restarts at the base step.
            default:
                dragCount = 2;
                break;
        }
        // touch drag: scroll by the distance moved since the last update
        if (pressX != dragX || pressY != dragY) {
            // In pan mode the cursor follows the finger; in full-size modes the map follows it, so
            // the target moves the opposite way. Example: a 30-pixel drag to the right moves the
            // cursor right by 30, or the full view's target left by 30.
            int distX = panMode ? dragX - pressX : pressX - dragX;
            int distY = panMode ? dragY - pressY : pressY - dragY;
            // A press outside the cursor first makes the cursor jump to centre on the press point,
            // kept within the component.
            if (panMode && pressX != -1 && pressY != -1
                    && !CharUtil.inRect(pressX, pressY, cursorX, cursorY,
                            cursorX + cursorW, cursorY + cursorH)) {
                cursorX = pressX - (cursorW >> 1);
                cursorY = pressY - (cursorH >> 1);
                if (cursorX < x) {
                    cursorX = x;
                }
                if (cursorX + cursorW > width) {
                    cursorX = width - cursorW;
                }
                if (cursorY < y) {
                    cursorY = y;
                }
                if (cursorY + cursorH > height) {
                    cursorY = height - cursorH;
                }
            }
            // The distance goes in as a positive amount with direction bits, and fromTouch skips
            // key acceleration.
            if (distX != 0) {
                int dir = distX < 0 ? 4 : 8;
                if (distX < 0) {
                    distX = -distX;
                }
                scrollBy(dir, distX, true);
            }
            if (distY != 0) {
                int dir = distY < 0 ? 1 : 2;
                if (distY < 0) {
                    distY = -distY;
                }
                scrollBy(dir, distY, true);
            }
            // Consumes the drag, so the next frame only applies movement after this point.
            pressX = dragX;
            pressY = dragY;
        }
        // Easing: the offset covers half the remaining gap each frame and snaps when within 1
        // pixel, so 0 to 100 goes 50, 75, 87, 93, 96, 98, 99, 100. In pan mode the cursor is
        // re-clamped as the map moves under it.
        if (targetX != offsetX) {
            int delta = targetX - offsetX;
            if (Math.abs(delta) <= 1) {
                offsetX = targetX;
            } else {
                offsetX += delta >> 1;
            }
            if (panMode) {
                clampView();
            }
        }
        if (targetY != offsetY) {
            int delta = targetY - offsetY;
            if (Math.abs(delta) <= 1) {
                offsetY = targetY;
            } else {
                offsetY += delta >> 1;
            }
            if (panMode) {
                clampView();
            }
        }
        if (popup != null) {
            popup.update();
        }
        if (focus != null) {
            focus.update();
        }
        RouteFinder finder;
        // Quick search done: remember its first route, switch to the route variant of the current
        // mode and lay the route out. A second search then starts with transfers allowed and
        // getMaxTransfers routes; busy stays true until that search ends.
        if (restoreMode == 3) {
            if ((finder = RouteFinder.getInstance()).isReady()) {
                savedSelection = finder.getFirstRouteHash();
                if (viewMode == 0) {
                    viewMode = 2;
                } else if (viewMode == 1) {
                    viewMode = 3;
                }
                rebuildTiles();
                restoreMode = 4;
                busy = true;
                updateMenu();
                finder.setAllowTransfers(true);
                mapRevision = finder.getMaxTransfers();
                finder.setMaxRoutes(mapRevision);
                finder.markDirty();
                finder.setFromIndex(startId);
                finder.setToIndex(endId);
            }
        } else if (restoreMode == 4 && busy) {
            // Full search done: if the remembered route is among the results, getExtra is pointed
            // back at it.
            if ((finder = RouteFinder.getInstance()).isReady()) {
                busy = false;
                int idx;
                if ((idx = finder.findRouteIndex(savedSelection)) >= 0) {
                    finder.setExtra(idx);
                }
                updateMenu();
            }
        } else {
            // In any other state no search is running.
            busy = false;
        }
    }

    /**
     * Bounds-checked lookup by index. It returns null for -1 or for any id outside AppState.nodes,
     * so callers can pass unset start or end ids.
     */
    private static MapNode getNode(int nodeId) {
        if (nodeId >= 0 && nodeId < AppState.nodes.size()) {
            return (MapNode) AppState.nodes.elementAt(nodeId);
        }
        return null;
    }

    /**
     * Hit-tests the screen middle for a node, but only when the centre or offset changed since the
     * last test and scrolling has reached its target, so nodes passed during easing are never
     * selected.
     */
    private void updateCenter() {
        int newCenterX = x + (width >> 1);
        int newCenterY = y + (height >> 1);
        if ((centerX != newCenterX || centerY != newCenterY || lastOffX != offsetX || lastOffY != offsetY)
                && offsetX == targetX && offsetY == targetY) {
            centerX = newCenterX;
            centerY = newCenterY;
            lastOffX = offsetX;
            lastOffY = offsetY;
            if ((selectedId = hitTest(centerX, centerY, false)) != -1) {
                selectNode(selectedId);
                updateMenu();
            } else {
                focus = null;
                selectedId = -1;
                updateMenu();
            }
        }
    }

    /**
     * Rebuilds both soft-key menus from the mode, map features, selection and route state, and
     * hands them to Navigator.
     */
    private void updateMenu() {
        MenuItem viewItem = new MenuItem(65541);
        // The view item is disabled while a route request is pending or the full search runs.
        if (restoreMode == 3 || restoreMode == 4 && busy) {
            viewItem.enabled = false;
        }
        // The view item is offered only in full-size modes on maps that have an overview.
        MenuItem[] leftItems = {
                AppState.hasOverview(city) && !panMode ? viewItem : null,
                new MenuItem(65549),
                new MenuItem(65550),
                new MenuItem(65565),
                new MenuItem(65551),
                new MenuItem(65539)
        };
        MenuItem[] rightItems;
        if (panMode) {
            rightItems = MenuItem.single(65540);
        } else if (AppState.hasRouting(city)) {
            // The start and end items are enabled only with a selection; end is highlighted when
            // only a start is set, and start otherwise.
            MenuItem selectStart = new MenuItem(65552, selectedId != -1);
            MenuItem selectEnd = new MenuItem(65553, selectedId != -1);
            boolean hasSelection = startId != -1 && endId == -1;
            if (selectStart.enabled) {
                selectStart.highlighted = !hasSelection;
            }
            if (selectEnd.enabled) {
                selectEnd.highlighted = hasSelection;
            }
            // The search item appears only with no route state, the route details item once a
            // route is shown, a route count when the finished full search has more than one route,
            // and the reset item when either end is set.
            rightItems = new MenuItem[] {
                    selectStart,
                    selectEnd,
                    restoreMode == 0 ? new MenuItem(65554) : null,
                    restoreMode == 4 ? new MenuItem(65555) : null,
                    restoreMode == 4 && RouteFinder.getInstance().getMaxTransfers() > 1 && !busy
                            && RouteFinder.getInstance().countRoutes() > 1
                            ? new MenuItem("(" + RouteFinder.getInstance().countRoutes() + ")") : null,
                    startId >= 0 || endId >= 0 ? new MenuItem(65557) : null,
                    new MenuItem(65558)
            };
        } else if (AppState.nodes.size() == 0) {
            // A full-size map without nodes gets no right menu.
            rightItems = null;
        } else {
            rightItems = new MenuItem[] {
                    new MenuItem(65558)
            };
        }
        Navigator.setCommands(leftItems, rightItems);
    }

    /**
     * Requests a quick route between startId and endId, with transfers allowed and a single route;
     * update polls the finder while restoreMode is 3.
     */
    private static void startRouteMode() {
        restoreMode = 3;
        RouteFinder finder = RouteFinder.getInstance();
        finder.setAllowTransfers(true);
        finder.setMaxRoutes(1);
        mapRevision = finder.getMaxTransfers();
        finder.setFromIndex(startId);
        finder.setToIndex(endId);
    }

    /**
     * Saves the position to return to: in pan mode the cursor's screen position, otherwise the map
     * point at the screen centre, which resetView later puts back in the middle.
     */
    private void storeScroll() {
        if (panMode) {
            AppState.savedX = cursorX;
            AppState.savedY = cursorY;
        } else {
            AppState.savedX = offsetX + width / 2;
            AppState.savedY = offsetY + height / 2;
        }
    }

    /**
     * Switches from the overview to the full map. It saves the matching full-size mode and
     * converts the cursor centre to full-map coordinates, which resetView then centres on.
     * Example: a cursor centre at overview point 125 with sizes 500 and 2000 gives 500.
     */
    private void toggleView() {
        if (AppState.hasOverview(city)) {
            if (viewMode == 0) {
                saveState(true, false);
            } else if (viewMode == 2) {
                saveState(true, true);
            }
            AppState.savedX = (offsetX + cursorX + cursorW / 2) * mapSize[1] / mapSize[0];
            AppState.savedY = (offsetY + cursorY + cursorH / 2) * mapSize[1] / mapSize[0];
            initLayout();
            resetView();
            rebuildTiles();
        }
    }

    /**
     * Draws only the tiles overlapping the view, then in full-size modes the focus outline, node
     * marker, arrows and crosshair, and finally the badge and popup. Any exception or error ends
     * the frame without drawing the rest.
     */
    public final void paint(Graphics g) {
        try {
            // The full view may scroll half a screen past each map edge, so a point on the edge
            // can reach the centre.
            maxScrollX = width >> 1;
            maxScrollY = this.height >> 1;
            // Integer division truncates toward zero, so a negative offset gives index 0 and
            // startOffX moves tile 0 right: offsetX -50 with 64-pixel tiles gives minTx 0 and
            // startOffX 50. The upper bound adds one for the partly visible tile and is capped at
            // the tile count.
            int minTx = offsetX / tileSize;
            int minTy = offsetY / tileSize;
            int maxTx = Math.min(tileCols, (offsetX + width) / tileSize + 1);
            int maxTy = Math.min(tileRows, (offsetY + this.height) / tileSize + 1);
            int startOffX = tileSize * minTx - offsetX;
            int startOffY = tileSize * minTy - offsetY;
            g.setClip(x, y, width, this.height);
            g.setColor(16777215);
            g.fillRect(x, y, width, this.height);
            boolean routeMode = viewMode == 3 || viewMode == 2;
            for (int ty = Math.max(minTy, 0); ty < maxTy; ty++) {
                for (int tx = Math.max(minTx, 0); tx < maxTx; tx++) {
                    int ti = ty * tileCols + tx;
                    int worldX = tx * tileSize;
                    int worldY = ty * tileSize;
                    int screenX = x + startOffX + (tx - minTx) * tileSize;
                    int screenY = y + startOffY + (ty - minTy) * tileSize;
                    if (ti < 0) {
                        g.setColor(16777215);
                        g.fillRect(screenX, screenY, tileSize, tileSize);
                    } else {
                        Image tileImg;
                        // A tile that is not ready comes back null and is drawn as a framed
                        // placeholder until a later frame.
                        if ((tileImg = ImageCache.requestImage(city, panMode, ti, worldX, worldY,
                                cellLines[ti], cellMarks[ti], routeMode)) == null) {
                            g.setColor(15264236);
                            g.fillRect(screenX, screenY, tileSize, tileSize);
                            g.setColor(16053238);
                            g.drawRect(screenX, screenY, tileSize - 1, tileSize - 1);
                        } else {
                            g.drawImage(tileImg, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            if (panMode) {
                g.setColor(167171);
                g.drawRect(x + cursorX, y + cursorY, cursorW, cursorH);
            }
            MapNode focusNode = null;
            // The focused node's label box gets an outline image in its line's palette colour, one
            // pixel larger on each side; if that image is missing, a line under the box is drawn
            // instead.
            if (!panMode && focus != null && (focusNode = getNode(focus.count)) != null) {
                int outW = focusNode.right - focusNode.left + 2;
                int outH = focusNode.bottom - focusNode.top + 2;
                Image outline;
                if ((outline = ImageCache.getImageForSize(ImageCache.getPaletteColor(focusNode.line + Strings.paletteOffset), outW, outH)) != null) {
                    g.drawImage(outline, focusNode.left - offsetX - 1, focusNode.top - offsetY - 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.drawLine(focusNode.left - offsetX, focusNode.bottom - offsetY,
                            focusNode.right - offsetX, focusNode.bottom - offsetY);
                }
                g.setColor(16711935);
                int markerX = focusNode.x - offsetX;
                int markerY = focusNode.y - offsetY;
                Image marker;
                // Node marker: an 11 by 11 cut of sprite image 12, centred on the node point.
                if ((marker = ImageCache.loadImage(12)) != null) {
                    markerX -= 5;
                    markerY -= 5;
                    g.setClip(markerX, markerY, 11, 11);
                    g.drawImage(marker, markerX - 84, markerY - 9, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x, y, width, this.height);
                }
            }
            if (!panMode) {
                MapNode startNode;
                if ((startNode = getNode(startId)) != null) {
                    drawArrow(g, startNode, 0);
                }
                MapNode endNode;
                if ((endNode = getNode(endId)) != null) {
                    drawArrow(g, endNode, 1);
                }
                // The crosshair shows when nothing is focused, and for 800 ms after the last
                // scroll even when something is.
                if (focusNode == null || System.currentTimeMillis() - lastMoveTime < 800L) {
                    g.drawImage(crosshair,
                            centerX - crosshair.getWidth() / 2,
                            centerY - crosshair.getHeight() / 2,
                            20);
                }
            }
            if (focus != null) {
                focus.paint(g);
                // The badge may change the clip, so the component clip is restored.
                g.setClip(x, y, width, this.height);
            }
            if (popup != null) {
                popup.paint(g);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Moves by amount in the directions given by dir (1 up, 2 down, 4 left, 8 right, combinable)
     * and keeps the target within range. In pan mode the cursor moves, and any part that would
     * leave the component scrolls the map instead; in full-size modes the target moves directly,
     * with key acceleration unless fromTouch is set.
     */
    private void scrollBy(int dir, int amount, boolean fromTouch) {
        if (amount > 0) {
            lastMoveTime = System.currentTimeMillis();
        }
        if (panMode) {
            if ((dir & 1) != 0) {
                cursorY -= amount;
            }
            if ((dir & 2) != 0) {
                cursorY += amount;
            }
            if ((dir & 4) != 0) {
                cursorX -= amount;
            }
            if ((dir & 8) != 0) {
                cursorX += amount;
            }
            // Overflow: a non-zero amount scrolls the map by the whole step, while a zero amount,
            // as from resetView, scrolls by exactly how far the cursor was outside.
            if (cursorY < y) {
                targetY -= amount == 0 ? y - cursorY : amount;
                cursorY = y;
            }
            if (cursorY + cursorH > height) {
                targetY += amount == 0 ? cursorY + cursorH - height : amount;
                cursorY = height - cursorH;
            }
            if (cursorX < x) {
                targetX -= amount == 0 ? x - cursorX : amount;
                cursorX = x;
            }
            if (cursorX + cursorW > width) {
                targetX += amount == 0 ? cursorX + cursorW - width : amount;
                cursorX = width - cursorW;
            }
            // The overview may scroll past each map edge by half the cursor, so the cursor centre
            // can reach the edge.
            if (targetY < -halfCursorH) {
                targetY = -halfCursorH;
            }
            if (targetY + height > viewLimit[viewMode] + halfCursorH) {
                targetY = viewLimit[viewMode] + halfCursorH - height;
            }
            if (targetX < -halfCursorW) {
                targetX = -halfCursorW;
            }
            if (targetX + width >= mapSize[viewMode] + halfCursorW) {
                targetX = mapSize[viewMode] + halfCursorW - width;
            }
            clampView();
        } else {
            if (!fromTouch) {
                // repeated key presses in the same direction accelerate up to the maximum step
                if (lastDir == dir && dragCount >= 2) {
                    dragCount++;
                } else {
                    dragCount = 2;
                }
                // Example with base step 3: successive presses in one direction give 3, 6, 9 and
                // so on, capped at stepMax.
                lastDir = amount != stepMax ? dir : -1;
                amount *= dragCount - 1;
                if (amount > stepMax) {
                    amount = stepMax;
                }
            }
            if ((dir & 1) != 0) {
                targetY -= amount;
            }
            if ((dir & 2) != 0) {
                targetY += amount;
            }
            if ((dir & 4) != 0) {
                targetX -= amount;
            }
            if ((dir & 8) != 0) {
                targetX += amount;
            }
            // Limits the target to the map plus maxScrollX/maxScrollY on each side.
            if (targetY < -maxScrollY) {
                targetY = -maxScrollY;
            }
            if (targetY + height > viewLimit[viewMode] + maxScrollY) {
                targetY = viewLimit[viewMode] + maxScrollY - height;
            }
            if (targetX < -maxScrollX) {
                targetX = -maxScrollX;
            }
            if (targetX + width >= mapSize[viewMode] + maxScrollX) {
                targetX = mapSize[viewMode] + maxScrollX - width;
            }
            // With autoScroll on, the new target counts as already hit-tested, so reaching it
            // keeps the current selection.
            if (autoScroll) {
                lastOffX = targetX;
                lastOffY = targetY;
            }
        }
    }

    /**
     * Returns the node at a screen point, or -1 in pan mode. currentOffset chooses the drawn
     * offset, used for taps, over the target offset, which is where scrolling will settle.
     */
    private int hitTest(int touchX, int touchY, boolean currentOffset) {
        if (panMode) {
            return -1;
        }
        if (currentOffset) {
            return findNodeAt(offsetX + touchX, offsetY + touchY);
        }
        return findNodeAt(targetX + touchX, targetY + touchY);
    }

    /**
     * Returns the id of the first node in AppState.nodes whose label box contains the map point,
     * or whose point is within 4 pixels on both axes; returns -1 if there is none or the list is
     * null.
     */
    private static int findNodeAt(int screenX, int screenY) {
        int tapThreshold = 4;
        if (AppState.nodes != null) {
            int nodeCount = AppState.nodes.size();
            Vector nodes = AppState.nodes;
            for (int i = 0; i < nodeCount; i++) {
                MapNode node = (MapNode) nodes.elementAt(i);
                if (screenX >= node.left && screenY >= node.top && screenX <= node.right && screenY <= node.bottom
                        || Math.abs(node.x - screenX) <= tapThreshold && Math.abs(node.y - screenY) <= tapThreshold) {
                    return node.id;
                }
            }
        }
        return -1;
    }

    /**
     * A press on the popup starts moving it. Elsewhere it starts a possible map drag and hit-tests
     * nodes as they are drawn now: tapping the selected node again opens the route dialog on
     * routable maps, and tapping another node selects it.
     */
    public final void onPress(int screenX, int screenY) {
        autoScroll = false;
        if (popup != null && popup.contains(screenX, screenY)) {
            dragging = true;
            dragOffX = screenX - popup.getX();
            dragOffY = screenY - popup.getY();
        } else {
            dragging = false;
            pressX = screenX;
            dragX = screenX;
            pressY = screenY;
            dragY = screenY;
            int hitNode = hitTest(screenX, screenY, true);
            if (hitNode != -1) {
                switch (restoreMode) {
                    case 0:
                    case 3:
                    case 4:
                        if (selectedId == hitNode) {
                            if (AppState.hasRouting(AppState.getCurrentMap())) {
                                Navigator.showDialog(Dialogs.route);
                            }
                        } else {
                            selectNode(hitNode);
                            updateMenu();
                        }
                        selectedId = hitNode;
                        break;
                    default:
                        break;
                }
            }
            // Remembered for onRelease, which keeps a tapped selection.
            hitAny = hitNode != -1;
            touched = true;
        }
    }

    /**
     * Ends a popup move or a touch. After a map touch the centre point is reset; if the press hit
     * a node, the target is marked as hit-tested and autoScroll is set, so updateCenter keeps the
     * tapped node rather than reselecting by the centre.
     */
    public final void onRelease(int screenX, int screenY) {
        if (dragging) {
            dragging = false;
        } else {
            centerX = x + (width >> 1);
            centerY = y + (height >> 1);
            if (hitAny) {
                lastOffX = targetX;
                lastOffY = targetY;
                autoScroll = true;
            }
        }
        // Clearing touched lets update resume centre hit tests.
        touched = false;
    }

    /**
     * Moves the popup keeping the grab offset, or records the drag point for update to apply in
     * the next frame.
     */
    public final void onDrag(int screenX, int screenY) {
        if (dragging) {
            if (popup != null) {
                popup.setX(screenX - dragOffX);
                popup.setY(screenY - dragOffY);
                popup.layoutItems();
            }
        } else {
            dragX = screenX;
            dragY = screenY;
        }
    }

    /**
     * Hit testing never returns a child item for this screen.
     */
    public final Item findItem(int screenX, int screenY) {
        return null;
    }
}
