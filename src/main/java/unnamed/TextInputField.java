/*
 * Implements a one-line text field for keypad and touch entry. Each frame, update reads one key
 * code, or the code passed to pressKey. A digit key either adds to keyBuffer and shows the prefix
 * of the first dictionary word that matches, in predictive mode, or cycles through the letters of
 * that key, in multi-tap mode. In multi-tap, a letter pending for more than 10 frames of
 * App.frameCount is committed. Character codes insert directly and turn predictive mode off; codes
 * 2, 5 and 65544 move the caret left, right, or delete. paint draws the background, label, text,
 * the pending letter or caret, and the frame. The menu switches to a backspace command once the
 * caret is past the start.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/******************************************************************************/
public final class TextInputField extends Item
{
    /**************************************************************************/
    private int caret, typedWidth, blinkCounter, scrollX, maxTextWidth;
    /**
     * getText returns textString; each editing path refreshes it from text after a change.
     */
    private String label, textString;
    private StringBuffer text;
    /**
     * keyPending means a multi-tap letter sits at the caret and the caret has not moved past it.
     * replacing means the next letter overwrites the character at the caret. predictive marks text
     * given by setText that the next edit clears as a whole.
     */
    private boolean cursorVisible, keyPending, allowSymbols, replacing, showArrow, predictive;
    /**
     * update shows normalCommands only at caret 0 with no pending letter, and backspaceCommands
     * otherwise.
     */
    private MenuItem[] normalCommands, backspaceCommands;

    /**************************************************************************/
    public static String[] CYRILLIC_KEYS = Strings.cyrillicKeys;
    /**
     * currentKeys and encodeKeys both pick LATIN_KEYS when cyrillic is true and CYRILLIC_KEYS when
     * it is false, so the coding stays consistent.
     */
    private static String[] LATIN_KEYS = Strings.latinKeys;

    private boolean predictiveMode, cyrillic;
    /**
     * lastKeyTime is the frame of the last multi-tap digit. Integer.MAX_VALUE means none, so the
     * elapsed-frames test never passes. lastKey -99999 means no previous key.
     */
    private int lastKeyTime, keyIndex, lastKey;

    /**
     * The number of digits in use in keyBuffer.
     */
    private int bufferLength = 0;
    private int labelX, labelWidth, arrowWidth, lineHeight, textX, pendingKey, mode = 0;
    /**
     * Holds at most 50 key digits in predictive mode; a longer sequence overflows into the
     * exception that update swallows.
     */
    private byte[] keyBuffer = new byte[50];

    /**************************************************************************/
    public TextInputField(String defaultText, String label, int okCommand, int cancelCommand)
    {
        // These default commands become normalCommands.
        super(MenuItem.single(okCommand), MenuItem.single(cancelCommand));

        normalCommands    = defaultCommands;
        backspaceCommands = MenuItem.single(65544);

        this.label = label;

        lastKeyTime = Integer.MAX_VALUE; keyIndex = -1; lastKey = -99999;
        showArrow = true;
        lineHeight = FontUtil.fontHeight();
        arrowWidth = ImageCache.loadImage(1).getWidth();
        labelX     = x + 5;
        // The label column is as wide as the widest of the label and two fixed prefixes, plus 5,
        // so labelled fields line up; with no label it is 0.
        labelWidth = label == null ? 0 : (Math.max(FontUtil.stringWidth(label),
                     Math.max(FontUtil.stringWidth("\u041e\u0442"), FontUtil.stringWidth("\u0414\u043e"))) + 5);
        textX      = labelX + labelWidth + 5;

        // The caret starts after the default text.
        text = new StringBuffer(defaultText); textString = text.toString(); caret = text.length();
        pendingKey = 0; blinkCounter = 0; typedWidth = 0; predictive = false; scrollX = 0;
        layout();

        allowSymbols   = false;
        predictiveMode = CharUtil.predictiveEnabled;
        cyrillic       = false;
    }

