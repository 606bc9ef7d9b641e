/*
 * A non-scrolling text screen with no title, icon or separator. When left is below 280, image 14
 * is put inline as a centred tag ahead of the text. Otherwise the screen moves 120 px left and
 * paint draws image 14 itself at a fixed spot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class IconTextItem extends TextScreen {

    private boolean hasIcon;

    public IconTextItem(String textRaw, int left, int top, int width) {
        super(null, (left < 280 ? "<img src=\"/14.png\" align=\"C\"/>" : "") + textRaw, left >= 280 ? 120 : 0, left >= 280 ? 12 : 0, left >= 280 ? left - 120 : left, top, width);
        hasIcon = left >= 280;
        title = null;
        showIcon = false;
        showTitle = false;
        showSeparator = false;
        noScroll = true;
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        if(hasIcon)
        {
            Image img = ImageCache.loadImage(14);
            if(img != null)
            {
                // The clip is widened to the whole screen so that nothing set during the
                // superclass paint cuts off the icon drawn at (12, 7).
                graphics.setClip(0, 0, Navigator.screenWidth, Navigator.screenHeight);
                graphics.drawImage(img, 12, 7, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
