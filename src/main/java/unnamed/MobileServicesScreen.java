/*
 * Builds a scrollable menu screen with a search field, a button, and rows of links to mobile web
 * services and apps. It turns the chosen row into a URL, publishes it through Strings.target and
 * switches to screen 20. init lays out the items and records, in static fields, the list positions
 * of the link rows; openSearch compares the current selection against those positions to pick the
 * URL. update polls keys on each tick and copies the field's text and caret into static fields,
 * and the 0 key also stores the selection, so init can restore all three when the screen is built
 * again. handleCommand routes soft commands to the same actions.
 */
package unnamed;

import java.util.Vector;

public final class MobileServicesScreen extends BaseScreen {

    /**
     * Static, so the value outlives this instance; update writes it on key 48 and init reselects
     * it.
     */
    private static int selectedIndex = 0;
    /**
     * Holds the list position of the button (init sets it to 1), which openSearch treats the same
     * as the field at position 0.
     */
    private static int separatorIndex = 0;
    /**
     * The link positions are recomputed on each init, because the number of wrapped heading and
     * description lines depends on the screen width.
     */
    private static int portalIndex = 0;
    private static int allServicesIndex = 0;
    private static int mapsIndex = 0;
    private static int photosIndex = 0;
    private static int mailIndex = 0;
    private TextInputField searchForm = null;
    /**
     * Static and rewritten on every update tick, so init can put the last typed query and caret
     * back into a newly built field.
     */
    private static String queryText = "";
    private static int caretPosition = 0;

    public MobileServicesScreen(int screenId, int width, int height) {
        super(0, 0, screenId, width, height);
    }

    public final void init() {

        this.centerIcon = true;
        this.title = null;
        this.showTitle = false;
        this.showSeparator = false;

        // A new list is made on each init, so items from an earlier build are never reused.
        this.list = new ScrollList(this.x, this.y, this.width, this.height, false);
        this.list.items.removeAllElements();

        TextItem separatorItem = new TextItem("", 2);
        separatorItem.setSelectable(false);

        this.searchForm = new TextInputField("", null, 65563, 65538);
        this.searchForm.setParent(this.list);
        this.searchForm.hideLabel();
        
        // This restores the text and caret saved by update, so a query typed before leaving is
        // shown again.
        if (queryText != null && 0 < queryText.length()) {
            this.searchForm.setText(queryText);
            this.searchForm.setCaret(caretPosition);
        }
        
        this.searchForm.enableSymbols();
        this.searchForm.stopPredictive();
        this.searchForm.useSymbolMode();
        this.searchForm.setSelected(true);
        this.searchForm.commitPending(false);

        FocusButton startButton = new FocusButton();

        Item[] servicesTitle = this.createTextItems("<b>Мобильные сервисы:</b>");

        TextItem portalLink = new TextItem("<font color=\"#001ae0\"><u>Мобильный портал</u></font>", 65564, 65538, 2);
        TextItem allServicesLink = new TextItem("<font color=\"#001ae0\"><u>Все сервисы</u></font>", 65564, 65538, 2);
        Item[] appsTitle = this.createTextItems("<b>Мобильные приложения:</b>");
        TextItem mapsLink = new TextItem("<font color=\"#001ae0\"><u>Яндекс.Карты</u></font>", 65561, 65538, 2);
        Item[] mapsText = this.createTextItems("Карты с пробками у вас на ладони");
        TextItem photosLink = new TextItem("<font color=\"#001ae0\"><u>Яндекс.Фотки</u></font>", 65561, 65538, 2);
        Item[] photosText = this.createTextItems("Приложение для отправки фоток");
        TextItem mailLink = new TextItem("<font color=\"#001ae0\"><u>Яндекс.Почта</u></font>", 65561, 65538, 2);
        Item[] mailText = this.createTextItems("Мобильная почта и мессенджер для общительных");

        // itemIndex counts every item added, so it always equals the position of the next item;
        // the link indices are read from it.
        int itemIndex = 0;
        this.list.addItem(this.searchForm);
        itemIndex++;
        this.list.addItem(startButton);
        itemIndex++;
        MobileServicesScreen.separatorIndex = 1;
        this.list.addItem(separatorItem);
        itemIndex++;

        for (int i = 0; i < servicesTitle.length; ++i) {
            servicesTitle[i].setSelectable(false);
            this.list.addItem(servicesTitle[i]);
            itemIndex++;
        }

        this.list.addItem(portalLink);
        
        // Read before the increment, so it equals the portal link's own position; if the heading
        // wraps to one line, items 0 to 3 come first, making portalIndex 4 and allServicesIndex 5.
        MobileServicesScreen.portalIndex = itemIndex;
        itemIndex++;
        this.list.addItem(allServicesLink);

        MobileServicesScreen.allServicesIndex = itemIndex;
        itemIndex++;
        this.list.addItem(separatorItem);
        itemIndex++;

        for (int i = 0; i < appsTitle.length; ++i) {
            appsTitle[i].setSelectable(false);
            this.list.addItem(appsTitle[i]);
            itemIndex++;
        }

        this.list.addItem(mapsLink);

        MobileServicesScreen.mapsIndex = itemIndex;
        itemIndex++;

        for (int i = 0; i < mapsText.length; ++i) {
            this.list.addItem(mapsText[i]);
            itemIndex++;
        }

        this.list.addItem(photosLink);

        MobileServicesScreen.photosIndex = itemIndex;
        itemIndex++;

        for (int i = 0; i < photosText.length; ++i) {
            this.list.addItem(photosText[i]);
            itemIndex++;
        }

        this.list.addItem(mailLink);

        // itemIndex is not advanced after this point because no later position is recorded.
        MobileServicesScreen.mailIndex = itemIndex;

        for (int i = 0; i < mailText.length; ++i) {
            this.list.addItem(mailText[i]);
        }

        this.list.layoutItems();
        this.list.setSelected(true);
        Navigator.setCommands(65543, 65538);
        // This restores the row saved when the 0 key left the screen. It runs after layoutItems, once
        // all items are in place.
        this.list.selectIndex(selectedIndex);
    }

