package unnamed;

import java.util.Vector;

/**
 * A found route: node ids from the destination back to the origin, its line changes, minutes and
 * search cost.
 */
public final class Route {
    /**
     * The first element is the destination and the last is the origin, so walk it backwards to go
     * forwards.
     */
    public final Vector path;
    public final int transfers;
    public final int minutes;
    public final int cost;

    public Route(Vector path, int transfers, int minutes, int cost) {
        this.path = path;
        this.transfers = transfers;
        this.minutes = minutes;
        this.cost = cost;
    }
}
