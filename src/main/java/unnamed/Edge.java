package unnamed;

/**
 * One direction of a link in the route graph.
 */
public final class Edge {
    public final int target;
    public final int cost;

    public Edge(int target, int cost) {
        this.target = target;
        this.cost = cost;
    }
}
