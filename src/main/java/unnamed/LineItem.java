package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text row with an icon before the text: icon kind k of strip 6 (0 find, 1 route, 2 help,
 * 3 download), or a region of strip 7 (a line's icon).
 */
public final class LineItem extends TextItem {
    /** Height, and width, of one icon of strip 6. */
    public static int lineHeight;
    /** The route stop a transfer row stands for. */
    public int stopIndex;
    private int kind;
    private Image icon;
    private int[] region;

    public LineItem(String text, int kind) {
        super(text, (String) null);
        this.kind = kind;
        initIcon();
        initLayout();
    }

    /**
     * Sets no icon or region, so paint draws no icon until initIcon is called.
     */
    public LineItem(String text, int kind, int leftCommand, int rightCommand) {
        super(text, leftCommand, rightCommand);
        this.kind = kind;
    }

    /** A row with the region {x, y, width, height} of strip 7 as its icon. */
    public LineItem(String text, int[] region) {
        super(text, (String) null);
        icon = ImageCache.loadImage(7);
        this.region = region;
        initLayout();
    }

    public void initIcon() {
        icon = ImageCache.loadImage(6);
        // Icons sit side by side in strip 6, so with lineHeight 16 kind 2 starts at x 32.
        region = new int[] { kind * lineHeight, 0, lineHeight, lineHeight };
    }

    /** Makes room for the icon before the text. */
    public void initLayout() {
        // The icon's width plus a 2-pixel gap before the text.
        iconWidth = region[2] + 2;
        pack();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (icon != null) {
            // Draws 3 pixels in from the left and centred down the row: a row 20 high and an icon
            // 12 high give y + 4.
            g.drawRegion(icon, region[0], region[1], region[2], region[3], 0, x + 3, y + ((height - region[3]) >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
}
