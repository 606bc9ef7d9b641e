package unnamed;

/**
 * A metro line: its number (from 1) and name.
 */
public final class LineInfo {
    /**
     * Matched against MapNode.line and AppState.selectedLine to find a line's name.
     */
    public int id;
    public String name;
}