    /**************************************************************************/
    public final void pressKey(int keyCode)
    {
        // Code 0 means no key in update, so it is dropped rather than overriding the Navigator
        // key.
        if (keyCode == 0) return;
        this.pendingKey = keyCode; update();
    }

    /**************************************************************************/
    public final void useSymbolMode() { mode = 1; }

    /**************************************************************************/
    private void layoutParts()
    {
        // Deletes one step back. Text given by setText is cleared as a whole. Predictive mode
        // drops the last digit and shows the shorter prefix. Otherwise the character before the
        // caret is removed.
        if (predictive) { commitPending(true); return; }

        if (text.length() > 0)
        {
            if (predictiveMode)
            {
                if (bufferLength > 0) bufferLength--;
                // For example, digits 2,3,4 drop to 2,3, and the text becomes the first two
                // characters of the first word that still matches.
                String matchedWord = (bufferLength > 0 ? findPrediction().substring(0, bufferLength) : "");

                typedWidth = matchedWord == null ? 0 : FontUtil.stringWidth(matchedWord);
                text = new StringBuffer(matchedWord); caret = bufferLength; textString = matchedWord;
                keyPending = false; replacing = true; clampScroll(); return;
            }

            // The caret first moves past a pending letter, so the deletion removes that letter.
            if (keyPending)
            {
                moveCaret(1);
            }

            keyPending = false; replacing = false; lastKey = 65544;
            if (text.length() > 0) text.deleteCharAt(Math.max(0, caret - 1));
            predictive = false;
            caret = Math.max(0, caret - 1);

            clampScroll(); textString = text.toString();
        }
    }

    /**************************************************************************/
    public final void commitPending(boolean forceDelete)
    {
        if (!predictive) return;
        // With forceDelete false only the flag is dropped, and the given text stays as ordinary
        // text.
        if (text.length() > 0 && forceDelete) { this.setText(""); keyPending = false; replacing = false; lastKey = 65544; }
        predictive = false;
    }

    /**************************************************************************/
    public final void handleCommand(int command)
    { switch (command)
    {
    case 65544: layoutParts(); break;
    }}

