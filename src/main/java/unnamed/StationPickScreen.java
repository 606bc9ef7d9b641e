/*
 * Builds and runs a station picker: one text field (two in mode 0) above a scrollable list of
 * every map station and a line-choice item, where typing into the focused field reselects the
 * closest-matching station. init assembles the items from RouteFinder's current from/to indices
 * and the static pending caret state. update handles keys and touches each frame and refilters
 * when the text changes. commitSelection writes the chosen station to RouteFinder (modes 0 and 1)
 * or to AppState's saved coordinates (mode 2), then finishPick switches screens. The static
 * pending fields outlive each instance, so setPending must run before init for its caret and flag
 * to apply.
 */
package unnamed;

import java.util.Vector;

public final class StationPickScreen extends BaseScreen {

    /**
     * Station picking mode
     */
    private static final int MODE_FROM    = 0;
    private static final int MODE_TO      = 1;
    private static final int MODE_DEFAULT = 2;

    private TextInputField fromItem;
    private TextInputField toItem;
    private Item        chooseLineItem;
    private ScrollList  stationList;
    /**
     * Pick mode. 0 edits the second field and sets the route's to index, 1 edits the first field
     * and sets the from index, and 2 searches for a station to show.
     */
    private int         mode;
    /**
     * Text the focused field held on the previous update. Refiltering runs only when the current
     * text differs from it, and arrow navigation stores the picked name here so that no refilter
     * follows.
     */
    private String      lastText;

    /**
     * Key state that init replays into the focused field and then resets to 0.
     */
    private static int    pendingFlag  = 0;
    private static int    pendingIndex = 0;
    /**
     * Text carried across instances. init keeps it only while lastState equals contextKey();
     * otherwise it is dropped.
     */
    private static String pendingText  = null;
    /**
     * Compared with contextKey() to tell whether pending state belongs to the same app mode and
     * pick mode. Its low byte also gates reuse of pendingText in the first field.
     */
    private static int    lastState    = -1;

    /**
     * Caret used when the context matches; on a context change init takes pendingIndex instead.
     */
    private static int initialIndex = -1;

    /**
     * Route indices captured in init, which handleCommand's 65538 branch writes back when the user
     * leaves.
     */
    private int fromIndex;
    private int toIndex;

    public StationPickScreen(int width, int height, int okCommand, int mode) {
        super(0, 0, width, height, okCommand);
        this.mode = mode;
        selected = null;
        lastText = "";
        return;
    }

