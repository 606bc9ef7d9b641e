package unnamed;

/**
 * One station of one line on the map. An interchange is several nodes, one per line, each listing
 * the others in transfers.
 */
public final class MapNode {
    /** Index in AppState.nodes. */
    public int id;
    /**
     * Shown in the line's station list.
     */
    public String name;
    /** Line number, from 1. */
    public byte line;
    /** The station point in detail-map pixels. */
    public int x, y;
    /** The label box in detail-map pixels, inclusive. */
    public int left, top, right, bottom;
    /** Node ids at the same station, or null. */
    public int[] transfers;
}