    /**************************************************************************/
    public final void update()
    {
        try
        {
        // Recomputed each frame because the field width may change.
        maxTextWidth = getWidth() - textX - arrowWidth - 2;

        // A key from pressKey wins over the Navigator's key and is used only once.
        int keyCode = pendingKey != 0 ? pendingKey : Navigator.getKeyCode(); pendingKey = 0;

        // Digits count only below 1000 characters and while the Navigator is not busy.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                && text.length() < 1000 && !Navigator.isBusy())
        {
            int index = keyCode - Canvas.KEY_NUM0;
            commitPending(true);

            if (predictiveMode)
            {
                // On a miss, findPrediction takes the digit back out of the buffer and the text
                // stays as it was.
                keyBuffer[bufferLength++] = (byte) index;
                String word = findPrediction();
                if (word != null)
                {
                    // The shown text is always the first bufferLength characters of the matching
                    // word, with the caret after them.
                    String matchedWord = word.substring(0, bufferLength);
                    typedWidth = matchedWord == null ? 0 : FontUtil.stringWidth(matchedWord);
                    text = new StringBuffer(matchedWord); caret = bufferLength; textString = matchedWord;
                    keyPending = false; replacing = true; clampScroll();
                }
            }
            else
            {
                // The same key cycles only while its letter is pending; after a held key the next
                // press starts a new letter.
                if (keyCode == lastKey && (keyPending || Navigator.isRepeatMode()))
                {
                    // A held key puts the key's last letter in place of the character at the caret
                    // and moves on, ending the pending letter. keyCode is set to 0 so the
                    // insertion below is skipped.
                    if (Navigator.isRepeatMode())
                    {
                        if (caret < text.length())
                        {
                            text.deleteCharAt(caret);

                            String keys = currentKeys()[index];
                            char repeated = keys.charAt(keys.length() - 1);
                            text.insert(caret, repeated); textString = text.toString();
                            moveCaret(1);
                        }

                        cursorVisible = true; keyPending = false; replacing = false;
                        keyCode = 0;
                    }
                    else
                    {
                         // The index wraps. For a 4-letter key it goes 0, 1, 2, 3, 0.
                         keyIndex++;
                         keyIndex %= currentKeys()[index].length();
                         keyPending = true; replacing = true;
                    }
                }
                else
                {
                    // A different digit while a letter is pending first moves the caret past that
                    // letter, which also commits it.
                    if (keyPending) { caret++; textString = text.toString(); }
                    keyIndex = 0; lastKey = keyCode; keyPending = true; replacing = false;
                }

                lastKeyTime = App.frameCount;

                if (keyCode != 0)
                {
                    // When replacing, the pending letter at the caret is overwritten; otherwise
                    // the first letter of the key is inserted.
                    String replacement = currentKeys()[index].substring(keyIndex, keyIndex + 1);
                    if (replacing) text.deleteCharAt(caret);
                    if (replacement != null) { text.insert(caret, replacement); textString = text.toString(); }
                }
                clampScroll();
            }
        }
        else
        {
            // Accepts direct characters: letters of both alphabets in either case, space, digits,
            // and, after enableSymbols, the listed punctuation.
            if ((keyCode >= '\u0430' && keyCode <= '\u044f') || keyCode == ' '
                    || (keyCode >= 'a' && keyCode <= 'z')   || (keyCode >= '\u0410' &&
                        keyCode <= '\u042f') || (keyCode >= 'A' && keyCode <= 'Z')
                    || ((char) keyCode >= '0' && (char) keyCode <= '9'
                    || (allowSymbols && ".,?!\"'~#@\\/_;+-*=%&<>:$[]{}()".indexOf((char) keyCode) >= 0)))
            {
                if (text.length() < 1000)
                {
                    // Any direct character turns predictive mode off for this field and drops the
                    // predicted text.
                    clearBuffer(); predictiveMode = false;

                    String letter;
                    // An uppercase code maps by its offset onto the same position in the lowercase
                    // string. For example, 'C' is offset 2 and gives "c".
                    if (keyCode >= '\u0430' && keyCode <= '\u044f') letter = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f".substring(keyCode - '\u0430', keyCode - '\u0430' + 1);
                    else if (keyCode >= '\u0410' && keyCode <= '\u042f') letter = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f".substring(keyCode - '\u0410', keyCode - '\u0410' + 1);
                    else if (keyCode >= 'a' && keyCode <= 'z') letter = "abcdefghijklmnopqrstuvwxyz".substring(keyCode - 'a', keyCode - 'a' + 1);
                    else if (keyCode >= 'A' && keyCode <= 'Z') letter = "abcdefghijklmnopqrstuvwxyz".substring(keyCode - 'A', keyCode - 'A' + 1);
                    else letter = String.valueOf((char) keyCode);

                    commitPending(true); text.insert(caret, letter); textString = text.toString();
                    moveCaret(1); cursorVisible = true;
                }
            }
            else if (keyCode == 2)
            {
                // In predictive mode, left clears the field instead of moving the caret.
                commitPending(false);
                if (!predictiveMode) { moveCaret(0); }
                else
                {
                    this.setText(""); keyPending = false; replacing = false; lastKey = 65544; predictive = false;
                }

                lastKey = 2; commitBuffer(); cursorVisible = true;
            }
            else if (keyCode == 5)
            {
                commitPending(false);
                if (!predictiveMode) { moveCaret(1); }
                lastKey = 5; commitBuffer(); cursorVisible = true;
            }
            else if (keyCode == 65544) { layoutParts(); cursorVisible = true; }
        }

        // A pending letter is committed more than 10 frames after its key. For example, a press at
        // frame 100 commits at frame 111, with the caret moved past it. Resetting lastKeyTime
        // makes this fire once per press.
        if (App.frameCount - lastKeyTime > 10)
        {
            lastKey = -99999; lastKeyTime = Integer.MAX_VALUE;
            caret   = Math.min(text.length(), caret + 1);
            keyPending = false; textString = text.toString();
        }

        // While a letter is pending or text is predicted, the cursor stays visible. Otherwise it
        // toggles every 4 frames, as blinkCounter counts from 1 to 4.
        if (keyPending || predictive) cursorVisible = true;
        else { if (blinkCounter > 3) { cursorVisible = !cursorVisible; blinkCounter = 0; } }
        blinkCounter++;}
        catch (Exception e) {}

        // Sits outside the try, so the commands are set even when a step above throws.
        Navigator.setCommands(menuId, caret <= 0 && !keyPending ? normalCommands : backspaceCommands);
    }

