/*
 * Keeps one static Hashtable of images keyed by Integer hashes: PNG resources by id, blurred
 * shadow images by colour and size, and map tiles decoded from palette-indexed resource data. Each
 * value is an IconEntry stamped with App.frameCount when stored, and evictOldest drops the lowest
 * stamps to make room. updateCacheLimit sizes the limit once from free heap and trims the cache
 * before new loads. Tiles are asked for through requestImage, which queues an ImageRequest with
 * TileLoader, and are built by decodeRequest and renderTile; loadPalette must have run before any
 * tile is decoded. loadImage and decodeRequest catch OutOfMemoryError, free memory and retry;
 * getImageForSize frees memory and returns null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class ImageCache {
    /**
     * Free-heap estimate in bytes, 700000 until updateCacheLimit recomputes it as the heap size
     * minus Navigator.usedMemory().
     */
    public static int memoryBudget;
    /**
     * Maps Integer hash keys to IconEntry values; all three kinds of image share it, so the size
     * limit and eviction count them together.
     */
    private static Hashtable cache;
    /**
     * True until updateCacheLimit has sized the limit; reset sets it again so the next sizing
     * recomputes.
     */
    private static boolean needsSizing;
    /**
     * Indexed [colour index][column]; column 0 colours every pixel outside route mode, column 1
     * the unmatched pixels in route mode. Filled by loadPalette.
     */
    private static int[][] palette;
    /**
     * Set after the one-time blending check in getImageForSize; transparencyOk holds its result
     * for all later calls.
     */
    private static boolean probed;
    private static boolean transparencyOk;

    static {
        needsSizing = true;
        probed = false;
        // Initial capacity only; the entry limit actually kept is Strings.cacheLimit.
        ImageCache.cache = new Hashtable(500);
        ImageCache.memoryBudget = 700000;
    }

    /**
     * Loads "/id.png" through the cache and falls back step by step when memory runs out. After two
     * failed retries it returns null.
     */
    public static Image loadImage(final int id) {
        Image image;
        try {
            // A cache hit returns here without touching the resource.
            image = loadPngImage(id);
        } catch (OutOfMemoryError error) {
            image = null;
            // First recovery only collects garbage and waits 200 ms; no cache entries are dropped
            // before the second attempt.
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            try {
                image = loadPngImage(id);
            } catch (Error retryError) {
                // Second recovery frees more: CharUtil memory, then the oldest quarter of the
                // cache, before the third and last attempt.
                CharUtil.releaseMemory();
                evictOldest();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
                // Any failure of this attempt ends in null.
                try {
                    image = loadPngImage(id);
                } catch (Exception ex) {
                    image = null;
                } catch (Error lastError) {
                    image = null;
                }
            } catch (Exception ex) {
                image = null;
            }
        } catch (Exception ex) {
            // Any non-memory failure is retried twice, 250 ms apart; a resource that still fails
            // to load gives null.
            boolean loaded;
            int retries = 0;
            do {
                loaded = false;
                image = null;
                try {
                    Thread.sleep(250L);
                    image = loadPngImage(id);
                    loaded = true;
                } catch (Exception retryFailure) {
                }
            } while (!loaded && ++retries < 2);
        }
        return image;
    }

    /**
     * Builds a width by height image in colour whose alpha is a softened bar: rows of alpha 70
     * inset 2 pixels on each side, blurred four times. Returns null on any exception.
     */
    private static Image buildBlurredImage(final int colour, final int width, final int height) {
        try {
            // The two buffers swap roles each pass; border rows and columns are never written, so
            // they stay at alpha 0 in both.
            byte[] alpha = new byte[width * height];
            byte[] blurred = new byte[width * height];
            final int lastColumn = width - 1;
            final int lastRow = height - 1;
            final int rgb = colour & 0xFFFFFF;
            // A width under 4 makes this size negative; the NegativeArraySizeException is caught
            // below and null returned.
            final byte[] bar = new byte[width - 4];
            for (int i = 0; i < bar.length; ++i) {
                bar[i] = 70;
            }
            // Heights under 7 give no bar rows (height 5 gives -1, height 6 gives 0), so the
            // result is fully transparent.
            final int barRows = (height < 5) ? 0 : height - 6;
            // Centres the bar vertically: height 20 gives 14 bar rows, margin 6 and top 3, so rows
            // 3 to 16 hold the bar.
            final int margin = height - barRows;
            int top;
            if ((top = margin >> 1) < 0) {
                top = 3;
            }
            // Each pass stamps the bar again at 70 before blurring, so the bar stays solid while
            // the falloff around it widens by one pixel per pass.
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < barRows; ++k) {
                    System.arraycopy(bar, 0, alpha, (top + k) * width + 2, bar.length);
                }
                for (int l = 1; l < lastRow; ++l) {
                    final int rowStart = l * width;
                    for (int column = 1; column < lastColumn; ++column) {
                        final int pixel = rowStart + column;
                        // Averages the four neighbours, not the pixel itself: a pixel just above
                        // the bar with one neighbour at 70 gets 70 / 4 = 17 on the first pass.
                        blurred[pixel] = (byte) (((alpha[pixel - width] & 0xFF) + (alpha[pixel - 1] & 0xFF) + (alpha[pixel + 1] & 0xFF) + (alpha[pixel + width] & 0xFF)) >> 2);
                    }
                }
                // After the swap alpha holds this pass's result and is the source of the next
                // pass; the last result is used without a fresh stamp.
                final byte[] swap = alpha;
                alpha = blurred;
                blurred = swap;
            }
            final int[] pixels = new int[alpha.length];
            for (int i = 0; i < pixels.length; ++i) {
                // Alpha comes from the blur; the RGB bits of colour are kept and its own alpha byte
                // is dropped.
                pixels[i] = ((alpha[i] & 0xFF) << 24 | rgb);
            }
            return Image.createRGBImage(pixels, width, height, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a cached soft-shadow image of colour sized width by height. Returns null when the
     * device fails the blending probe or memory runs out.
     */
    public static Image getImageForSize(final int colour, final int width, final int height) {
        if (!ImageCache.probed) {
            // Check once whether the device blends semi-transparent RGB data when drawing it.
            final Image image = Image.createImage(1, 1);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.drawLine(0, 0, 0, 0);
            // Black at alpha 0xBF (191) drawn over white: a real blend gives about 255 * (255 -
            // 191) / 255 = 64 per channel, inside the 53 to 73 window, while drawing it opaque
            // gives 0 and skipping it leaves 255.
            final int[] pixel = {-1090519040};
            graphics.drawRGB(pixel, 0, 1, 0, 0, 1, 1, true);
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            final int blue = pixel[0] & 0xFF;
            ImageCache.transparencyOk = (blue >= 53 && blue <= 73);
            ImageCache.probed = true;
        }
        if (ImageCache.transparencyOk) {
            try {
                // Chains the seed, tag 2, width, height and colour, so each size and colour pair
                // is cached separately.
                final Integer iconId = new Integer(CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(1315423911, 2), width), height), colour));
                if (ImageCache.cache.containsKey(iconId)) {
                    final Object value = ImageCache.cache.get(iconId);
                    // An entry whose icon is null, stored when building failed, is built again.
                    if (value != null && ((IconEntry) value).icon != null) {
                        return ((IconEntry) value).icon;
                    }
                }
                final Image blurredImage = buildBlurredImage(colour, width, height);
                // The entry is stored even when buildBlurredImage returned null.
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

    /**
     * Loads "/id.png" under a key chained from tag 33 and the id, where shadow keys use tag 2. On
     * a miss updateCacheLimit may evict first, then the image is loaded and cached; an IOException
     * from createImage goes up to loadImage, which retries.
     */
    private static Image loadPngImage(final int id) throws java.io.IOException {
        final Integer iconId = new Integer(CharUtil.hash(CharUtil.hash(1315423911, 33), id));
        if (ImageCache.cache.containsKey(iconId)) {
            final Object value = ImageCache.cache.get(iconId);
            if (value != null) {
                return ((IconEntry) value).icon;
            }
        }
        updateCacheLimit();
        final Image image = Image.createImage("/" + id + ".png");
        ImageCache.cache.put(iconId, new IconEntry(image, iconId, App.frameCount));
        return image;
    }

    /**
     * Returns the tile cached for this exact request; on a miss it queues an ImageRequest with
     * TileLoader and returns without rendering. Every call that misses queues another request.
     */
    public static Image requestImage(final int city, final boolean overview, final int tileIndex, final int tileX, final int tileY, final int[][] lines, final int[][] marks, final boolean routeMode) {
        final Integer key = makeCacheKey(city, overview, tileIndex, routeMode, lines, marks);
        if (ImageCache.cache.containsKey(key)) {
            final Object value;
            if ((value = ImageCache.cache.get(key)) != null) {
                return ((IconEntry) value).icon;
            }
        }
        TileLoader.getInstance().enqueue(new ImageRequest(city, overview, tileIndex, tileX, tileY, lines, marks, routeMode, key));
        // Falls back to the same tile rendered for the other routeMode, so a tile can be shown
        // before the queued request is decoded; otherwise null.
        final Integer otherKey = makeCacheKey(city, overview, tileIndex, !routeMode, lines, marks);
        if (ImageCache.cache.containsKey(otherKey)) {
            final Object value;
            if ((value = ImageCache.cache.get(otherKey)) != null) {
                return ((IconEntry) value).icon;
            }
        }
        return null;
    }

    /**
     * Renders the request with up to three attempts. A null from renderTile, meaning its resource
     * data could not be loaded, is thrown as an OutOfMemoryError so it gets the same recovery and
     * retry. A non-memory exception on the first or second attempt gives null at once.
     */
    public static Image decodeRequest(final ImageRequest imageRequest) {
        final int city = imageRequest.city;
        final boolean overview = imageRequest.overview;
        final int tileIndex = imageRequest.tileIndex;
        final int x = imageRequest.x;
        final int y = imageRequest.y;
        final int[][] lines = imageRequest.lines;
        final int[][] marks = imageRequest.marks;
        final boolean routeMode = imageRequest.routeMode;
        final Integer key = imageRequest.key;
        Image tile = null;
        try {
            tile = renderTile(city, overview, tileIndex, x, y, lines, marks, routeMode, key);
            if (tile == null) {
                throw new OutOfMemoryError();
            }
        } catch (OutOfMemoryError error) {
            // Each recovery releases CharUtil memory, evicts the oldest quarter, collects twice
            // and pauses 200 ms.
            CharUtil.releaseMemory();
            evictOldest();
            System.gc();
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
            }
            try {
                tile = renderTile(city, overview, tileIndex, x, y, lines, marks, routeMode, key);
                if (tile == null) {
                    throw new OutOfMemoryError();
                }
            } catch (OutOfMemoryError retryError) {
                CharUtil.releaseMemory();
                evictOldest();
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
                try {
                    tile = renderTile(city, overview, tileIndex, x, y, lines, marks, routeMode, key);
                } catch (Exception ex) {
                    tile = null;
                } catch (Error lastError) {
                    tile = null;
                }
            } catch (Exception ex) {
                tile = null;
            }
        } catch (Exception ex) {
            tile = null;
        }
        return tile;
    }

    /**
     * Decodes one tile into an RGB image and caches it under key. Returns null when the resource
     * cannot be loaded.
     */
    private static Image renderTile(final int city, final boolean overview, final int tileIndex, final int tileX, final int tileY, final int[][] lines, final int[][] marks, final boolean routeMode, final Integer key) {
        // May evict a quarter of the cache before the new tile is stored at the end.
        updateCacheLimit();
        int entry = tileIndex;
        final StringBuffer sb = new StringBuffer(8);
        byte[] data;
        if (overview) {
            // Installed cities read from "pak:" archives, others from plain resources; an overview
            // tile is entry tileIndex of "pak:<city>/1" or "/s<city>".
            if (AppState.isInstalled(city)) {
                data = CharUtil.loadResource(sb.append("pak:").append(city).append("/1").toString(), tileIndex);
            } else {
                data = CharUtil.loadResource(sb.append("/s").append(city).toString(), tileIndex);
            }
        } else {
            // Detail tiles are grouped 25 per resource: tile 57 gives group 2 and entry 7.
            final int group = tileIndex / 25;
            entry = entry - group * 25;
            if (AppState.isInstalled(city)) {
                // Detail groups are numbered from archive 2 upward: group 2 of an installed city
                // reads "pak:<city>/4", otherwise "/<city>_2".
                data = CharUtil.loadResource(sb.append("pak:").append(city).append('/').append(group + 2).toString(), entry);
            } else {
                data = CharUtil.loadResource(sb.append('/').append(city).append('_').append(group).toString(), entry);
            }
        }
        if (data == null) {
            return null;
        }
        // Layout: byte 0 width, byte 1 height, then palette indices row by row from offset 2. Both
        // sizes are read as signed bytes, so each must be 127 or less.
        final byte width = data[0];
        final byte height = data[1];
        final int[] pixels = new int[width * height];
        int next = 0;
        // Byte-indexed data holds one palette index per byte; otherwise each byte holds two 4-bit
        // indices.
        if (AppState.isByteIndexed(city)) {
            if (routeMode) {
                int i = 2;
                final int right = tileX + width;
                final int bottom = tileY + height;
                // Only reached in route mode, so highlight is 0 (highlighted column) and normal is
                // 1 (normal column). Pixels start in column 1 and switch to 0 inside a matching
                // rectangle.
                byte highlight = routeMode ? (byte) 0 : 1;
                byte normal = (byte) (1 - highlight);
                for (int y = tileY; y < bottom; ++y) {
                    for (int x = tileX; x < right; ++x) {
                        final int index = data[i++] & 0xFF;
                        byte column = normal;
                        if (marks != null) {
                            if (AppState.highlightAnyColor()) {
                                for (int l = marks.length - 1; l >= 0; --l) {
                                    // Rectangles are {x1, y1, x2, y2} in tile coordinates,
                                    // inclusive, offset by tileX and tileY. In this mode any
                                    // non-zero index is highlighted; in the other mode only
                                    // index 1 is.
                                    if (index != 0 && x >= marks[l][0] && y >= marks[l][1] && x <= marks[l][2] && y <= marks[l][3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            } else {
                                for (int l = marks.length - 1; l >= 0; --l) {
                                    if (index == 1 && x >= marks[l][0] && y >= marks[l][1] && x <= marks[l][2] && y <= marks[l][3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            }
                        }
                        // A pixel matched by marks or by lines ends in the same column; the lines
                        // check can only add highlights.
                        if (lines != null) {
                            for (int l = lines.length - 1; l >= 0; --l) {
                                // Entries 4 and 5 of a line are colour indices shifted by
                                // Strings.paletteOffset; a pixel matches if it has either index.
                                if ((index == lines[l][4] + Strings.paletteOffset || index == lines[l][5] + Strings.paletteOffset) && x >= lines[l][0] && y >= lines[l][1] && x <= lines[l][2] && y <= lines[l][3]) {
                                    column = highlight;
                                    break;
                                }
                            }
                        }
                        // The index must be within the palette loaded by loadPalette, or an
                        // ArrayIndexOutOfBoundsException reaches decodeRequest, which returns null
                        // for it.
                        pixels[next++] = ImageCache.palette[index][column];
                    }
                }
            } else {
                int i = 2;
                // Outside route mode every pixel uses palette column 0 and the rectangles are
                // ignored.
                for (int count = pixels.length; count > 0; --count) {
                    pixels[next++] = ImageCache.palette[data[i++] & 0xFF][0];
                }
            }
        } else {
            int i = 2;
            // Nibbles are read high first: byte 0x3A gives index 3, then 10, and only the second
            // read advances i.
            boolean highNibble = true;
            if (routeMode) {
                final int right = tileX + width;
                final int bottom = tileY + height;
                byte highlight = routeMode ? (byte) 0 : 1;
                byte normal = (byte) (1 - highlight);
                for (int y = tileY; y < bottom; ++y) {
                    for (int x = tileX; x < right; ++x) {
                        int index;
                        if (highNibble) {
                            index = (data[i] >> 4 & 0xF);
                            highNibble = false;
                        } else {
                            index = (data[i++] & 0xF);
                            highNibble = true;
                        }
                        byte column = normal;
                        if (marks != null) {
                            if (AppState.highlightAnyColor()) {
                                for (int l = marks.length - 1; l >= 0; --l) {
                                    if (index != 0 && x >= marks[l][0] && y >= marks[l][1] && x <= marks[l][2] && y <= marks[l][3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            } else {
                                for (int l = marks.length - 1; l >= 0; --l) {
                                    if (index == 1 && x >= marks[l][0] && y >= marks[l][1] && x <= marks[l][2] && y <= marks[l][3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            }
                        }
                        if (lines != null) {
                            for (int l = lines.length - 1; l >= 0; --l) {
                                if ((index == lines[l][4] + Strings.paletteOffset || index == lines[l][5] + Strings.paletteOffset) && x >= lines[l][0] && y >= lines[l][1] && x <= lines[l][2] && y <= lines[l][3]) {
                                    column = highlight;
                                    break;
                                }
                            }
                        }
                        pixels[next++] = ImageCache.palette[index][column];
                    }
                }
            } else {
                for (int count = pixels.length; count > 0; --count) {
                    int index;
                    if (highNibble) {
                        index = (data[i] >> 4 & 0xF);
                        highNibble = false;
                    } else {
                        index = (data[i++] & 0xF);
                        highNibble = true;
                    }
                    pixels[next++] = ImageCache.palette[index][0];
                }
            }
        }
        // processAlpha false makes the tile opaque whatever alpha the palette colours carry.
        final Image rgbImage = Image.createRGBImage(pixels, width, height, false);
        // Stored under the request key so requestImage finds it on its next call.
        ImageCache.cache.put(key, new IconEntry(rgbImage, key, App.frameCount));
        return rgbImage;
    }

    /**
     * Marks the limit for recomputing and runs updateCacheLimit at once; with 8 or fewer entries
     * the recompute waits for a later call.
     */
    public static void reset() {
        ImageCache.needsSizing = true;
        updateCacheLimit();
    }

    private static void updateCacheLimit() {
        // Sizing waits until more than 8 entries are cached, then runs once until reset. Example:
        // 2,000,000 bytes left on a 240 by 320 screen gives min(1228800, 1692800) / 8192 = 150,
        // capped at 150, against 76800 / 1280 = 60, so the limit is 150.
        if (ImageCache.needsSizing && ImageCache.cache.size() > 8) {
            ImageCache.needsSizing = false;
            ImageCache.memoryBudget = PlatformUtil.getHeapSize(true);
            ImageCache.memoryBudget -= Navigator.usedMemory();
            // Holds 307200 bytes back and counts at most 1228800 towards the limit; a budget under
            // 307200 makes this negative, and the screen-size term then sets the limit.
            final int min = Math.min(1228800, ImageCache.memoryBudget - 307200);
            Strings.cacheLimit = Math.max(Navigator.screenWidth * Navigator.screenHeight / 1280, Math.min(150, min / 8192));
        }
        // Runs before each uncached load, so the cache is trimmed before it grows past the limit.
        if (ImageCache.cache.size() >= Strings.cacheLimit) {
            evictOldest();
        }
    }

    // Removes the least recently used quarter of the cache.
    public static void evictOldest() {
        // Fewer than 4 entries give 0 and nothing is removed; 40 entries remove 10.
        var count = ImageCache.cache.size() / 4;
        if (count > ImageCache.cache.size()) {
            count = ImageCache.cache.size();
        }
        // Each removal rescans the whole table for the lowest frameCount stamp; among equal stamps
        // the last one enumerated is removed.
        for (var i = 0; i < count; ++i) {
            var oldestTag = Integer.MAX_VALUE;
            Integer oldestId = null;
            var enumeration = ImageCache.cache.keys();
            while (enumeration.hasMoreElements()) {
                var entry = (IconEntry) ImageCache.cache.get(enumeration.nextElement());
                if (entry.tag <= oldestTag) {
                    oldestTag = entry.tag;
                    oldestId = entry.iconId;
                }
            }
            ImageCache.cache.remove(oldestId);
        }
    }

    /**
     * Reads an int N, then N / 2 ints for column 0 and N / 2 for column 1, so N counts all colour
     * ints: N = 32 gives 16 entries. Null data keeps the old palette; a short stream leaves the
     * unread entries 0, since the new array is assigned before reading, and the exception is
     * swallowed.
     */
    public static void loadPalette(final byte[] data) {
        if (data != null) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                final int count = dataInputStream.readInt() >> 1;
                ImageCache.palette = new int[count][2];
                for (int i = 0; i < count; ++i) {
                    ImageCache.palette[i][0] = dataInputStream.readInt();
                }
                for (int j = 0; j < count; ++j) {
                    ImageCache.palette[j][1] = dataInputStream.readInt();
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

    /**
     * Returns column 0; loadPalette must have run and index must be below its entry count.
     */
    public static int getPaletteColor(final int index) {
        return ImageCache.palette[index][0];
    }

    private static Integer makeCacheKey(final int city, final boolean overview, final int tileIndex, final boolean routeMode, final int[][] lines, final int[][] marks) {
        // The flags hash to distinct constants, and every value of lines and then marks is chained
        // in order, so the same rectangles in another order give a different key.
        int hash = CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(CharUtil.hash(1315423911, 1), city), overview ? 7 : 1001), tileIndex), routeMode ? 11 : 2222);
        if (lines != null) {
            for (int i = 0; i < lines.length; ++i) {
                for (int j = 0; j < lines[i].length; ++j) {
                    hash = CharUtil.hash(hash, lines[i][j]);
                }
            }
        }
        if (marks != null) {
            for (int k = 0; k < marks.length; ++k) {
                for (int l = 0; l < marks[k].length; ++l) {
                    hash = CharUtil.hash(hash, marks[k][l]);
                }
            }
        }
        return new Integer(hash);
    }

    /**
     * Tiles image 4 across width at y. A final copy is right-anchored at width to cover the
     * remainder. Returns the image height, or -1 if the image failed to load.
     */
    public static int drawRepeatedStrip(final Graphics graphics, final int y, final int width) {
        final Image strip = loadImage(4);
        if (strip != null) {
            final int stripWidth = strip.getWidth();
            // Example: width 100 and a 30-pixel strip draw copies at 0, 30 and 60, then one
            // right-anchored at 100 covering 70 to 99.
            final int count = width / stripWidth;
            for (int i = 0; i < count; ++i) {
                graphics.drawImage(strip, stripWidth * i, y, Graphics.TOP | Graphics.LEFT);
            }
            if (count * stripWidth < width) {
                graphics.drawImage(strip, width, y, Graphics.TOP | Graphics.RIGHT);
            }
            return strip.getHeight();
        }
        return -1;
    }

    /**
     * Draws a filled, outlined box centred in the given area with text and an animated row of
     * dots, clipped to the box, then puts back the caller's clip.
     */
    public static void drawMessageBox(final Graphics graphics, final String text, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Measured with three dots, so the box keeps one size while the dots change.
        final int textWidth = FontUtil.stringWidth(text + "...");
        final int textHeight = FontUtil.fontHeight();
        // 4 pixels of padding on each side, which is why the box sizes add 8.
        final int boxX = x + ((width - textWidth >> 1) - 4);
        final int boxY = y + ((height - textHeight >> 1) - 4);
        final int boxWidth = textWidth + 8;
        final int boxHeight = textHeight + 8;
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(162818);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        final StringBuffer sb = new StringBuffer(4);
        // 0 to 3 dots, changing every 10 frames: frameCount 25 gives 25 % 40 / 10 = 2.
        for (int dots = App.frameCount % 40 / 10, i = 0; i < dots; ++i) {
            sb.append(".");
        }
        // The text starts where the three-dot text would be centred, so it does not shift as dots
        // are added.
        FontUtil.drawString(graphics, text + sb.toString(), boxX + (boxWidth - textWidth >> 1), boxY + (boxHeight - textHeight >> 1), 16777215);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
