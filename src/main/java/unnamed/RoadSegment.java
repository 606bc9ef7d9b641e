package unnamed;

import java.util.Vector;

/**
 * Shape of one drawn leg. Type 0 pushes edge edgeIndex of the leg box out by edgeOffset; other
 * types list the leg's parts in points, 4 Integers (x1, y1, x2, y2) a part.
 */
public final class RoadSegment {
    public int from;
    public int to;
    public int type;
    public int edgeIndex;
    public int edgeOffset;
    /**
     * Type 0 does not read this.
     */
    public Vector points;
}
