package unnamed;

/**
 * A tile waiting for TileLoader: the arguments of ImageCache.renderTile and the cache key its
 * result is stored under.
 */
public final class ImageRequest {
    public final int imageId;
    public final boolean single;
    /** The tile index. */
    public final int frame;
    public final int x;
    public final int y;
    public final int[][] overlays;
    public final int[][] masks;
    public final boolean forward;
    public final Integer key;

    public ImageRequest(int imageId, boolean single, int frame, int x, int y, int[][] overlays, int[][] masks, boolean forward, Integer key) {
        this.imageId = imageId;
        this.single = single;
        this.frame = frame;
        this.x = x;
        this.y = y;
        this.overlays = overlays;
        this.masks = masks;
        this.forward = forward;
        this.key = key;
    }
}
