package unnamed;

/**
 * An undirected connection between two nodes, with its travel time in seconds.
 */
public final class Link {
    /**
     * Node ids. Which end is from does not matter.
     */
    public int from;
    public int to;
    public int cost;
}
