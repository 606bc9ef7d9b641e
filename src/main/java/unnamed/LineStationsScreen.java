/*
 * Builds a list of AppState.nodes entries on AppState.selectedLine and takes its title from the
 * matching LineInfo. Select hands the chosen node to RouteFinder or AppState.savedX and savedY,
 * then calls StationPickScreen.finishPick with the same mode. Back shows okCommand.
 */
package unnamed;

/**
 * The stations of the chosen line (screens 14, 15, 25): picking one sets the route's origin
 * (mode 1) or destination (mode 0), or centres the map on it (mode 2), as the name picker does.
 */
public final class LineStationsScreen extends BaseScreen {
    private final int mode;

    public LineStationsScreen(int width, int height, int okCommand, int mode) {
        super(0, 0, width, height, okCommand);
        this.mode = mode;
    }

    public void init() {
        showTitle = false;
        showSeparator = false;
        list = new ScrollList(x, y, width, height, false);
        for (int i = 0; i < AppState.nodes.size(); i++) {
            MapNode node = (MapNode) AppState.nodes.elementAt(i);
            // Rows keep the order of AppState.nodes, and each row offers Select (65543) and Back
            // (65538).
            if (node.line == AppState.selectedLine) list.addItem(new LineBadge(node.name, node.id, node.line, 0, 65543, 65538));
        }
        for (int i = 0; i < AppState.getLines().size(); i++) {
            LineInfo line = (LineInfo) AppState.getLines().elementAt(i);
            // The loop has no break, so if two lines share an id the last name wins, and with no
            // match the title is left as it was.
            if (line.id == AppState.selectedLine) title = line.name;
        }
        list.setSelected(true);
        list.layoutItems();
    }

    public void handleCommand(int command) {
        if (command == 65538) Navigator.showScreen(okCommand);
        else if (command == 65543) select();
    }

    public void update() {
        switch (Navigator.getKeyCode()) {
        // Fire (8) selects, the 0 key (48) opens help, and any other key goes to the list.
        case 8: select(); return;
        case 48: Navigator.showScreen(19); return;
        }
        list.update();
    }

    private void select() {
        // With no row selected, as in an empty list, nothing happens.
        if (list.selectedIndex < 0) return;
        // The row's count field is the index into AppState.nodes.
        MapNode node = (MapNode) AppState.nodes.elementAt(((LineBadge) list.items.elementAt(list.selectedIndex)).count);
        RouteFinder finder = RouteFinder.getInstance();
        if (mode == 0) finder.setToIndex(node.id);
        else if (mode == 1) finder.setFromIndex(node.id);
        else {
            AppState.savedX = node.x;
            AppState.savedY = node.y;
        }
        StationPickScreen.finishPick(mode);
    }
}
