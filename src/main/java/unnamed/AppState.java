package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The city list and the loaded city's map: its lines, stations (nodes), links and leg shapes.
 * City list: int version, int count, then per city UTF name, int flags, int detail width and
 * height, int overview width and height. Map header (block 0): the palette, then int version, int
 * tile size, lines (int id, UTF name), nodes (int line, UTF name, int x, y, left, top, right,
 * bottom, int count + transfer ids), links (int from, to, seconds) and segments (int from, to,
 * type; type 0: int edge index, offset; else int part count + 4 ints a part).
 */
public final class AppState {
    private static final int DOWNLOADABLE = 1, OVERVIEW = 2, ROUTING = 4, BYTE_INDEXED = 8, ANY_COLOUR = 16;

    public static int cityCount;
    public static String[] cityNames = new String[0];
    /** Per city: detail width, detail height, overview width, overview height. */
    public static int[][] mapSizes = new int[0][];
    private static int[] cityFlags = new int[0];
    private static boolean[] installed = new boolean[0];
    private static byte[] cityList;

    private static int currentMap = -1;
    private static int version;
    public static int tileSize;
    private static Vector lines = new Vector();
    public static Vector nodes = new Vector();
    public static Vector links = new Vector();
    private static Vector segments = new Vector();
    private static int extraSegments;
    /** Per station-name word: its digit keys (TextInputField.encodeKeys). */
    public static byte[][] wordCodes = new byte[0][];
    private static String[] words = new String[0];

    /** A map point the map screen centres on next, -1 for none. */
    public static int savedX = -1, savedY = -1;
    /** The line chosen in the line choice. */
    public static int selectedLine;