    /**************************************************************************/
    public final void paint(Graphics g)
    { try
    {
        textX = textStartX();

        // y centres one text line in the item, one pixel higher. charX is where the caret or
        // pending letter is drawn.
        int y = this.y + (height - lineHeight) / 2 - 1, charX = textX + caretX();
        String caretChar; int charWidth = FontUtil.stringWidth(caretChar = charAtCaret());

        // Mode 1, set by useSymbolMode, draws a white background and a drawn bevel. Mode 0 tiles
        // image 9 and later draws paintFrame and the arrow.
        if (this.mode == 1) { g.setColor(0xFFFFFF); g.fillRect(getX(), getY(), getWidth(), getHeight()); }
        else
        {
            Image stripes = ImageCache.loadImage(9); int width = stripes.getWidth();
            for (int x = this.x; x < this.width; x += width)
                g.drawImage(stripes, x, this.y, Graphics.TOP | Graphics.LEFT);
        }

        if (label != null)
        {
            g.setColor(0xE6EEE6);
            g.drawRect(labelX + labelWidth, this.y, width - labelX - labelWidth - 1, height - 1);
            FontUtil.drawString(g, label, labelX, y, 0, (byte) 1);
        }

        // Clips the text from one pixel left of its start and never above the parent's top.
        g.setClip(textX - 1, Math.max(this.y, parent == null ? 0 : parent.getY()), width, height);
        // Text given by setText is drawn over a highlight as wide as typedWidth.
        if (predictive)
        {
            g.setColor(focused ? 0xC800 : 0xB4C0B4);
            g.fillRect(textX, y, typedWidth, lineHeight);
            FontUtil.drawString(g, text.toString(), textX + scrollX, y, 0);
        }
        else
        {
            FontUtil.drawString(g, text.toString(), textX + scrollX, y, 0);

            if (focused)
            {
                // A pending letter is redrawn over a highlight box at the caret.
                if (keyPending)
                {
                    g.setColor(0xC800);
                    g.fillRect(charX, y, charWidth, lineHeight);
                    FontUtil.drawString(g, caretChar, charX, y, 0);
                }
                else
                {
                    g.setColor(0x0);
                    if (cursorVisible) g.fillRect(charX - 1, y, 2, lineHeight);
                    // In predictive mode, the typed prefix from the text start to the caret is
                    // underlined on the line below.
                    if (predictiveMode && textX != charX)
                    {
                        y += FontUtil.fontHeight() - 1;
                        g.drawLine(textX, y, charX, y);
                    }
                }
            }
        }

        // The clip widens back to the whole item for the frame and the arrow.
        g.setClip(x, Math.max(this.y, parent == null ? 0 : parent.getY()), width, height);

        if (mode == 0)
        {
            paintFrame(g);

            if (showArrow)
            {
                Image arrow = ImageCache.loadImage(1); int arrowWidth = arrow.getWidth();
                g.drawImage(arrow, x + width - arrowWidth, this.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            g.setClip(x, Math.max(this.y, parent == null ? 0 : parent.getY()), width, height);
            // The bevel is inset by pad on both sides. For example, textStartX 30 gives pad 26 and
            // a rectangle 52 pixels narrower than the item.
            int pad = textStartX() - 4, doubleFrameSize = pad << 1;
            g.setColor(0x0);        g.drawRect(pad + 1, this.y + 1,         getWidth() - doubleFrameSize - 1, getHeight() - 1 - 1);
            g.setColor(0x8399B1);   g.drawRect(pad,     this.y,         getWidth() - doubleFrameSize - 1, getHeight() - 1 - 1);
            g.setColor(0x4F657D);   g.drawRect(pad,     this.y,         getWidth() - doubleFrameSize,     getHeight() - 1);
            g.setColor(0xC1CCD9);   g.drawLine(pad,     this.y + getHeight() - 1,   getWidth() - pad,             this.y + getHeight() - 1);
                                    g.drawLine(getWidth() - pad, this.y + 1, getWidth() - pad, this.y + getHeight() - 1);
        }
    }
    catch (Exception e) {}}

    /**************************************************************************/
    private int textStartX() { return labelX + labelWidth + (showArrow ? 5 : (getWidth() < 135 ? -1 : 3)); }

    /**************************************************************************/
    private int caretX() { return scrollX + FontUtil.stringWidth(text.toString().substring(0, caret)); }

    /**************************************************************************/
    private String findPrediction()
    {
        // Returns the first word, in AppState order, whose codes start with the whole buffer.
        for (int i = 0; i < AppState.wordCodes.length; i++)
        {
            byte[] codes = AppState.wordCodes[i];
            if (codes.length >= bufferLength)
            {
                boolean matched = true;
                for (int j = 0; j < bufferLength; j++)
                    if (codes[j] != keyBuffer[j]) { matched = false; break; }
                if (matched) return AppState.wordAt(i);
            }
        }

        // On no match the last digit is taken back, so a non-matching key changes nothing.
        bufferLength--; return null;
    }

    /**************************************************************************/
    public static byte[] encodeKeys(String word, boolean cyrillic)
    {
        // Maps each character to the highest key index whose letter string contains it, or to -1
        // if none does. For example, a character listed under keys 7 and 9 gets 9.
        byte[] codes = new byte[word.length()];
        String[] strings = cyrillic ? LATIN_KEYS : CYRILLIC_KEYS; byte maxIndex = (byte) (strings.length - 1);
        for (int i = word.length() - 1; i >= 0; i--)
        {
            // The character is normalised through CharUtil before the lookup.
            char ch = CharUtil.normalize(word.charAt(i)); byte code = -1;
            for (int j = maxIndex; j >= 0; j--) if (strings[j].indexOf(ch) >= 0) { code = (byte) j; break; }
            codes[i] = code;
        }
        return codes;
    }

    /**************************************************************************/
    private String[] currentKeys() { return (cyrillic ? LATIN_KEYS : CYRILLIC_KEYS); }

    /**************************************************************************/
    private void restoreBuffer()
    {
        // Rebuilds keyBuffer from the text given by setText, so further digits extend that word.
        if (!predictiveMode) return;
        byte[] codes = encodeKeys(textString, cyrillic);
        System.arraycopy(codes, 0, keyBuffer, 0, codes.length);
        bufferLength = codes.length;
    }

    /**************************************************************************/
    public final void stopPredictive() { predictiveMode = false; }

    /**************************************************************************/
    private void clearBuffer()
    {
        // In predictive mode the text comes from the buffer, so it is cleared along with the
        // buffer, but only when the buffer holds digits.
        if (bufferLength > 0) { caret = 0; text = new StringBuffer(); bufferLength = 0; textString = text.toString(); }
    }

    /**************************************************************************/
    private void moveCaret(int direction)
    {
        // Direction 0 moves left and 1 moves right, within 0 and the text length; any other value
        // only re-clamps the scroll.
        predictive = false;
        if (direction == 0) caret = Math.max(0, caret - 1);
        else if (direction == 1) caret = Math.min(text.length(), caret + 1);
        clampScroll();
    }

    /**************************************************************************/
    private void commitBuffer()
    { if (keyPending) { textString = text.toString(); keyPending = false; }}

    /**************************************************************************/
    private String charAtCaret()
    { return text.toString().substring(Math.max(0, caret), Math.min(text.length(), caret + 1)); }

    /**************************************************************************/
    private void clampScroll()
    {
        // Keeps the caret within a 5-pixel margin of the right edge. For example, maxTextWidth 100
        // and caretX 110 give scrollX += 95 - 110, which is -15.
        maxTextWidth = getWidth() - textX - arrowWidth - 2;

        if (maxTextWidth <= 0 || caret < 0) return;
        int caretX = caretX();
        // The pending letter's width is counted, so the whole letter stays visible.
        if (keyPending) caretX += FontUtil.stringWidth(charAtCaret());
        if (caretX > maxTextWidth - 5) scrollX += maxTextWidth - 5 - caretX;
        else if (caretX < 0) scrollX -= caretX;
        int textWidth = FontUtil.stringWidth(text.toString());
        // When scrolled and the text ends before the margin, the scroll is pulled back so the end
        // of the text meets it.
        if (scrollX < 0 && scrollX + textWidth < maxTextWidth - 5) scrollX = maxTextWidth - 5 - textWidth;
    }

    /**************************************************************************/
    public final int getCaret() { return caret; }

    /**************************************************************************/
    public final void setCaret(int newCaret)
    {
        // Values past the end are clamped. Negative values leave the caret unchanged but the
        // scroll is still re-clamped.
        if (newCaret > text.length()) newCaret = text.length();
        if (newCaret >= 0) { this.cursorVisible = true; blinkCounter = 0; caret = newCaret; }
        clampScroll();
    }

    /**************************************************************************/
    public final boolean isFilled() { return text.length() > 0; }

    /** Typing: the field is focused and holds text, so 0 is a character here. */
    public final boolean isEditing() { return focused && text.length() > 0; }

    /** A tap places the caret and opens the keyboard; it does not act as fire. */
    public final boolean isFixed() { return true; }

    /**************************************************************************/
    public final void hideLabel() { arrowWidth = 0; showArrow = false; }

    /**************************************************************************/
    public final String getText() { return textString; }

    /**************************************************************************/
    public final void setText(String text)
    {
        // Clears the digit buffer first, sets predictive when the new text is non-empty so the
        // next edit replaces it, then rebuilds the buffer from the text.
        clearBuffer();
        this.typedWidth = text == null ? 0 : FontUtil.stringWidth(text);
        this.text = new StringBuffer(text); this.textString = text;
        this.keyPending = false;  this.replacing = true; this.cursorVisible = false;
        this.blinkCounter = 0; caret = text.length(); predictive = typedWidth > 0; scrollX = 0;
        restoreBuffer();
    }

    /**************************************************************************/
    public final void onFocus(boolean isInit, boolean up)
    {
        super.onFocus(isInit, up);
        // The cursor shows at once on focus and its blink restarts.
        this.blinkCounter = 0; this.cursorVisible = true;
    }

    /**************************************************************************/
    public final void enableSymbols() { allowSymbols = true; }
    public final void useCyrillic()   { cyrillic = true; }

    /**************************************************************************/
    public final void onPress(int x, int y)
    {
        // Commits any pending letter, then adds character widths from the text start until x is
        // reached. For example, start 20 with 6-pixel characters and a tap at 33 passes 26, 32 and
        // 38, so the caret goes to 3.
        commitBuffer(); commitPending(false);

        String text = this.text.toString();
        int j = 0, w = textStartX() + scrollX;

        while (w < x && j < text.length()) w += FontUtil.stringWidth(String.valueOf(text.charAt(j++)));
        // A touch ends predictive mode for this field.
        setCaret(j); predictiveMode = false;

        // Opens the keyboard below the field, in layout 1 when cyrillic is set and 0 otherwise.
        Navigator.showKeyboard(getY() + getHeight() + 2 + rowHeight, allowSymbols, cyrillic ? 1 : 0);
    }
}