    /**
     * Five command codes all start the action for the selected row, 65538 leaves for the screen in
     * okCommand, and 65544 is passed on to the search field.
     */
    public final void handleCommand(int command) {
        switch (command) {
            case 65537:
            case 65543:
            case 65561:
            case 65563:
            case 65564:
                this.openSearch();
                return;
            case 65538:
                Navigator.showScreen(this.okCommand);
                return;
            case 65544:
                this.searchForm.handleCommand(65544);
                break;
        }
    }

    public final void update() {
        try {

            // Key 8 starts the action for the selected row. Key 48 leaves for screen 19 only when
            // the field is not editing, the virtual keyboard is closed and the key is not held, so
            // typing a zero does not navigate away.
            switch (Navigator.getKeyCode()) {
                case 8:
                    this.openSearch();
                    break;
                case 48:
                    if (!this.searchForm.isEditing() && !Navigator.isBusy() && !Navigator.isRepeatMode()) {
                        // The selection is saved before switching so that init can reselect
                        // it on return.
                        selectedIndex = this.list.selectedIndex;
                        Navigator.showScreen(19);
                        return;
                    }
                    break;
            }
            // The list only handles its own input after key 8 and key 48 have been checked;
            // returning on 48 skips both the list update and the text save below.
            this.list.update();

            // Copied on every tick, so leaving by any route keeps the latest text and caret.
            queryText = this.searchForm.getText();
            caretPosition = this.searchForm.getCaret();
        } catch (Exception e) {}
    }

    /**
     * Builds the target URL from the selected row: the search field and button give a query URL,
     * the link rows give fixed addresses, and any non-matching row leaves the URL empty.
     */
    private void openSearch() {
        try {
            String url = "";
            
            int index = this.list.selectedIndex;

            // the search field or the button next to it starts a search query
            if (index == 0 || index == MobileServicesScreen.separatorIndex) {

                String query = this.searchForm.getText();

                url = "http://md.ya.ru/search?app=ymetro&query=" + CharUtil.urlEncode(query);

                CellInfo ci;
                String cellPart = "";
                
                // Cell parameters are appended only when cell info is available, lac is not -1,
                // and the country and operator codes are nonzero; otherwise cellPart stays empty
                // and the URL carries only the query.
                if (((ci = CharUtil.getCellInfo()) != null) && (ci.lac != -1) && (ci.countryCode != 0) && (ci.operatorCode != 0)) {
                    StringBuffer buf = new StringBuffer();

                    buf.append("&operatorid=");
                    buf.append(ci.operatorCode);
                    buf.append("&cellid=");
                    buf.append(ci.cellId);
                    buf.append("&countrycode=");
                    buf.append(ci.countryCode);
                    buf.append("&lac=");
                    buf.append(ci.lac);

                    cellPart = buf.toString();
                }

                url = url + cellPart;

            } else {
            	// Heading and description rows match none of the recorded positions, so for them
            	// url stays empty.
            	if (index == MobileServicesScreen.mapsIndex) {
            		url = "http://md.ya.ru/ymm/?app=ymetro";
            	} else if (index == MobileServicesScreen.photosIndex) {
            		url = "http://md.ya.ru/ymf/?app=ymetro";
            	} else if (index == MobileServicesScreen.mailIndex) {
            		url = "http://md.ya.ru/ymail/?app=ymetro";
            	} else if (index == MobileServicesScreen.portalIndex) {
            		url = "http://md.ya.ru/?app=ymetro";
            	} else if (index == MobileServicesScreen.allServicesIndex) {
            		url = "http://md.ya.ru/all.xml?app=ymetro";
            	}
            }
            
            // Appended with "&" whenever clid is not -1, because each URL built above already has
            // a query string.
            if (CharUtil.clid != -1) {
    			url += "&clid=" + CharUtil.clid;
    		}
            
            // The URL is handed over through a shared static field before screen 20 is shown.
            Strings.target = url;
            Navigator.showScreen(20);
        } catch (Exception e) {}
    }
    
    
    /**
     * Wraps text to the usable width and returns one non-selectable item per line, so a long
     * heading or description may take several list rows.
     */
    private Item[] createTextItems(String text) {
        Vector splitTexts = null;
        
        try
        {
        	int scrollBarWidth = ScrollList.getScrollBarWidth();        
        	// The usable width is the screen width minus the scroll bar width, the text height and
        	// 3 pixels; with width 240, a 6-pixel bar and text height 16, that gives 215.
        	splitTexts = CharUtil.wrapText(text, this.getWidth() - scrollBarWidth - this.getTextHeight() - 3);
        }
        catch (Exception e) {}

        // The list is sized from the lines wrapText returns, one non-selectable TextItem per
        // line.
        Item[] returnItems = new Item[splitTexts.size()];

        for (int i = 0; i < splitTexts.size(); i++) {
            // Each element of the wrapped result is itself a Vector, and it is passed whole to the
            // TextItem constructor.
            TextItem item = new TextItem((Vector) splitTexts.elementAt(i));
            item.setSelectable(false);
            returnItems[i] = item;
        }

        return returnItems;
    }
}