    /**************************************************************************/
    /** Reads the stored city list, or the jar's until one was downloaded. */
    public static void loadCityList() {
        try {
            byte[] data = CharUtil.loadData("pak:cities");
            useCities(data, parseCities(data));
        } catch (Exception e) {
            try {
                byte[] data = CharUtil.loadData("/list.dat");
                useCities(data, parseCities(data));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes a downloaded city list: stores and uses it, and says whether it differs from the one in
     * use. Data that does not parse throws Exception("1").
     */
    public static boolean updateCityList(byte[] data) throws Exception {
        Object[] cities;
        try {
            cities = parseCities(data);
        } catch (Exception e) {
            throw new Exception("1");
        }
        boolean changed = cityList == null || cityList.length != data.length;
        for (int i = 0; !changed && i < data.length; i++) changed = data[i] != cityList[i];
        CharUtil.saveRecord("cities", data);
        useCities(data, cities);
        return changed;
    }

    private static Object[] parseCities(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readInt();
        int count = in.readInt();
        String[] names = new String[count];
        int[] flags = new int[count];
        int[][] sizes = new int[count][4];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            flags[i] = in.readInt();
            for (int k = 0; k < 4; k++) sizes[i][k] = in.readInt();
        }
        if (in.available() != 0) throw new Exception();
        return new Object[] { names, flags, sizes };
    }

    /** Makes a parsed list the one in use; installed maps keep their numbers. */
    private static void useCities(byte[] data, Object[] parsed) {
        cityNames = (String[]) parsed[0];
        cityFlags = (int[]) parsed[1];
        mapSizes = (int[][]) parsed[2];
        boolean[] kept = new boolean[cityNames.length];
        System.arraycopy(installed, 0, kept, 0, Math.min(installed.length, kept.length));
        installed = kept;
        cityList = data;
        cityCount = cityNames.length;
    }

    private static boolean hasFlag(int city, int flag) {
        return city >= 0 && city < cityCount && (cityFlags[city] & flag) != 0;
    }

    public static boolean isDownloadable(int city) { return hasFlag(city, DOWNLOADABLE); }
    public static boolean hasOverview(int city) { return hasFlag(city, OVERVIEW); }
    public static boolean hasRouting(int city) { return hasFlag(city, ROUTING); }
    public static boolean isByteIndexed(int city) { return hasFlag(city, BYTE_INDEXED); }
    public static boolean highlightAnyColor() { return hasFlag(currentMap, ANY_COLOUR); }

    /** Downloaded into the record store, the opposite of built into the jar. */
    public static boolean isInstalled(int city) {
        return city >= 0 && city < installed.length && installed[city];
    }

    public static void setMapInstalled(int city, boolean value) {
        if (city < installed.length) installed[city] = value;
        CharUtil.setDirty(true);
    }

    /**************************************************************************/
    public static int getCurrentMap() { return currentMap; }
    public static int getVersion() { return version; }
    public static Vector getLines() { return lines; }

    public static boolean isLoaded(int map) {
        return map >= 0 && map == currentMap && nodes.size() > 0;
    }

    /** Loads the city's map and makes it current; when that fails the current map stays. */
    public static void selectMap(int city) {
        if (city < 0 || city >= cityCount) return;
        try {
            byte[] header = CharUtil.loadData(isInstalled(city) ? "pak:" + city + "/0" : "/m" + city);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
            in.skipBytes(4 * in.readInt());
            int newVersion = in.readInt(), newTileSize = in.readInt();
            Vector newLines = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                LineInfo line = new LineInfo();
                line.id = in.readInt();
                line.name = in.readUTF();
                newLines.addElement(line);
            }
            Vector newNodes = new Vector();
            for (int i = 0, n = in.readInt(); i < n; i++) {
                MapNode node = new MapNode();
                node.id = i;
                node.line = (byte) in.readInt();
                node.name = in.readUTF();
                node.x = in.readInt();
                node.y = in.readInt();
                node.left = in.readInt();
                node.top = in.readInt();
                node.right = in.readInt();
                node.bottom = in.readInt();
                int count = in.readInt();
                if (count > 0) {
                    node.transfers = new int[count];
                    for (int k = 0; k < count; k++) node.transfers[k] = in.readInt();
                }
                newNodes.addElement(node);
            }
            Vector newLinks = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                Link link = new Link();
                link.from = in.readInt();
                link.to = in.readInt();
                link.cost = in.readInt();
                newLinks.addElement(link);
            }
            Vector newSegments = new Vector();
            int newExtra = 0;
            for (int i = in.readInt(); i > 0; i--) {
                RoadSegment segment = new RoadSegment();
                segment.from = in.readInt();
                segment.to = in.readInt();
                segment.type = in.readInt();
                if (segment.type == 0) {
                    segment.edgeIndex = in.readInt();
                    segment.edgeOffset = in.readInt();
                } else {
                    segment.points = new Vector();
                    for (int k = in.readInt() * 4; k > 0; k--) segment.points.addElement(new Integer(in.readInt()));
                    newExtra += segment.points.size() / 4;
                }
                newSegments.addElement(segment);
            }
            // a route and a place on another city's map mean nothing here
            if (city != currentMap) MapScreen.resetState();
            ImageCache.loadPalette(header);
            version = newVersion;
            tileSize = newTileSize;
            lines = newLines;
            nodes = newNodes;
            links = newLinks;
            segments = newSegments;
            extraSegments = newExtra;
            currentMap = city;
            buildWords();
        } catch (Exception e) {
        }
    }

    /** The shape of the leg between two nodes, in either direction, or null. */
    public static RoadSegment getSegment(int from, int to) {
        for (int i = 0; i < segments.size(); i++) {
            RoadSegment segment = (RoadSegment) segments.elementAt(i);
            if (segment.from == from && segment.to == to || segment.from == to && segment.to == from) return segment;
        }
        return null;
    }

    /** Parts of all multi-part legs: the most rows a route's legs can add. */
    public static int getExtraSegmentCount() {
        return extraSegments;
    }

    /**************************************************************************/
    private static void buildWords() {
        Vector list = new Vector();
        for (int i = 0; i < nodes.size(); i++) {
            String name = ((MapNode) nodes.elementAt(i)).name;
            for (int start = 0; start < name.length();) {
                int end = name.indexOf(' ', start);
                if (end < 0) end = name.length();
                String word = name.substring(start, end);
                if (word.length() > 0 && !list.contains(word)) list.addElement(word);
                start = end + 1;
            }
        }
        words = new String[list.size()];
        wordCodes = new byte[words.length][];
        for (int i = 0; i < words.length; i++) {
            words[i] = (String) list.elementAt(i);
            wordCodes[i] = TextInputField.encodeKeys(words[i], false);
        }
    }

    public static String wordAt(int index) {
        return words[index];
    }

    /**************************************************************************/
    /** The input mode: Strings.inputMode after a tap on a text field, 0 for keys. */
    public static int getMode() {
        return Navigator.inputMode;
    }

    public static boolean isTouchMode(int mode) {
        return mode == Strings.inputMode && Navigator.pointerEnabled;
    }
}
