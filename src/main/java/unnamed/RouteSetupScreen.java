/*
 * Builds a route form from two TextInputField items, a header and a nested ScrollList of route
 * variants, and keeps the focused field and each caret in static fields so they survive the screen
 * being rebuilt. init restores that state only while the from and to names still hash to
 * lastRouteKey; saveSelection writes it. update runs each frame: it builds the variant list once
 * RouteFinder is ready, moves focus on key codes and taps, and hands an edited field over to
 * StationPickScreen.
 */
package unnamed;

import java.util.Vector;

/**
 * "route plan" screen: from - to text fields + route variant list.
 * Handles field selection, search navigation, and variant picking.
 */
public final class RouteSetupScreen extends BaseScreen {
    private TextInputField fromField;
    private TextInputField toField;
    private ScrollList variantList;
    /**
     * rebuildNeeded makes update switch to screen 17; listChanged keeps the variant list from
     * being built twice.
     */
    private boolean rebuildNeeded;
    private boolean listChanged;
    private String fromName;
    private String toName;
    /**
     * Command 65544 stored by handleCommand and fed to the focused field on the next update, then
     * cleared.
     */
    private int pendingKey;
    /**
     * 0 for fromField, 1 for toField, 2 for the variant list, as init's switch reads it.
     */
    private static int selectedField;
    /**
     * Carets saved by saveSelection; -1 until saved or after the route pair changes.
     */
    private static int fromSelectedIndex;
    private static int toSelectedIndex;
    /**
     * XOR of both names' hashCodes, so swapping from and to gives the same key and keeps the saved
     * state.
     */
    private static int lastRouteKey;
    /**
     * hashCode of the route-list array seen by buildVariantList when at most one route was
     * counted.
     */
    private static int lastRouteHash;

    static {
        fromSelectedIndex = -1;
        toSelectedIndex = -1;
        selectedField = 2;
    }

    public RouteSetupScreen(final int width, final int height) {
        super(0, 0, width, height, 4);
    }

    public final void init() {
        this.pendingKey = 0;
        this.title = "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c";
        this.showTitle = false;
        this.showSeparator = false;
        final RouteFinder routeFinder = RouteFinder.getInstance();
        final int fromIndex = routeFinder.getFromIndex();
        // An unset index of -1 gives an empty name, so the field starts blank.
        this.fromName = ((fromIndex == -1) ? "" : ((MapNode) AppState.nodes.elementAt(fromIndex)).name);
        final int toIndex = routeFinder.getToIndex();
        this.toName = ((toIndex == -1) ? "" : ((MapNode) AppState.nodes.elementAt(toIndex)).name);
        if (RouteSetupScreen.lastRouteKey != ((this.fromName.hashCode() ^ this.toName.hashCode()))) {
            RouteSetupScreen.toSelectedIndex = -1;
            RouteSetupScreen.fromSelectedIndex = -1;
            RouteSetupScreen.selectedField = 2;
        }
        this.fromField = new TextInputField(this.fromName, "\u041e\u0442", 65543, 65544);
        this.toField = new TextInputField(this.toName, "\u0414\u043e", 65543, 65544);
        this.variantList = new ScrollList(false);
        this.rebuildNeeded = (this.listChanged = false);
        // If routes are not ready yet, update builds the list on a later frame.
        if (routeFinder.isReady()) {
            this.buildVariantList();
        }
        this.fromField.hideLabel();
        this.fromField.setCaret(RouteSetupScreen.fromSelectedIndex);
        this.toField.hideLabel();
        this.toField.setCaret(RouteSetupScreen.toSelectedIndex);
        switch (RouteSetupScreen.selectedField) {
            case 0: {
                this.fromField.setSelected(true);
                break;
            }
            case 1: {
                this.toField.setSelected(true);
                break;
            }
            case 2: {
                this.variantList.setSelected(true);
                break;
            }
        }
        this.list = new ScrollList(this.x, this.y, this.width, this.height, true);
        this.list.addItem(this.fromField);
        this.list.addItem(this.toField);
        final TextItem textItem = new TextItem("\u0412\u0430\u0440\u0438\u0430\u043d\u0442\u044b");
        textItem.setHeader(true);
        textItem.pack();
        textItem.setSelectable(false);
        this.list.addItem(textItem);
        // insertItem appends and only records the index on the item, so the variants follow their
        // header.
        this.list.insertItem(this.variantList, 1);
        this.list.layoutItems();
    }

