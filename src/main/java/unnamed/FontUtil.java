package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The app's one font in two styles: 0 plain, 1 bold.
 */
public final class FontUtil {
    private static final Font[] FONTS = {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    public static void drawString(Graphics g, String text, int x, int y, int colour) {
        drawString(g, text, x, y, colour, (byte) 0);
    }

    public static void drawString(Graphics g, String text, int x, int y, int colour, byte style) {
        g.setColor(colour);
        g.setFont(FONTS[style & 1]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String text) {
        return stringWidth(text, (byte) 0);
    }

    public static int stringWidth(String text, byte style) {
        return FONTS[style & 1].stringWidth(text);
    }

    public static int fontHeight() {
        return FONTS[0].getHeight();
    }
}
