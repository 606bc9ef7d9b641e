package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen, list and row: its box, its soft-key commands and its focus. Inside a
 * ScrollList y is the base y set by the layout plus the list's scroll offset, so y is where the
 * item is drawn.
 */
public class Item {
    /** Height of one list row. */
    public static int rowHeight = 18;

    public int x, y, width, height;
    private int baseY, offset;
    /** The item this one lies in: its list, or the screen that owns it. */
    public Item parent;
    /** Left soft-key commands. */
    public MenuItem[] menuId;
    /** Right soft-key commands. */
    public MenuItem[] defaultCommands;
    public boolean focused;
    public boolean visible = true;
    /** Drawn in bold, like the next step of a menu. */
    public boolean highlighted;
    /** Bold text. */
    public boolean textStyle;
    public int index;
    private boolean selectable = true, opaque = true, centered, autoSize;
    private boolean disabled, error, header, marked, checked;

    public Item() {
        height = rowHeight;
    }

    public Item(MenuItem[] left, MenuItem[] right) {
        this();
        menuId = left;
        defaultCommands = right;
    }

    public Item(int x, int y, int width, int height, MenuItem[] left, MenuItem[] right) {
        this(left, right);
        this.x = x;
        this.y = baseY = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }

    public void setY(int y) {
        baseY = y;
        this.y = y + offset;
    }

    /** The list's scroll offset, added to the base y. */
    public void setOffset(int offset) {
        this.offset = offset;
        y = baseY + offset;
    }

    public void setParent(Item parent) { this.parent = parent; }
    public void setIndex(int index) { this.index = index; }
    public void setCommands(MenuItem[] left) { menuId = left; }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** Row layout: 0 stacks from the top, 1 shares the space left, 2 stacks from the bottom. */
    public int layoutMode() { return index; }

    /** A tap on a fixed item does not act as fire; the item takes the tap itself. */
    public boolean isFixed() { return false; }

    /** A list with no selection yet selects its first default item: one focused before it was added. */
    public boolean isDefault() { return focused; }

    public boolean isSelectable() { return selectable && !disabled; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }

    /** A row with a check mark, drawn filled when checked; selectability is not touched. */
    public void setSelectable(boolean marked, boolean checked) {
        this.marked = marked;
        this.checked = checked;
    }

    public boolean isFocused() { return focused; }

    public void setSelected(boolean selected) { setSelected(selected, false); }

    public void setSelected(boolean selected, boolean activate) {
        focused = selected;
        if (selected) onFocus(activate, false);
    }

    /** Gaining focus puts the item's own commands on the soft keys. */
    public void onFocus(boolean activate, boolean up) {
        if (menuId != null) Navigator.setCommands(menuId, defaultCommands);
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setCentered(boolean centered) { this.centered = centered; }
    public void setOpaque(boolean opaque) { this.opaque = opaque; }
    public void setEnabled(boolean enabled) { disabled = !enabled; }
    public void setError(boolean error) { this.error = error; }
    public void setBold(boolean bold) { textStyle = bold; }
    public boolean isBold() { return textStyle; }
    public void setAutoSize(boolean autoSize) { this.autoSize = autoSize; }

    public void setHeader(boolean header) {
        this.header = header;
        textStyle = header;
    }

    /** One row high; an auto-sized item also spans its parent's width. */
    public void layout() {
        height = rowHeight;
        if (autoSize && parent != null) {
            x = parent.x;
            width = parent.width;
        }
    }

    /** Where text starts below the top of a row. */
    public int getTextHeight() {
        return (rowHeight - FontUtil.fontHeight()) >> 1;
    }

    public void update() {}
    public void handleCommand(int command) {}
    public void onPress(int px, int py) {}
    public void onRelease(int px, int py) {}
    public void onDrag(int px, int py) {}
    public void onMove(int px, int py) {}

    /** The background: the selection bar when focused, white when opaque. */
    public void paint(Graphics g) {
        if (focused || opaque) {
            g.setColor(focused ? 0x2D9538 : 0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
    }

    /** What is drawn over the content: a header's rule, a row's check mark. */
    public void paintFrame(Graphics g) {
        g.setColor(focused ? 0xFFFFFF : 0x859985);
        if (header) g.drawLine(x, y + height - 1, x + width, y + height - 1);
        if (marked) {
            int size = FontUtil.fontHeight() >> 1, mx = x + width - size - 6, my = y + ((height - size) >> 1);
            g.drawArc(mx, my, size, size, 0, 360);
            if (checked) CharUtil.fillMarker(g, mx + 2, my + 2, size - 3);
        }
    }

    public void drawText(Graphics g, String text, int tx, int ty, int w, int h, boolean bold) {
        drawText(g, text, tx, ty, w, h, bold, centered);
    }

    /** One line of text in the box, clipped to it, bold when asked or when the item is bold. */
    public void drawText(Graphics g, String text, int tx, int ty, int w, int h, boolean bold, boolean center) {
        if (text == null) return;
        byte style = (byte) (bold || textStyle ? 1 : 0);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(tx, ty, w, h);
        if (center) tx += (w - FontUtil.stringWidth(text, style)) >> 1;
        int colour = focused ? 0xFFFFFF : error ? 0xCC0000 : disabled ? 0x859985 : 0;
        FontUtil.drawString(g, text, tx, ty + ((h - FontUtil.fontHeight()) >> 1), colour, style);
        g.setClip(cx, cy, cw, ch);
    }
}
