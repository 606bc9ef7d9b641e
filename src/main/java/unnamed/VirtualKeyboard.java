/*
 * Draws an on-screen keyboard under a title bar and turns taps into characters for a CharListener.
 * setLayout flattens one of the static label grids into KeyItems with pixel boxes, merging equal
 * neighbouring labels into wider keys. The pointer handlers track the key under the finger and
 * send its character only when the finger is released over the key it pressed. The layout-switch
 * keys rebuild the grid instead of sending a character. A press outside the keys and outside the
 * close area starts dragging the parent ScrollList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Virtual keyboard item.
 */
public final class VirtualKeyboard extends Item {

    /**
     * The single grid that currentLayout returns when numeric is false. Each of its rows has 12
     * labels.
     */
    private static final String[][][] cyrillicLayouts = {
        {{"\u0439","\u0446","\u0443","\u043A","\u0435","\u043D","\u0433","\u0448","\u0449","\u0437","\u0445","<-"}, {"\u0444","\u044B","\u0432","\u0430","\u043F","\u0440","\u043E","\u043B","\u0434","\u0436","\u044D", "Ok"}, {"\u044F","\u0447","\u0441","\u043C","\u0438","\u0442","\u044C","\u0431","\u044E","\u044A", " ", " "}}
    };

    /**
     * Indexed by modifiers: 0 and 1 are the letter grids, and 4 is the symbols grid that flipBits
     * 1 selects (1 << 2). Every row must hold as many labels as its grid's first row, since
     * setLayout and updateSize take the column count from row 0.
     */
    private static final String[][][] layouts = {
        /* Digits and Cyrillic */
        {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<-"}, {"\u0439","\u0446","\u0443","\u043A","\u0435","\u043D","\u0433","\u0448","\u0449","\u0437","\u0445"}, {"\u0444","\u044B","\u0432","\u0430","\u043F","\u0440","\u043E","\u043B","\u0434","\u0436", "Ok"}, {"\u044F","\u0447","\u0441","\u043C","\u0438","\u0442","\u044C","\u0431","\u044E","\u044D","\u044A"}, {"Eng", "Eng", " ", " ", " ", " ", " ", "%#&", "%#&", ",", "."}},
        /* Digits and Latin */
        {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<-"}, {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "'"}, {"a", "s", "d", "f", "g", "h", "j", "k", "l", ";", "Ok"}, {"/", "z", "x", "c", "v", "b", "n", "m", ",", ".", "?"}, {"\u0420\u0443\u0441", "\u0420\u0443\u0441", " ", " ", " ", " ", " ", "%#&", "%#&", ":", "!"}},
        {new String[0]},
        {new String[0]},
        /* Symbols */
        {{".", ",", "?", "!", "'", "\"", "~", "#","@","\\", "<-"}, {"/", "_", ";", "+", "-", "*", "=", "%", "&", "<", ">"}, {"\u0420\u0443\u0441", "\u0420\u0443\u0441", "En", ":", "$", "[", "]", "{", "}", "(", ")"}}
    };

    private CharListener keyListener;
    private int modifiers; // index of the current layout
    /**
     * The 2 bit of the last state passed to setLayout, which the language keys OR back into
     * modifiers.
     */
    private int shiftMode;

    private Vector keys = new Vector(55);
    /**
     * Full height including the title bar, cached by updateSize and returned by getHeight.
     */
    private int height;

    private int keySize;

    private boolean numeric;

    /**
     * Key under the finger, highlighted and drawn as a preview above the key area.
     */
    private KeyItem pressedKey = null;

    private boolean dragging = false;
    /**
     * Press point relative to the item, used as the grab offset while dragging the parent.
     */
    private int dragX, dragY;

    public VirtualKeyboard(CharListener listener, boolean numeric, int position, int border) {
        setSelectable(true);
        if((border & 1) == 1) border -= 1;
        // An odd border is rounded down to even before it widens each key: font height 14 and
        // border 3 give keySize 14 + 2 + 2 = 18.
        keySize = FontUtil.fontHeight() + 2 + border;
        this.numeric = numeric;
        setLayout(position, 0, 0);
        updateSize();
        this.keyListener = listener;
        shiftMode = 0;
        return;
    }

    public final void paint(Graphics g) {
        int x = getX(), y = getY();
        g.setClip(x, y, getWidth(), height);
        //Top bar
        g.setColor(0xA9D0A9);
        g.fillRect(x, y, getWidth(), FontUtil.fontHeight() - 1);
        FontUtil.drawString(g, "\u041A\u043B\u0430\u0432\u0438\u0430\u0442\u0443\u0440\u0430", x + 4, y - 1, 0x000000, (byte) 1);
        Image img;
        if((img = ImageCache.loadImage(15)) != null) g.drawImage(img, x + getWidth() - 14, y + 5, Graphics.TOP | Graphics.LEFT);
        // Draw keys
        int top = y + (FontUtil.fontHeight() - 1), left = x;
        int size = keys.size();
        for(int k = 0; k < size; k++) {
            KeyItem item = (KeyItem) keys.elementAt(k);
            g.setColor(0xA9D0A9);
            int x2 = left + item.x, y2 = top + item.y;
            g.drawRect(x2, y2, item.width, item.height);
            // A pressed key fills 0xA000 with white text; otherwise kind -1 fills white and other
            // kinds 0xFFFFC0.
            g.setColor(item.isDown() ? 0xA000 : item.kind == -1 ? 0xFFFFFF : 0xFFFFC0);
            g.fillRect(x2 + 1, y2 + 1, item.width - 1, item.height - 1);
            int color = item.isDown() ? 0xffffff : 0;
            // Kinds below 3 draw their label. 4 and 5 draw a left arrow, with 5 adding a short
            // upright, and 3 draws a boxed "A".
            if(item.kind < 3) FontUtil.drawString(g, item.label, x2 + item.labelX, y2 + item.labelY, color);
            else
            switch(item.kind) {
            case 4: // backspace
            case 5: // enter
                g.setColor(color);
                int midY = y2 + (item.height >> 1);
                // Example: key width 18 gives an arrow 13 wide starting 5 pixels in, with a head 4
                // long and 2 pixels to each side.
                int width = (item.width * 3) >> 2;
                int arrowX = x2 + item.width - width;
                int head = width / 3;
                g.drawLine(arrowX, midY, x2+width, midY);
                g.drawLine(arrowX, midY, arrowX+head, midY+(head>>1));
                g.drawLine(arrowX, midY, arrowX+head, midY-(head>>1));
                if(item.kind == 5) g.fillRect(x2 + width, midY - 3, 2, 4);
                break;
            case 3:
                int textWidth = FontUtil.stringWidth("A");
                x2 += (item.width - textWidth) >> 1; y2 += item.labelY;
                x2++; y2++; //shift the Latin A a bit down and right

                FontUtil.drawString(g, "A", x2, y2, color);
                g.setColor(color);
                g.drawRect(x2 - 1, y2 + 2, textWidth + 1, FontUtil.fontHeight() - 4);
                break;
            }
        }
        // Show the pressed key above the keyboard
        KeyItem selected = pressedKey;
        if(pressedKey == null) return;
        g.setColor(0x009900);
        int w = selected.width, h = selected.height;
        // The preview has the pressed key's size, is centred horizontally and sits just above the
        // key area.
        int previewX = left + ((getWidth() - w) >> 1), previewY = top - h;
        g.fillRect(previewX, top - selected.height, selected.width, selected.height);
        FontUtil.drawString(g, selected.label, previewX + ((w - FontUtil.stringWidth(selected.label, (byte) 1)) >> 1), previewY+1, 0xffffff, (byte) 1);
        return;
    }

    private String[][][] currentLayout() {
        if(numeric) return layouts;
        else return cyrillicLayouts;
    }

    private KeyItem keyAt(int px, int py) {
        // Points in the title bar hit no key. Otherwise the first key whose box holds the point
        // wins, and boxes include their right and bottom edges, so a shared edge goes to the
        // earlier key.
        if(py < FontUtil.fontHeight() - 1) return null;
        int y = py - (FontUtil.fontHeight() - 1);
        VirtualKeyboard keyboard = this;
        int i = 0, n = keyboard.keys.size();
        Vector items = keyboard.keys;
        while(i < n) {
            KeyItem k = (KeyItem) items.elementAt(i);
            if(contains(k.x, k.y, k.width, k.height, px, y)) return k;
            i++;
        }
        return null;
    }

    private static boolean contains(int x, int y, int w, int h, int px, int py) {
        if(px < x || px > x + w || py < y || py > y + h) return false;
        return true;
    }

    public final void pointerPressed(int px, int py) {
        px -= getX(); py -= getY();
        KeyItem key = keyAt(px, py);
        pressedKey = key;
        if(key != null) {
            dragging = false;
            key.pressed = true;
            return;
        }
        // The close area is a 12x12 box, 16 pixels in from the right and 3 from the top.
        if(contains(getWidth() - 16, 3, 12, 12, px, py)) { Navigator.close(); return; }
        dragging = true; dragX = px; dragY = py;
    }

    public final void pointerReleased(int px, int py) {
        px -= getX(); py -= getY();
        dragging = false;
        KeyItem key = keyAt(px, py);
        // A character or layout switch happens only when the release lands on the key that was
        // pressed. The pressed flags of both keys are cleared either way.
        if(pressedKey != null) {
            if(key == pressedKey) {
                String label = key.label;
                if(label != null) {
                    if(label.equals("\u0420\u0443\u0441")) {
                        // The language keys restore the 2 bit from shiftMode; setLayout keeps only
                        // bit 0 of the type and the 2 bit of the state.
                        modifiers = modifiers & ~2 | shiftMode; // restore the shift bit
                        setLayout(0, modifiers, 0);
                    } else
                    if(label.startsWith("En")) {
                        modifiers = modifiers & ~2 | shiftMode; // restore the shift bit
                        setLayout(1, modifiers, 0);
                    } else
                    if(label.equals("Cl")) {
                        setLayout(modifiers, ~modifiers, 0); // toggle the shift bit
                    } else
                    if(label.equals("%#&")) {
                        setLayout(modifiers, modifiers, 1); // switch to symbols
                    } else
                    if(keyListener != null) {
                        // Backspace and Ok become '\b' and '\n'; any other label sends its first
                        // character, so a space key sends ' '.
                        if(label.equals("<-")) keyListener.onKeyChar('\b');
                        else if(label.equals("Ok"))
                            keyListener.onKeyChar('\n');
                        else keyListener.onKeyChar(label.charAt(0));
                    }
                }
            }
            pressedKey.pressed = false; pressedKey = null;
        }
        if(key != null) key.pressed = false;
    }

    public final void pointerDragged(int px, int py) {
        // While dragging, the parent ScrollList is moved by the grab offset and laid out again.
        // Otherwise the highlight follows the finger from key to key.
        if(dragging) {
            if(parent == null || !(parent instanceof ScrollList)) return;
            ScrollList drawer = (ScrollList) parent;
            drawer.setX(px - dragX);
            drawer.setY(py - dragY);
            drawer.layoutItems();
            return;
        }
        KeyItem key = keyAt(px - getX(), py - getY());
        if(pressedKey != null) pressedKey.pressed = false;
        if(key != null) key.pressed = true;
        pressedKey = key;
    }

    /**
     * Calculates layout depending on current type and state.
     * @param type 0 for Cyrillic, 1 for Latin
     * @param state layout whose shift bit is kept
     * @param flipBits when positive, selects the symbols layout
     */
    private void setLayout(int type, int state, int flipBits) {
        // Example: setLayout(1, 2, 0) gives modifiers 3 and shiftMode 2, while setLayout(m, m, 1)
        // gives modifiers 4, the symbols grid.
        shiftMode = state & 2;
        if(flipBits > 0) modifiers = ((flipBits & 3) << 2);
        else modifiers = type & 0x01 | state & 2;
        // Runs before the keys are built, so the size already matches the new grid.
        updateSize();
        int p = modifiers;
        keys.removeAllElements();
        int r = 0, rows = currentLayout()[p].length;
        int c = 0, cols = currentLayout()[p][0].length;
        int size = keySize;
        int left = 0, top = 0, ignoreSame = 0;
        String label;
        // equal neighbouring labels are merged into one wider key
        while(r < rows) {
            while(c < cols) {
                if(c < cols - 1 && (currentLayout()[p][r][c].equals(currentLayout()[p][r][c + 1]))) {
                    ignoreSame++; c++; left += size;
                } else {
                    label = currentLayout()[p][r][c];
                    KeyItem key = new KeyItem(label, left - (ignoreSame * size), top, size * (ignoreSame + 1), size);
                    if(shiftMode == 2 && "Cl".equals(label)) key.sticky = true;
                    // Kinds: 0 and 1 are the language keys, 2 symbols, 3 "Cl", 4 backspace and 5
                    // Ok; other labels keep KeyItem's own kind.
                    if(label.equals("\u0420\u0443\u0441")) key.kind = 0; else
                    if(label.startsWith("En")) key.kind = 1; else
                    if(label.equals("Cl")) key.kind = 3; else
                    if(label.equals("%#&")) key.kind = 2; else
                    if(label.equals("<-")) key.kind = 4; else
                    if(label.equals("Ok")) key.kind = 5;
                    keys.addElement(key); c++;
                    ignoreSame = 0; left += size;
                }
            }
            left = 0; c = 0; top += size; r++;
        }
        return;
    }

    private void updateSize() {
        // The width adds one pixel for the last border line, and the height adds the title bar.
        // Example: 11 columns, 5 rows, keySize 18 and font 14 give 199 by 104; the parent is
        // resized to match.
        setWidth(currentLayout()[modifiers][0].length * keySize + 1);
        height = currentLayout()[modifiers].length * keySize + FontUtil.fontHeight();
        setHeight(height);
        if(parent != null) {
            parent.setWidth(getWidth());
            parent.setHeight(height);
        }
    }

    public final int getHeight() {
        return height;
    }

}