    /**
     * Rebuilds every item from scratch, so a second call discards the previous fields and lists.
     */
    public final void init() {
        title = (mode != 2 ? "\u041A\u0430\u043A \u043F\u0440\u043E\u0435\u0445\u0430\u0442\u044C"
                : "\u041D\u0430\u0439\u0442\u0438 \u0441\u0442\u0430\u043D\u0446\u0438\u044E");
        showTitle = false;
        showSeparator = false;
        int caretPos = initialIndex;

        // A changed context drops the pending text and takes the caret position stored by
        // setPending.
        if(lastState != contextKey()) {
            pendingText = null;
            caretPos = pendingIndex;
        }
        // The assignment inside the call records the route's from index for handleCommand. In mode
        // 2 both the text and fromIndex are left untouched.
        String fromCurrent = mode == MODE_DEFAULT ? "" : stationName(fromIndex = RouteFinder.getInstance().getFromIndex());
        if(mode != MODE_DEFAULT) toIndex = RouteFinder.getInstance().getToIndex();
        fromItem =
            new TextInputField("",
                               mode != 2 ? "\u041E\u0442" : null,
                               mode != 0 ? 0xFFFF : 65543,
                               65538);
        fromItem.hideLabel();
        // pendingText replaces the route's station name only if it survived the context check and
        // lastState's low byte is nonzero.
        fromItem.setText(pendingText != null && (lastState & 0xFF) != 0 ? pendingText : fromCurrent);
        // In mode 0 the first field only shows the current from station; the second field gets
        // focus, the pending text and the caret.
        if(mode == 0) {
            fromItem.commitPending(false);
            String toCurrent = stationName(RouteFinder.getInstance().getToIndex());
            toItem = new TextInputField("", "\u0414\u043E", 0xFFFF, 65538);
            toItem.hideLabel();
            toItem.setSelected(true);
            toItem.setText(pendingText == null ? toCurrent : pendingText);
            toItem.setCaret(caretPos);
        } else {
            fromItem.setSelected(true);
            fromItem.setCaret(caretPos);
            if(mode == 2) fromItem.hideLabel();
        }

        if(AppState.isTouchMode(AppState.getMode())) {
            fromItem.enableSymbols();
            fromItem.useCyrillic();
            if(toItem != null) toItem.enableSymbols();
        }

        // add manual line selection item
        chooseLineItem = new LineItem("\u0412\u044B\u0431\u0440\u0430\u0442\u044C \u043B\u0438\u043D\u0438\u044E",
                                      0,
                                      65543,
                                      65538);
        list = new ScrollList(x, y, width, height, true);
        list.locked = true;
        list.insertItem(fromItem, 0);
        if(toItem != null) list.insertItem(toItem, 0);
        stationList = new ScrollList(false);
        // populate the list with all stations of the map
        String fromInputValue = fromItem == null ? null : fromItem.getText();
        String toInputValue;
        // Without a second field, the to name comes straight from RouteFinder, or null when its
        // index is -1.
        if(toItem == null) {
            int toStation = RouteFinder.getInstance().getToIndex();
            toInputValue = toStation == -1 ? null : stationName(toStation);
        } else {
            toInputValue = (toItem == null ? null : toItem.getText());
        }
        String excludeName;
        // Mode 0 leaves out the station in the first field and mode 1 leaves out the route's to
        // station, so the list never offers the end already set; mode 2 lists every station.
        switch(mode) {
            case 0:
                excludeName = fromInputValue;
                break;

            case 1:
                excludeName = toInputValue;
                break;

            default:
                excludeName = null;
                break;
        }
        // Exclusion compares names, so every station sharing the excluded name is dropped, not
        // just one of them.
        for(int i = 0, size = AppState.nodes.size(); i < size; i++) {
            MapNode station;
            String stationName = (station = (MapNode) AppState.nodes.elementAt(i)).name;
            // Each badge keeps the station's index in AppState.nodes, which applySelection and
            // selectedStation read back through count.
            if(excludeName == null || !excludeName.equals(stationName)) {
                LineBadge stationButton =
                    new LineBadge(stationName,
                                               station.id,
                                               station.line,
                                               0,
                                               65543,
                                               65538);
                stationList.addItem(stationButton);
            }
        }

        stationList.setSelected(true);
        list.insertItem(stationList, 1);
        list.insertItem(chooseLineItem, 2);
        list.layoutItems();
        // The stored flag is replayed into the same field that currentItem() returns, after layout
        // so the field has its final size.
        if(mode == MODE_FROM) {
            toItem.setCaret(caretPos);
            toItem.pressKey(pendingFlag);
        } else {
            fromItem.setCaret(caretPos);
            fromItem.pressKey(pendingFlag);
        }
        // Cleared so the flag is replayed only once.
        pendingFlag = 0;
        // After a context change pendingText is left empty rather than null.
        if(lastState != contextKey()) pendingText = "";
        list.setSelected(true);
        return;
    }

    /**
     * Stores the caret position and cursor state used by the next build.
     * @param i caret position
     * @param flag cursor state; 65544 also moves the caret one step further
     */
    public static void setPending(int i, int flag) {
        pendingIndex = i;
        pendingFlag = flag;
        // Example: setPending(3, 65544) stores pendingIndex 4.
        if(flag == 65544) pendingIndex++;
        return;
    }

    /**
     * Order matters: finishPick reads RouteFinder's indices to choose the next screen, so
     * applySelection must write them first.
     */
    private void commitSelection() {
        applySelection();
        finishPick(mode);
    }

    /** Moves on from a station picked in the given mode; the line's station list ends the same way. */
    static void finishPick(int mode) {
        RouteFinder route;
        (route = RouteFinder.getInstance()).setAllowTransfers(false);
        switch(mode) {
            case 0:
                if(route.getFromIndex() == -1) Navigator.showScreen(10);
                else Navigator.showScreen(16);
                break;

            case 1:
                if(route.getToIndex() == -1) Navigator.showScreen(11);
                else Navigator.showScreen(16);
                break;

            case 2:
                // the map opens in detail mode to show the station, keeping a shown route
                MapScreen.saveState(true, MapScreen.restoreMode == 4);
                Navigator.showScreen(4);
                break;
        }
        return;
    }

