package unnamed;

/**
 * One key of the virtual keyboard, in keyboard coordinates. Kind -1 is a character key; the
 * keyboard sets the kinds of its special keys.
 */
public final class KeyItem {
    public final String label;
    public final int x, y, width, height;
    public final int labelX, labelY;
    public int kind = -1;
    public boolean pressed;
    /** Stays drawn down, like a locked shift. */
    public boolean sticky;

    public KeyItem(String label, int x, int y, int width, int height) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Centres the label in the key: a 30-wide key with a 10-wide label puts the label at 10.
        // The height is centred the same way.
        labelX = (width - FontUtil.stringWidth(label)) >> 1;
        labelY = (height - FontUtil.fontHeight()) >> 1;
    }

    public boolean isDown() {
        return pressed || sticky;
    }
}