    private void buildVariantList() {
        final RouteFinder routeFinder = RouteFinder.getInstance();
        final Vector[] routeLists = routeFinder.getRouteLists();
        final int hashCode = routeLists.hashCode();
        final int length = routeLists.length;
        // With at most one route and a route-list array not seen before, nothing is added; update
        // then leaves for screen 17, and the hash is remembered so the same result is listed on
        // the next call.
        if (routeFinder.countRoutes() <= 1 && RouteSetupScreen.lastRouteHash != hashCode) {
            this.rebuildNeeded = true;
            RouteSetupScreen.lastRouteHash = hashCode;
            return;
        }
        this.rebuildNeeded = false;
        for (int i = 0; i < length; ++i) {
            if (routeLists[i] != null) {
                final int minutes = routeFinder.getRouteTimes()[i];
                final int transfers = routeFinder.getRouteCounts()[i];
                // Shows the minutes and the count from getRouteCounts, each followed by
                // CharUtil.pluralForm; a count of 0 is replaced by a fixed word.
                final TextItem textItem = new TextItem(minutes + " " + CharUtil.pluralForm(minutes, 0) + " " + ((transfers == 0) ? "\u0431\u0435\u0437 " : transfers + " ") + CharUtil.pluralForm(transfers, 1), 65543, 65538);
                this.variantList.addItem(textItem);
            }
        }
        this.listChanged = true;
        // Reselects the variant stored through setExtra by saveSelection or activateSelection.
        this.variantList.selectItem(routeFinder.getExtra(), true);
        this.variantList.setSelected(RouteSetupScreen.selectedField == 2);
        this.variantList.layoutItems();
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 65538: {
                Navigator.showScreen(this.okCommand);
                break;
            }
            case 65543: {
                this.activateSelection();
                break;
            }
            case 65544: {
                // Not handled here: update passes it to the focused text field and on to
                // StationPickScreen.
                this.pendingKey = 65544;
                break;
            }
        }
    }

    public final void update() {
        try {
            // Builds once the finder is ready and moves focus to the variants; listChanged or
            // rebuildNeeded stop this repeating.
            if (!this.listChanged && !this.rebuildNeeded && RouteFinder.getInstance().isReady()) {
                RouteSetupScreen.selectedField = 2;
                this.buildVariantList();
            }
            if (this.rebuildNeeded) {
                Navigator.showScreen(17);
            }
            int key;
            switch (key = Navigator.getKeyCode()) {
                case 1: {
                    // Moves focus up: from the first variant to toField, from toField to
                    // fromField.
                    if (this.variantList.isFocused() && this.variantList.selectedIndex == 0) {
                        this.variantList.setSelected(false);
                        this.toField.setSelected(true);
                        break;
                    }
                    if (this.toField.isFocused()) {
                        this.toField.setSelected(false);
                        this.fromField.setSelected(true);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.fromField.isFocused()) {
                        this.fromField.setSelected(false);
                        this.toField.setSelected(true);
                        break;
                    }
                    if (this.toField.isFocused()) {
                        this.toField.setSelected(false);
                        this.variantList.setSelected(true);
                        // Returns before the field and list updates, so pendingKey is kept until
                        // the next frame.
                        return;
                    }
                    break;
                }
                case 8: {
                    this.activateSelection();
                    break;
                }
                case 48: {
                    // Saves carets and focus before screen 19 so init can restore them on return.
                    this.saveSelection();
                    Navigator.showScreen(19);
                    return;
                }
            }
            if (this.selected != null) {
                // A list item tapped this frame; the tapped item takes focus and the other two
                // lose it.
                final int pressedIndex = this.list.pressedIndex;
                if (pressedIndex >= 0) {
                    final Item item = (Item) this.list.items.elementAt(pressedIndex);
                    if (item.equals(this.variantList)) {
                        if (!item.isFocused()) {
                            this.fromField.setSelected(false);
                            this.toField.setSelected(false);
                            this.selected.setSelected(true);
                        }
                    } else if (item.equals(this.fromField)) {
                        this.toField.setSelected(false);
                        this.variantList.setSelected(false);
                        item.setSelected(true);
                        Navigator.setInputMode(Strings.inputMode);
                    } else if (item.equals(this.toField)) {
                        this.fromField.setSelected(false);
                        this.variantList.setSelected(false);
                        item.setSelected(true);
                        Navigator.setInputMode(Strings.inputMode);
                    }
                }
            }
            if (this.fromField.isFocused()) {
                if (this.pendingKey != 0) {
                    this.fromField.pressKey(this.pendingKey);
                    // key becomes the deferred command so StationPickScreen gets it in place of
                    // the polled key code.
                    key = this.pendingKey;
                } else {
                    this.fromField.update();
                }
                // Any change to the text moves the edit to the station picker: screen 10 for the
                // from field, 11 for the to field, with caret and key passed through setPending.
                if (!this.fromField.getText().equals(this.fromName)) {
                    StationPickScreen.setPending(this.fromField.getCaret(), key);
                    Navigator.showScreen(10);
                }
            } else if (this.toField.isFocused()) {
                if (this.pendingKey != 0) {
                    this.toField.pressKey(this.pendingKey);
                    key = this.pendingKey;
                } else {
                    this.toField.update();
                }
                if (!this.toField.getText().equals(this.toName)) {
                    StationPickScreen.setPending(this.toField.getCaret(), key);
                    Navigator.showScreen(11);
                }
            } else if (this.variantList.isFocused()) {
                this.variantList.update();
            } else {
                // With nothing focused the variants are only laid out again.
                this.variantList.refreshLayout();
            }
            this.pendingKey = 0;
        } catch (Exception ex) {
        }
    }

    private void activateSelection() {
        if (this.fromField.isFocused()) {
            // Key 0 is passed because no key press started this edit.
            StationPickScreen.setPending(this.fromField.getCaret(), 0);
            Navigator.showScreen(10);
        } else if (this.toField.isFocused()) {
            StationPickScreen.setPending(this.toField.getCaret(), 0);
            Navigator.showScreen(11);
        } else if (this.variantList.isFocused()) {
            this.saveSelection();
            RouteFinder.getInstance().setExtra(this.variantList.selectedIndex);
            RouteDetailsForm.openStop(-1);
        }
    }

    private void saveSelection() {
        RouteSetupScreen.fromSelectedIndex = this.fromField.getCaret();
        RouteSetupScreen.toSelectedIndex = this.toField.getCaret();
        // Stores the selected variant, which buildVariantList selects again on return.
        RouteFinder.getInstance().setExtra(this.variantList.selectedIndex);
        // Recorded so init keeps the saved carets and focus only for the same pair of names.
        RouteSetupScreen.lastRouteKey = (this.fromName.hashCode() ^ this.toName.hashCode());
        // If none is focused, selectedField keeps its earlier value.
        if (this.fromField.isFocused()) {
            RouteSetupScreen.selectedField = 0;
        } else if (this.toField.isFocused()) {
            RouteSetupScreen.selectedField = 1;
        } else if (this.variantList.isFocused()) {
            RouteSetupScreen.selectedField = 2;
        }
    }
}