    /**
     * Reads the badge at stationList.selectedIndex and passes its count to RouteFinder as an index
     * into AppState.nodes. Modes 0 and 1 dereference selectedStation() directly, so they need a
     * count other than -1; mode 2 skips a badge whose count is -1.
     */
    private void applySelection() {
        LineBadge stationButton =
            (LineBadge) stationList.items.elementAt(stationList.selectedIndex);
        RouteFinder route = RouteFinder.getInstance();
        switch(mode) {
            case 0:
                route.setToIndex(stationButton.count);
                toItem.setText(selectedStation().name);
                break;

            case 1:
                route.setFromIndex(stationButton.count);
                fromItem.setText(selectedStation().name);
                break;

            case 2:
                MapNode selectedStation;
                if((selectedStation = selectedStation()) != null) {
                    fromItem.setText(selectedStation().name);
                    // Mode 2 stores the station's map coordinates in AppState for the screen that
                    // finishPick opens.
                    AppState.savedX = selectedStation.x;
                    AppState.savedY = selectedStation.y;
                }
                break;
        }
        return;
    }

    /**
     * 65543 commits the selection, 65544 goes to the focused field, and 65538 leaves for
     * okCommand.
     */
    public final void handleCommand(int command) {
        switch(command) {
            case 65543:
                commitSelection();
                break;

            case 65544:
                currentItem().pressKey(65544);
                break;

            case 65538:
                // Outside mode 2, leaving writes back the indices captured in init: the from index
                // when the first field is empty, and the to index when the second field reports
                // filled.
                if(mode != 2) {
                    RouteFinder route = RouteFinder.getInstance();
                    if(fromItem.getText() == null || fromItem.getText().length() == 0) route.setFromIndex(fromIndex);
                    if(toItem != null && toItem.isFilled()) route.setToIndex(toIndex);
                }
                Navigator.showScreen(okCommand);
                break;
        }
        return;
    }

    /**
     * Runs once per frame in three stages: key codes, then touch presses, then refiltering from
     * the focused field's text. Any exception inside is caught and ends the frame.
     */
    public final void update() {
        try {
            switch(Navigator.getKeyCode()) {
                case 8:
                    commitSelection();
                    break;

                // Keys 6 and 1 move the list selection and copy its name into the field. They
                // return early, and the copied name now equals lastText, so no refilter follows.
                case 6:
                    stationList.navigate(false);
                    currentItem().setText(selectedStation().name);
                    lastText = (selectedStation()).name;
                    return;

                case 1:
                    stationList.navigate(true);
                    currentItem().setText(selectedStation().name);
                    lastText = (selectedStation()).name;
                    return;

                case 42:
                    updateMenu();
                    break;
            }
            boolean didScroll = false;
            // A press on the station list applies that station without leaving the screen and sets
            // didScroll so the list keeps its scroll position. In mode 0 a press on the first
            // field opens screen 10.
            if(selected != null) {
                int pressedIndex;
                if((pressedIndex = list.pressedIndex) >= 0) {
                    Item target;
                    if((target = (Item) list.items.elementAt(pressedIndex)).equals(stationList)
                       && stationList.pressedIndex >= 0) {
                        stationList.refreshLayout();
                        applySelection();
                        didScroll = true;
                    } else if(mode == MODE_FROM && target.equals(fromItem)) {
                        Navigator.showScreen(10);
                    }
                    if(target.equals(chooseLineItem)) updateMenu();
                }
                // Clearing pressed and selected makes each touch handled only once.
                if(pressed != null) {
                    pressed = null;
                    selected = null;
                }
            }
            TextInputField focusedItem;
            if((focusedItem = currentItem()) != null) {
                currentItem().update();
                stationList.refreshLayout();
                String currentText;
                // The field offers command 65543 once it holds text, otherwise 0xFFFF.
                if((currentText = focusedItem.getText()).length() > 0) focusedItem.setCommands(MenuItem.single(65543));
                else focusedItem.setCommands(MenuItem.single(0xFFFF));
                if(lastText.equals(currentText)) return;
                lastText = currentText;
                String inputText = currentText;
                StationPickScreen list = this;

                // Filter station list
                String itemName = inputText;
                Vector items = stationList.items;
                int bestIndex;
                if(items == null) {
                    bestIndex = -1;
                } else if(itemName == null || itemName.length() == 0) {
                    bestIndex = 0;
                } else {
                    // Each station scores twice the length of its normalized common prefix with
                    // the typed text. A match at the start of a later word scores twice its length
                    // minus one. Only a strictly higher score wins, so ties keep the earlier item.
                    // Example: typed "pa" gives "Park" 4 and "Old Park" 3, so "Park" is chosen.
                    int bestScore = -1;
                    bestIndex = 0;
                    char cs[] = new char[itemName.length()];
                    for(int i = 0; i < cs.length; i++) cs[i] = CharUtil.normalize(itemName.charAt(i));

                    for(int i = 0; i < items.size(); i++) {
                        String otherName;
                        int m = (otherName = stationName(((LineBadge) items.elementAt(i)).count)).length();
                        int k = itemName.length();
                        int min = Math.min(k, m);
                        int p;
                        // p counts matching leading characters, capped at the shorter of the two
                        // lengths.
                        for(p = 0; p < min && CharUtil.normalize(otherName.charAt(p)) == cs[p]; p++)
                            ;
                        int score;
                        if((score = p << 1) > bestScore) {
                            bestScore = score;
                            bestIndex = i;
                        }
                        // matches at the start of later words score slightly lower
                        int space = 0;
                        // indexOf returns -1 past the last space, ending the loop; a space at
                        // index 0 also ends it. space++ moves both the next search and the match
                        // start past the found space.
                        while((space = otherName.indexOf(' ', space)) > 0) {
                            int j = 0;
                            space++;
                            int t = space;
                            for(; j < k && t < m && CharUtil.normalize(otherName.charAt(t)) == cs[j]; t++)
                                j++;
                            int wordScore;
                            if((wordScore = j << 1) - 1 > bestScore) {
                                bestScore = wordScore - 1;
                                bestIndex = i;
                            }
                        }
                    }
                }
                if(bestIndex >= 0) list.stationList.selectItem(bestIndex, false);
                if(!didScroll) {
                    // Without a touch selection, the list scrolls so the chosen row is at the top:
                    // row 5 with rowHeight 20 gives offset -100.
                    list.stationList.scrollOffset = -list.stationList.selectedIndex * Item.rowHeight;
                    list.stationList.refreshLayout();
                }
            }
        } catch(Exception exception) {
        }
        return;
    }

