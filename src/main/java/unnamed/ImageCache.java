package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * Static image cache keyed by hashed Integer ids; each entry records the frame it was stored on so
 * eviction can drop the oldest first.
 */
public final class ImageCache {
    public static int memoryBudget;
    private static Hashtable cache;
    private static boolean needsSizing;
    private static int[][] palette;
    private static boolean probed;
    private static boolean transparencyOk;

    static {
        needsSizing = true;
        probed = false;
        // Cache keys are hashes of the request parameters, so two different requests that hash
        // alike share one entry.
        ImageCache.cache = new Hashtable(500);
        // Starting budget until updateCacheLimit measures the heap, which it does only once more
        // than 8 entries exist.
        ImageCache.memoryBudget = 700000;
    }

    /**
     * Loads "/n.png" through the cache and falls back step by step when memory runs out. After two
     * failed retries it returns null.
     */
    public static Image loadImage(final int n) {
        Image loadPngImage;
        try {
            loadPngImage = loadPngImage(n);
        } catch (OutOfMemoryError error) {
            Image image = null;
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            try {
                image = loadPngImage(n);
            } catch (Error anError2) {
                CharUtil.releaseMemory();
                evictOldest();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex2) {
                }
                try {
                    image = loadPngImage(n);
                } catch (Exception ex3) {
                    image = null;
                } catch (Error anError3) {
                    image = null;
                }
            } catch (Exception ex4) {
                image = null;
            }
            loadPngImage = image;
        } catch (Exception ex5) {
            // Any non-memory failure is retried twice, 250 ms apart; a resource that still fails
            // to load gives null.
            boolean b;
            int retries = 0;
            do {
                b = false;
                loadPngImage = null;
                try {
                    Thread.sleep(250L);
                    loadPngImage = loadPngImage(n);
                    b = true;
                } catch (Exception ex6) {
                }
            } while (!b && ++retries < 2);
        }
        return loadPngImage;
    }

    /**
     * Builds a w by h image in colour n whose alpha is a softened bar: rows of alpha 70 inset 2
     * pixels on each side, blurred four times. Returns null on any exception.
     */
    private static Image buildBlurredImage(final int n, final int n2, final int n3) {
        try {
            byte[] v = new byte[n2 * n3];
            byte[] v2 = new byte[n2 * n3];
            final int n4 = n2 - 1;
            final int n5 = n3 - 1;
            final int n6 = n & 0xFFFFFF;
            final byte[] v3 = new byte[n2 - 4];
            for (int i = 0; i < v3.length; ++i) {
                v3[i] = 70;
            }
            final int n7 = n3 - 6;
            // For heights under 5 no bar rows are drawn, so the image stays fully transparent.
            final int n8 = (n3 < 5) ? 0 : n7;
            final int n9 = n3 - n8;
            int n10;
            // A shift of a value that is never negative cannot go below zero, so this fallback
            // does not apply.
            if ((n10 = n9 >> 1) < 0) {
                n10 = 3;
            }
            // Each pass restamps the bar and then averages the four neighbours of every inner
            // pixel. Border pixels are never written and keep alpha 0. For example, a pixel at 70
            // with neighbours 70, 70, 0 and 0 becomes 35.
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < n8; ++k) {
                    System.arraycopy(v3, 0, v, (n10 + k) * n2 + 2, v3.length);
                }
                for (int l = 1; l < n5; ++l) {
                    final int n11 = l * n2;
                    for (int n12 = 1; n12 < n4; ++n12) {
                        final int n13 = n11 + n12;
                        v2[n13] = (byte) (((v[n13 - n2] & 0xFF) + (v[n13 - 1] & 0xFF) + (v[n13 + 1] & 0xFF) + (v[n13 + n2] & 0xFF)) >> 2);
                    }
                }
                // Swap buffers so the next pass reads this pass's result.
                final byte[] array = v;
                v = v2;
                v2 = array;
            }
            final int[] array2 = new int[v.length];
            for (int n14 = 0; n14 < array2.length; ++n14) {
                // Alpha comes from the blur; the RGB bits of n are kept and its own alpha byte is
                // dropped.
                array2[n14] = ((v[n14] & 0xFF) << 24 | n6);
            }
            return Image.createRGBImage(array2, n2, n3, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a cached soft-shadow image of colour n sized n2 by n3. Returns null when the device
     * fails the blending probe or memory runs out.
     */
    public static Image getImageForSize(final int n, final int n2, final int n3) {
        if (!ImageCache.probed) {
            // Check once whether the device blends semi-transparent RGB data when drawing it.
            final Image image = Image.createImage(1, 1);
            final Graphics graphics = image.getGraphics();
            // Draw opaque white, then blend black at alpha 0xBF over it. Correct blending leaves
            // about 255 * 0x40 / 255 = 64 in the blue channel, so 53..73 is accepted.
            graphics.setColor(16777215);
            graphics.drawLine(0, 0, 0, 0);
            final int[] array = {-1090519040};
            graphics.drawRGB(array, 0, 1, 0, 0, 1, 1, true);
            image.getRGB(array, 0, 1, 0, 0, 1, 1);
            final int n4 = array[0] & 0xFF;
            ImageCache.transparencyOk = (n4 >= 53 && n4 <= 73);
            ImageCache.probed = true;
        }
        if (ImageCache.transparencyOk) {
            try {
                final Integer iconId = new Integer(CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(1315423911, 2), n2), n3), n));
                // A key can be present with a null value, so presence alone does not mean a hit. A
                // failed build is cached as null and is rebuilt on the next call.
                if (ImageCache.cache.containsKey(iconId)) {
                    final Object value = ImageCache.cache.get(iconId);
                    if (value != null && ((IconEntry) value).icon != null) {
                        return ((IconEntry) value).icon;
                    }
                }
                final Image blurredImage = buildBlurredImage(n, n2, n3);
                ImageCache.cache.put(iconId, new IconEntry(blurredImage, iconId, App.frameCount));
                return blurredImage;
            } catch (OutOfMemoryError error) {
                CharUtil.releaseMemory();
                evictOldest();
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
                return null;
            }
        }
        return null;
    }

    private static Image loadPngImage(final int n) throws java.io.IOException {
        // The leading hash of 33 keeps PNG keys apart from blurred (2) and tile (1) keys.
        final Integer iconId = new Integer(CharUtil.hash(CharUtil.hash(1315423911, 33), n));
        if (ImageCache.cache.containsKey(iconId)) {
            final Object value = ImageCache.cache.get(iconId);
            if (value != null) {
                return ((IconEntry) value).icon;
            }
        }
        // Sizes and trims the cache before decoding, so the new entry fits the current limit.
        updateCacheLimit();
        final Image image = Image.createImage(new StringBuffer().append("/").append(n).append(".png").toString());
        ImageCache.cache.put(iconId, new IconEntry(image, iconId, App.frameCount));
        return image;
    }

    public static Image requestImage(final int n, final boolean b, final int n2, final int n3, final int n4, final int[][] array, final int[][] array2, final boolean b2) {
        final Integer key = makeCacheKey(n, b, n2, b2, array, array2);
        if (ImageCache.cache.containsKey(key)) {
            final Object value;
            if ((value = ImageCache.cache.get(key)) != null) {
                return ((IconEntry) value).icon;
            }
        }
        // The request carries the precomputed key so the worker stores its result under the same
        // id this lookup uses.
        TileLoader.getInstance().enqueue(new ImageRequest(n, b, n2, n3, n4, array, array2, b2, key));
        final Integer key2 = makeCacheKey(n, b, n2, !b2, array, array2);
        if (ImageCache.cache.containsKey(key2)) {
            final Object value2;
            if ((value2 = ImageCache.cache.get(key2)) != null) {
                return ((IconEntry) value2).icon;
            }
        }
        return null;
    }

    /**
     * Renders a queued request, retrying twice after freeing memory. A null from renderTile is
     * treated as an out-of-memory condition to reach the same retry path.
     */
    public static Image decodeRequest(final ImageRequest imageRequest) {
        final int imageId = imageRequest.imageId;
        final boolean single = imageRequest.single;
        final int frame = imageRequest.frame;
        final int x = imageRequest.x;
        final int y = imageRequest.y;
        final int[][] overlays = imageRequest.overlays;
        final int[][] masks = imageRequest.masks;
        final boolean forward = imageRequest.forward;
        final Integer key = imageRequest.key;
        Image renderTile = null;
        try {
            renderTile = renderTile(imageId, single, frame, x, y, overlays, masks, forward, key);
            if (renderTile == null) {
                throw new OutOfMemoryError();
            }
        } catch (OutOfMemoryError error) {
            CharUtil.releaseMemory();
            evictOldest();
            System.gc();
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            try {
                renderTile = renderTile(imageId, single, frame, x, y, overlays, masks, forward, key);
                if (renderTile == null) {
                    throw new OutOfMemoryError();
                }
            } catch (OutOfMemoryError ex5) {
                CharUtil.releaseMemory();
                evictOldest();
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex2) {
                }
                try {
                    renderTile = renderTile(imageId, single, frame, x, y, overlays, masks, forward, key);
                } catch (Exception ex3) {
                    renderTile = null;
                } catch (Error anError3) {
                    renderTile = null;
                }
            } catch (Exception ex6) {
                renderTile = null;
            }
        } catch (Exception ex7) {
            renderTile = null;
        }
        return renderTile;
    }

    /**
     * Decodes one tile into an RGB image and caches it under n5. Returns null when the resource
     * cannot be loaded.
     */
    private static Image renderTile(final int n, final boolean b, final int n2, final int n3, final int n4, final int[][] array, final int[][] array2, final boolean b2, final Integer n5) {
        updateCacheLimit();
        int n6 = n2;
        final StringBuffer sb = new StringBuffer(8);
        byte[] a;
        if (b) {
            if (AppState.isInstalled(n)) {
                a = CharUtil.loadResource(sb.append("pak:").append(n).append("/1").toString(), n2);
            } else {
                a = CharUtil.loadResource(sb.append("/s").append(n).toString(), n2);
            }
        } else {
            // Non-single tiles are grouped 25 per resource: n2 = 57 gives group 2 and entry 7.
            final int n7 = n2 / 25;
            n6 = n6 - n7 * 25;
            if (AppState.isInstalled(n)) {
                a = CharUtil.loadResource(sb.append("pak:").append(n).append('/').append(n7 + 2).toString(), n6);
            } else {
                a = CharUtil.loadResource(sb.append('/').append(n).append('_').append(n7).toString(), n6);
            }
        }
        final byte[] array3 = a;
        if (array3 == null) {
            return null;
        }
        // The first two bytes hold width and height as signed bytes, so sizes above 127 would read
        // as negative.
        final byte b3 = array3[0];
        final byte b4 = array3[1];
        final int[] array4 = new int[b3 * b4];
        int n8 = 0;
        // Byte-indexed data has one palette index per pixel; otherwise each byte packs two 4-bit
        // indices, high nibble first.
        if (AppState.isByteIndexed(n)) {
            if (b2) {
                int i = 2;
                final int n9 = n3 + b3;
                final int n10 = n4 + b4;
                // Only reached when b2 is true, so b5 is 0 (highlighted column) and b6 is 1
                // (normal column). Pixels start in column 1 and switch to 0 inside a matching
                // rectangle.
                byte b5 = b2 ? (byte) 0 : 1;
                byte b6 = (byte) (1 - b5);
                for (int j = n4; j < n10; ++j) {
                    for (int k = n3; k < n9; ++k) {
                        final int n11 = array3[i++] & 0xFF;
                        byte b7 = b6;
                        if (array2 != null) {
                            if (AppState.highlightAnyColor()) {
                                for (int l = array2.length - 1; l >= 0; --l) {
                                    // Rectangles are {x1, y1, x2, y2} in tile coordinates,
                                    // inclusive, offset by n3 and n4. In this mode any non-zero
                                    // index is highlighted; in the other mode only index 1 is.
                                    if (n11 != 0 && k >= array2[l][0] && j >= array2[l][1] && k <= array2[l][2] && j <= array2[l][3]) {
                                        b7 = b5;
                                        break;
                                    }
                                }
                            } else {
                                for (int n12 = array2.length - 1; n12 >= 0; --n12) {
                                    if (n11 == 1 && k >= array2[n12][0] && j >= array2[n12][1] && k <= array2[n12][2] && j <= array2[n12][3]) {
                                        b7 = b5;
                                        break;
                                    }
                                }
                            }
                        }
                        if (array != null) {
                            for (int n13 = array.length - 1; n13 >= 0; --n13) {
                                // Entries 4 and 5 of an overlay are colour indices shifted by
                                // Strings.paletteOffset; a pixel matches if it has either index.
                                if ((n11 == array[n13][4] + Strings.paletteOffset || n11 == array[n13][5] + Strings.paletteOffset) && k >= array[n13][0] && j >= array[n13][1] && k <= array[n13][2] && j <= array[n13][3]) {
                                    b7 = b5;
                                    break;
                                }
                            }
                        }
                        array4[n8++] = ImageCache.palette[n11][b7];
                    }
                }
            } else {
                int n14 = 2;
                // Without b2 every pixel uses palette column 0 and the rectangles are ignored.
                for (int n15 = array4.length; n15 > 0; --n15) {
                    array4[n8++] = ImageCache.palette[array3[n14++] & 0xFF][0];
                }
            }
        } else {
            int n16 = 2;
            boolean b8 = true;
            if (b2) {
                final int n17 = n3 + b3;
                final int n18 = n4 + b4;
                byte b9 = b2 ? (byte) 0 : 1;
                byte b10 = (byte) (1 - b9);
                for (int n19 = n4; n19 < n18; ++n19) {
                    for (int n20 = n3; n20 < n17; ++n20) {
                        int n21;
                        if (b8) {
                            n21 = (array3[n16] >> 4 & 0xF);
                            b8 = false;
                        } else {
                            n21 = (array3[n16++] & 0xF);
                            b8 = true;
                        }
                        byte b11 = b10;
                        if (array2 != null) {
                            if (AppState.highlightAnyColor()) {
                                for (int n22 = array2.length - 1; n22 >= 0; --n22) {
                                    if (n21 != 0 && n20 >= array2[n22][0] && n19 >= array2[n22][1] && n20 <= array2[n22][2] && n19 <= array2[n22][3]) {
                                        b11 = b9;
                                        break;
                                    }
                                }
                            } else {
                                for (int n23 = array2.length - 1; n23 >= 0; --n23) {
                                    if (n21 == 1 && n20 >= array2[n23][0] && n19 >= array2[n23][1] && n20 <= array2[n23][2] && n19 <= array2[n23][3]) {
                                        b11 = b9;
                                        break;
                                    }
                                }
                            }
                        }
                        if (array != null) {
                            for (int n24 = array.length - 1; n24 >= 0; --n24) {
                                if ((n21 == array[n24][4] + Strings.paletteOffset || n21 == array[n24][5] + Strings.paletteOffset) && n20 >= array[n24][0] && n19 >= array[n24][1] && n20 <= array[n24][2] && n19 <= array[n24][3]) {
                                    b11 = b9;
                                    break;
                                }
                            }
                        }
                        array4[n8++] = ImageCache.palette[n21][b11];
                    }
                }
            } else {
                for (int n25 = array4.length; n25 > 0; --n25) {
                    int n26;
                    if (b8) {
                        n26 = (array3[n16] >> 4 & 0xF);
                        b8 = false;
                    } else {
                        n26 = (array3[n16++] & 0xF);
                        b8 = true;
                    }
                    array4[n8++] = ImageCache.palette[n26][0];
                }
            }
        }
        // Created opaque: tiles carry no alpha.
        final Image rgbImage = Image.createRGBImage(array4, b3, b4, false);
        ImageCache.cache.put(n5, new IconEntry(rgbImage, n5, App.frameCount));
        return rgbImage;
    }

    public static void reset() {
        ImageCache.needsSizing = true;
        updateCacheLimit();
    }

    /**
     * On the first call after reset with more than 8 entries, derives the entry limit from free
     * heap. The limit is at least screen pixels / 1280 and otherwise free memory less 300 KB,
     * capped at 1.2 MB, counted in 8 KB units up to 150.
     */
    private static void updateCacheLimit() {
        if (ImageCache.needsSizing && ImageCache.cache.size() > 8) {
            ImageCache.needsSizing = false;
            ImageCache.memoryBudget = PlatformUtil.getHeapSize(true);
            ImageCache.memoryBudget -= Navigator.usedMemory();
            final int min = Math.min(1228800, ImageCache.memoryBudget - 307200);
            Strings.cacheLimit = Math.max(Navigator.screenWidth * Navigator.screenHeight / 1280, Math.min(150, min / 8192));
        }
        // Evicts a quarter before an insert once the limit is reached, so the cache stays near the
        // limit.
        if (ImageCache.cache.size() >= Strings.cacheLimit) {
            evictOldest();
        }
    }

    // Removes the least recently used quarter of the cache.
    public static void evictOldest() {
        var pairs = ImageCache.cache;
        var count = pairs.size() / 4;
        // count is a quarter of size, so it can never exceed size.
        if (count > pairs.size()) {
            count = pairs.size();
        }
        // Each removal scans every entry for the smallest frame tag, so a full eviction costs
        // about size squared / 4 lookups. On equal tags, the last one scanned is removed.
        for (var i = 0; i < count; ++i) {
            var key = Integer.MAX_VALUE;
            Integer oldestId = null;
            var enumeration = pairs.keys();
            while (enumeration.hasMoreElements()) {
                var entry = (IconEntry) pairs.get(enumeration.nextElement());
                if (entry.tag <= key) {
                    key = entry.tag;
                    oldestId = entry.iconId;
                }
            }
            pairs.remove(oldestId);
        }
    }

    /**
     * Palette layout: an int N, then N/2 ints for column 0, then N/2 for column 1. A truncated
     * stream leaves the rest zero, and a read error is ignored silently.
     */
    public static void loadPalette(final byte[] array) {
        if (array != null) {
            DataInputStream dataInputStream = null;
            try {
                final DataInputStream dataInputStream2 = dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
                final int n = dataInputStream2.readInt() >> 1;
                ImageCache.palette = new int[n][2];
                for (int i = 0; i < n; ++i) {
                    ImageCache.palette[i][0] = dataInputStream2.readInt();
                }
                for (int j = 0; j < n; ++j) {
                    ImageCache.palette[j][1] = dataInputStream2.readInt();
                }
            } catch (Exception ex) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public static int getPaletteColor(final int n) {
        return ImageCache.palette[n][0];
    }

    private static Integer makeCacheKey(final int n, final boolean b, final int n2, final boolean b2, final int[][] array, final int[][] array2) {
        // Fixed constants for the booleans make true and false hash differently. Rectangle values
        // are mixed in row by row, so the same rectangles in another order give a different key.
        int b3 = CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(1315423911, 1), n), b ? 7 : 1001), n2), b2 ? 11 : 2222);
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                for (int j = 0; j < array[i].length; ++j) {
                    b3 = CharUtil.hash(b3, array[i][j]);
                }
            }
        }
        if (array2 != null) {
            for (int k = 0; k < array2.length; ++k) {
                for (int l = 0; l < array2[k].length; ++l) {
                    b3 = CharUtil.hash(b3, array2[k][l]);
                }
            }
        }
        return new Integer(b3);
    }

    /**
     * Tiles image 4 across width n2 at y = n. A final copy is right-anchored at n2 to cover the
     * remainder. Returns the image height, or -1 if the image failed to load.
     */
    public static int drawRepeatedStrip(final Graphics graphics, final int n, final int n2) {
        final Image loadImage = loadImage(4);
        if (loadImage != null) {
            final int width = loadImage.getWidth();
            final int n3 = n2 / width;
            for (int i = 0; i < n3; ++i) {
                graphics.drawImage(loadImage, 0 + width * i, n, 20);
            }
            if (n3 * width < n2) {
                graphics.drawImage(loadImage, n2, n, 24);
            }
            return loadImage.getHeight();
        }
        return -1;
    }

    public static void drawMessageBox(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Width is measured with three dots, so the box does not change size as the animated dots
        // vary from 0 to 3.
        final int a = FontUtil.stringWidth(new StringBuffer().append(s).append("...").toString());
        final int a2 = FontUtil.fontHeight();
        final int n5 = n + ((n3 - a >> 1) - 4);
        final int n6 = n2 + ((n4 - a2 >> 1) - 4);
        final int n7 = a + 8;
        final int n8 = a2 + 8;
        graphics.setClip(n5, n6, n7, n8);
        graphics.setColor(162818);
        graphics.fillRect(n5, n6, n7, n8);
        graphics.setColor(0);
        graphics.drawRect(n5, n6, n7 - 1, n8 - 1);
        final StringBuffer sb = new StringBuffer(4);
        // One more dot every 10 frames, cycling through 0..3 every 40 frames.
        for (int n9 = App.frameCount % 40 / 10, i = 0; i < n9; ++i) {
            sb.append(".");
        }
        FontUtil.drawString(graphics, new StringBuffer().append(s).append(sb.toString()).toString(), n5 + (n7 - a >> 1), n6 + (n8 - a2 >> 1), 16777215);
        // Restores the caller's clip, which was narrowed to the box.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
