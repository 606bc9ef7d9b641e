/*
 * Exercises the find-station field's text entry: multi-tap letters, predictive key input, direct
 * keyboard characters, the on-screen virtual keyboard and the static key encoding. Tests reach the
 * field through picker, then read its text and caret and the station list's selection. The After
 * hook switches predictive input off and calls Navigator.close, because both live in static state
 * that would otherwise carry into the next test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.yandex.metro.App;

/** Typing station names: multi-tap, predictive keys, keyboard letters and the virtual keyboard. */
public class InputTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void keysOnly() {
        CharUtil.predictiveEnabled = false;
        Navigator.close();
    }

    /** The find-station screen's field, with its station list. */
    private static TextInputField picker() {
        Phone.detailMap();
        Phone.press('*');
        assertEquals(23, Navigator.getCurrentScreen());
        // fromItem is the field that the find screen's keys type into.
        return (TextInputField) Phone.get(Phone.screen(), "fromItem");
    }

    private static String chosen() {
        ScrollList list = (ScrollList) Phone.get(Phone.screen(), "stationList");
        return ((LineBadge) list.items.elementAt(list.selectedIndex)).label;
    }

    @Test
    public void multiTapCyclesCommitsOnPauseOrAnotherKeyAndHeldGivesTheDigit() {
        TextInputField field = picker();
        Phone.press('2', '2');
        assertEquals("б", field.getText());
        assertEquals("the letter is still open", 0, field.getCaret());
        // Six presses in all give 'а' again, so the cycle for '2' has five entries: four letters
        // and then the digit.
        Phone.press('2', '2', '2', '2');
        assertEquals("past the digit it wraps", "а", field.getText());
        Phone.frames(12);
        assertEquals("a pause commits it", 1, field.getCaret());
        // '5' commits the letter from four presses of '7' without a pause and opens its own
        // letter.
        Phone.press('7', '7', '7', '7', '5');
        assertEquals("another key commits", "ачм", field.getText());
        Phone.press('6');
        // keyRepeated, sent under the lock, stands in for holding '6' right after its press.
        synchronized (Navigator.renderLock) {
            App.canvas.keyRepeated('6');
        }
        Phone.frames(12);
        assertEquals("a held key gives its last letter", "ачм6", field.getText());
        // Two LEFTs move the caret from 4 to 2. RIGHT_SOFT then deletes the character before it,
        // the 'ч' at index 1, leaving the caret at 1.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals("clear takes the letter before the caret", "ам6", field.getText());
        assertEquals(1, field.getCaret());
    }

    @Test
    public void predictiveKeysShowTheMatchedPrefixAndBackspaceTakesOneKey() {
        // Predictive mode is switched on before picker, so the field starts in it.
        CharUtil.predictiveEnabled = true;
        TextInputField field = picker();
        Phone.press('5');
        assertEquals("н", field.getText().toLowerCase());
        Phone.press('3');
        assertEquals("не", field.getText().toLowerCase());
        assertEquals("Майдан Незалежности", chosen());
        // No station name goes on with '1' after 'не', so the key is ignored.
        Phone.press('1');
        assertEquals("a key no word goes on with is dropped", "не", field.getText().toLowerCase());
        // RIGHT_SOFT removes one key press, which here is one letter.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("н", field.getText().toLowerCase());

        // A real letter leaves predictive mode, so the next '2' acts as multi-tap and gives 'а'.
        Phone.type("а");
        assertEquals("a letter turns predictive off", "а", field.getText());
        Phone.press('2');
        assertEquals("аа", field.getText());
    }

    @Test
    public void keyboardLettersOfBothAlphabetsTypeDirectly() {
        TextInputField field = picker();
        Phone.type("КРЕ");
        assertEquals("кре", field.getText());
        assertEquals("Крещатик", chosen());
        // Latin letters and a space are accepted even though no station matches them.
        Phone.type(" dz");
        assertEquals("кре dz", field.getText());
    }

    private static KeyItem key(VirtualKeyboard keyboard, String label) {
        // Looks the key up by label in the keyboard's private keys vector. If the label is absent,
        // it fails with that label.
        Vector keys = (Vector) Phone.get(keyboard, "keys");
        for (int i = 0; i < keys.size(); i++) {
            if (((KeyItem) keys.elementAt(i)).label.equals(label)) return (KeyItem) keys.elementAt(i);
        }
        throw new AssertionError(label);
    }

    /** Taps a key of the open keyboard where the canvas shows it. */
    static void tap(String label) {
        VirtualKeyboard keyboard = (VirtualKeyboard) Phone.get(Navigator.class, "keyboard");
        KeyItem key = key(keyboard, label);
        // Key positions are relative to the area under a title bar one font height tall, less one
        // pixel. The tap hits the key's centre.
        int x = keyboard.getX() + key.x + key.width / 2, y = keyboard.getY() + FontUtil.fontHeight() - 1 + key.y + key.height / 2;
        // Press and release are sent in one locked block, so a single frame sees the whole tap.
        synchronized (Navigator.renderLock) {
            App.canvas.pointerPressed(x, y);
            App.canvas.pointerReleased(x, y);
        }
        Phone.frames(2);
    }

    @Test
    public void virtualKeyboardTypesIntoTheFocusedFieldMovesAndCloses() {
        TextInputField field = picker();
        synchronized (Navigator.renderLock) {
            // A tap inside the field opens the virtual keyboard, and Navigator then reports busy.
            App.canvas.pointerPressed(field.getX() + 40, field.getY() + 5);
            App.canvas.pointerReleased(field.getX() + 40, field.getY() + 5);
        }
        Phone.frames(2);
        assertTrue(Navigator.isBusy());
        tap("л");
        tap("ы");
        tap("б");
        // '<-' deletes the last tapped letter, so л, ы, б leaves лы.
        tap("<-");
        assertEquals("лы", field.getText());
        assertEquals("Лыбедская", chosen());

        VirtualKeyboard keyboard = (VirtualKeyboard) Phone.get(Navigator.class, "keyboard");
        // y is the keyboard's top plus 3, which is on its title bar. Dragging 30 pixels down must
        // give y + 27, so the top moves by the full drag.
        int x = keyboard.getX() + 20, y = keyboard.getY() + 3;
        synchronized (Navigator.renderLock) {
            App.canvas.pointerPressed(x, y);
            App.canvas.pointerDragged(x + 7, y + 30);
            App.canvas.pointerReleased(x + 7, y + 30);
        }
        assertEquals("the title bar drags it", y + 27, keyboard.getY());
        // The close control is taken as 10 pixels in from the right edge and 8 down the title bar;
        // tapping it must close the keyboard.
        int closeX = keyboard.getX() + keyboard.getWidth() - 10, closeY = keyboard.getY() + 8;
        synchronized (Navigator.renderLock) {
            App.canvas.pointerPressed(closeX, closeY);
            App.canvas.pointerReleased(closeX, closeY);
        }
        assertFalse(Navigator.isBusy());

        synchronized (Navigator.renderLock) {
            App.canvas.pointerPressed(field.getX() + 40, field.getY() + 5);
            App.canvas.pointerReleased(field.getX() + 40, field.getY() + 5);
        }
        Phone.frames(2);
        // Ok on the reopened keyboard chooses the station currently selected for 'лы' and shows it
        // on the map.
        tap("Ok");
        assertEquals("Ok selects the station", 4, Navigator.getCurrentScreen());
        assertEquals(Phone.node("Лыбедская").id, Phone.getInt(MapScreen.class, "selectedId"));
    }

    @Test
    public void digitKeysOfLetters() {
        // Each character maps to its key number. In the arrays, a space gives 0, '@' gives -1 and
        // '.' gives 1. The second argument is true for the Latin text.
        assertArrayEquals(new byte[] { 3, 4, 4, 2 }, TextInputField.encodeKeys("Ёлка", false));
        assertArrayEquals(new byte[] { 8, 0, 6, -1 }, TextInputField.encodeKeys("ы р@", false));
        assertArrayEquals(new byte[] { 2, 5, 9, 1 }, TextInputField.encodeKeys("Bkz.", true));
    }
}