    /**
     * Returns null for a badge whose count is -1; otherwise count indexes AppState.nodes.
     */
    private MapNode selectedStation() {
        int selIndex = stationList.selectedIndex;
        LineBadge button;
        if((button = (LineBadge) stationList.items.elementAt(selIndex)).count == -1) return null;
        else return (MapNode) AppState.nodes.elementAt(button.count);
    }

    /**
     * With exactly one line, that line is preselected and the screen goes to 15, 14 or 25 by mode.
     * Otherwise it goes to 13, 12 or 24 with no line set.
     */
    private void updateMenu() {
        if(AppState.getLines().size() == 1) {
            AppState.selectedLine = ((LineInfo) AppState.getLines().firstElement()).id;
            switch(mode) {
                case 0:
                    Navigator.showScreen(15);
                    break;

                case 1:
                    Navigator.showScreen(14);
                    break;

                case 2:
                    Navigator.showScreen(25);
                    break;
            }
        } else switch(mode) {
            case 0:
                Navigator.showScreen(13);
                break;

            case 1:
                Navigator.showScreen(12);
                break;

            case 2:
                Navigator.showScreen(24);
                break;
        }
        return;
    }

    /**
     * Any point inside the outer list returns the list itself; points outside it return null.
     */
    public final Item findItem(int x, int y) {
        if(list.contains(x, y)) return list;
        else return null;
    }

    /**
     * -1 maps to an empty name, which init shows for an unset route end.
     */
    private static String stationName(int i) {
        if(i == -1) return "";
        else return ((MapNode) AppState.nodes.elementAt(i)).name;
    }

    /**
     * The field that receives typing, caret and replayed keys: the second field in mode 0, the
     * first otherwise.
     */
    private TextInputField currentItem() {
        if(mode == 0) return toItem;
        else return fromItem;
    }

    /**
     * Packs the app mode above the low 8 bits and the pick mode into them: app mode 3 with pick
     * mode 1 gives 769.
     */
    private int contextKey() {
        return AppState.getMode() << 8 | mode;
    }

}
