/*
 * Drives touch input through App.canvas pointer calls on the services page, the detail map's line
 * list and lists built directly. Each tap is sent while holding Navigator.renderLock, so the
 * render thread cannot run between the press and the release; a few frames follow so the app can
 * act. An @After hook closes whatever screen or keyboard a test opened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.yandex.metro.App;

/**
 * Touch on lists: taps that move the selection, presses after a drag, the virtual keyboard, the
 * bottom row; lists and menus with no row selected.
 */
public class TouchTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void closeKeyboard() {
        Navigator.close();
    }

    /** A row of the services page by the index the page stored for it. */
    private static Item row(String index, int below) {
        // Looks up the static int field the page named by index and counts below rows past it; -1
        // is the row above.
        return (Item) Phone.screen().list.items.elementAt(Phone.getInt(MobileServicesScreen.class, index) + below);
    }

    private static void tap(Item item) {
        synchronized (Navigator.renderLock) {
            // Ten pixels in and five down places the point inside the item.
            App.canvas.pointerPressed(item.getX() + 10, item.getY() + 5);
            App.canvas.pointerReleased(item.getX() + 10, item.getY() + 5);
        }
        Phone.frames(3);
    }

    @Test
    public void tapOnARowBelowAFieldGivesTheRowItsCommands() {
        ServicesTest.page();
        Phone.type("abc");
        // Once text is typed, a tap on the row must move the soft keys to that row's own command
        // sets.
        Item row = row("portalIndex", 0);
        tap(row);
        assertSame(row.menuId, Phone.get(Navigator.class, "leftCommands"));
        assertSame(row.defaultCommands, Phone.get(Navigator.class, "rightCommands"));
    }

    @Test
    public void pressAfterADragElsewhereIsNoTap() {
        ServicesTest.page();
        Item title = row("portalIndex", -1), row = row("portalIndex", 0);
        Strings.target = null;
        synchronized (Navigator.renderLock) {
            // The press starts on the title row and the drag ends on a link row, so the release is
            // no tap and no link opens.
            App.canvas.pointerPressed(title.getX() + 10, title.getY() + 5);
            App.canvas.pointerDragged(row.getX() + 10, row.getY() + 5);
            App.canvas.pointerReleased(row.getX() + 10, row.getY() + 5);
        }
        Phone.frames(3);
        assertNull("a drag is no tap", Strings.target);
        synchronized (Navigator.renderLock) {
            // A press with no release must open nothing yet.
            App.canvas.pointerPressed(row.getX() + 10, row.getY() + 5);
        }
        Phone.frames(3);
        assertNull("a press alone is no tap", Strings.target);
        synchronized (Navigator.renderLock) {
            // The release clears the press so the next test starts with the pointer up.
            App.canvas.pointerReleased(row.getX() + 10, row.getY() + 5);
        }
    }

    @Test
    public void zeroOnTheVirtualKeyboardGoesIntoTheEmptyField() {
        ServicesTest.page();
        TextInputField field = (TextInputField) Phone.get(Phone.screen(), "searchForm");
        // The tap opens the virtual keyboard, and its 0 key must type into the empty field.
        tap(field);
        InputTest.tap("0");
        assertEquals(35, Navigator.getCurrentScreen());
        assertEquals("0", field.getText());
    }

    @Test
    public void arrowsAndSoftKeysWithNoRowSelectedSelectNothing() {
        // An empty list keeps selectedIndex at -1 when moved either way, and a menu with no items
        // reports code 0xffff.
        ScrollList list = new ScrollList(false);
        list.navigate(true);
        list.navigate(false);
        assertEquals(-1, list.selectedIndex);
        assertEquals(0xffff, new ItemMenu(null, true).getSelectedCode());
    }

    @Test
    public void lineChoiceRowStandsAtTheBottom() {
        Phone.detailMap();
        // '*' on the detail map opens the line list; its line-choice row is last and its bottom
        // edge meets the list's bottom edge.
        Phone.press('*');
        ScrollList list = Phone.screen().list;
        Item row = (Item) Phone.get(Phone.screen(), "chooseLineItem");
        assertSame(row, list.items.lastElement());
        assertEquals(list.getY() + list.getHeight(), row.getY() + row.getHeight());
    }
}
