package unnamed;

/**
 * A tile waiting for TileLoader: the arguments of ImageCache.renderTile and the cache key its
 * result is stored under.
 */
public final class ImageRequest {
    public final int city;
    public final boolean overview;
    public final int tileIndex;
    public final int x;
    public final int y;
    public final int[][] lines;
    public final int[][] marks;
    public final boolean routeMode;
    public final Integer key;

    public ImageRequest(int city, boolean overview, int tileIndex, int x, int y, int[][] lines, int[][] marks, boolean routeMode, Integer key) {
        this.city = city;
        this.overview = overview;
        this.tileIndex = tileIndex;
        this.x = x;
        this.y = y;
        this.lines = lines;
        this.marks = marks;
        this.routeMode = routeMode;
        this.key = key;
    }
}
