/*
 * Covers tile decoding and the image cache. Maps are installed into the record store the way a
 * download stores them, and palette colours are read from the map header. Tiles are decoded
 * through ImageCache.decodeRequest with and without route overlays, and the colour at a station's
 * point is compared with the full and dimmed palette columns. The eviction test sets
 * App.frameCount before each decode to control the order in which evictOldest drops entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.yandex.metro.App;

/** Tile decoding in both pixel packings, with the route drawn in, the cache's eviction order and a missing image. */
public class TileTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Stores a downloaded map's blocks as MapDownloader does. */
    static void install(int city, byte[] pmm) throws Exception {
        // A .pmm file starts with a block count and one length per block, then the blocks back to
        // back; with 3 blocks the data starts at byte 4 + 12 = 16.
        int count = CharUtil.readInt(pmm, 0), offset = 4 + 4 * count;
        for (int b = 0; b < count; b++) {
            byte[] block = new byte[CharUtil.readInt(pmm, 4 + 4 * b)];
            System.arraycopy(pmm, offset, block, 0, block.length);
            offset += block.length;
            // Block b of a city is stored as record "city/b", which loadData reads back as
            // "pak:city/b".
            CharUtil.saveRecord(city + "/" + b, block);
        }
        AppState.setMapInstalled(city, true);
    }

    /** Palette column of index, from the map header. */
    static int palette(int city, int index, int column) throws Exception {
        // Map 0 comes from the bundled "/m0"; an installed city's header is its block 0 in the
        // record store.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(CharUtil.loadData(city == 0 ? "/m0" : "pak:" + city + "/0")));
        // The first int counts all palette entries, split into two columns of half each.
        int half = in.readInt() / 2;
        // Skips to the entry; with 64 entries, column 1 and index 5 skip 4 × (32 + 5) = 148 bytes.
        in.skipBytes(4 * (column * half + index));
        return in.readInt() & 0xFFFFFF;
    }

    /** The pixel of a station's point in its detail tile, decoded with the given route overlays. */
    static int stationPixel(int city, MapNode node, int[][] overlays, int[][] masks, boolean route) {
        // Finds the tile that holds the station, numbered row by row, and reads the station's
        // pixel from it.
        int size = AppState.tileSize, cols = AppState.mapSizes[city][0] / size;
        int tx = node.x / size, ty = node.y / size;
        // The cache key differs for each node and overlay/route combination; node 3 with route and
        // overlays gets 3 × 7 + 1 + 2 = 24.
        Image tile = ImageCache.decodeRequest(new ImageRequest(city, false, ty * cols + tx, tx * size, ty * size, overlays, masks, route, Integer.valueOf(node.id * 7 + (route ? 1 : 0) + (overlays == null ? 0 : 2))));
        int[] pixel = new int[1];
        tile.getRGB(pixel, 0, 1, node.x - tx * size, node.y - ty * size, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private static void checkRouteColours(int city, MapNode node) throws Exception {
        // Column 0 holds the full colour and column 1 the dimmed one; a check needs them to
        // differ.
        int colour = palette(city, node.line + Strings.paletteOffset, 0);
        int dimmed = palette(city, node.line + Strings.paletteOffset, 1);
        assertNotEquals(colour, dimmed);
        assertEquals(colour, stationPixel(city, node, null, null, false));
        assertEquals("off the route", dimmed, stationPixel(city, node, null, null, true));
        // A leg is a box and two line numbers; only a leg of the station's own line that covers
        // the pixel keeps full colour.
        int[][] leg = { { node.x - 4, node.y - 4, node.x + 4, node.y + 4, node.line, node.line } };
        assertEquals("on the route", colour, stationPixel(city, node, leg, null, true));
        // For any line number from 0 up, line % 3 + 1 is a different line.
        int[][] otherLine = { { node.x - 4, node.y - 4, node.x + 4, node.y + 4, node.line % 3 + 1, node.line % 3 + 1 } };
        assertEquals("another line's leg", dimmed, stationPixel(city, node, otherLine, null, true));
        // This box starts five pixels right of the station, so it misses the pixel.
        int[][] away = { { node.x + 5, node.y, node.x + 9, node.y + 4, node.line, node.line } };
        assertEquals("a leg that misses the pixel", dimmed, stationPixel(city, node, away, null, true));
    }

    @Test
    public void bytePerPixelAndTwoPixelsPerByteTilesDrawTheRouteInFullColourAndTheRestDimmed() throws Exception {
        AppState.selectMap(0);
        // Map 0 stores a byte per pixel; map 1, checked below, packs two pixels into a byte.
        assertTrue(AppState.isByteIndexed(0));
        checkRouteColours(0, Phone.node("Крещатик"));

        install(1, CityDataTest.read("stubs/data/1.pmm"));
        try {
            AppState.selectMap(1);
            assertEquals(1, AppState.getCurrentMap());
            assertFalse(AppState.isByteIndexed(1));
            // Every seventh node of map 1 is checked, which keeps the run short.
            for (int i = 0; i < AppState.nodes.size(); i += 7) checkRouteColours(1, (MapNode) AppState.nodes.elementAt(i));
        } finally {
            // Removes map 1 again even when a check fails.
            AppState.setMapInstalled(1, false);
            AppState.selectMap(0);
        }
    }

    @Test(timeout = 5000)
    public void anImageTheJarLacksLoadsAsNull() {
        assertNull(ImageCache.loadImage(99));
    }

    @Test
    public void evictionDropsTheQuarterLeastRecentlyStored() throws Exception {
        AppState.selectMap(0);
        // Reads the private cache table so its keys can be checked after eviction.
        Hashtable cache = (Hashtable) Phone.get(ImageCache.class, "cache");
        Navigator.paused = true;
        try {
            synchronized (Navigator.renderLock) {
                cache.clear();
                // Entries are stored at these frame numbers under keys -1 to -8, in that order.
                int[] frames = { 500, 40, 900, 10, 700, 300, 800, 600 };
                for (int i = 0; i < frames.length; i++) {
                    App.frameCount = frames[i];
                    ImageCache.decodeRequest(new ImageRequest(0, true, i, 0, 0, null, null, false, Integer.valueOf(-1 - i)));
                }
                // A quarter of 8 is 2: frames 10 and 40, keys -4 and -2, go first.
                ImageCache.evictOldest();
                assertEquals(6, cache.size());
                assertFalse(cache.containsKey(Integer.valueOf(-4)));
                assertFalse(cache.containsKey(Integer.valueOf(-2)));
                // A quarter of 6 rounds down to 1: frame 300, key -6, goes next, and key -1 at
                // frame 500 stays.
                ImageCache.evictOldest();
                assertEquals(5, cache.size());
                assertFalse("the next oldest", cache.containsKey(Integer.valueOf(-6)));
                assertTrue(cache.containsKey(Integer.valueOf(-1)));
            }
        } finally {
            Navigator.paused = false;
        }
    }
}
