/*
 * Base class for full-screen views. paint clears the screen, may draw cached image 5 as a header
 * icon, then draws the title, then places the main list in the space left below. The title can be
 * a String or a ScrollList, with optional strips around it. Pointer events reach the list only.
 * onPress stores the hit item in selected and onRelease stores it in pressed, so subclasses can
 * compare the two to detect a tap. list must be set before any pointer event or paint, because
 * findItem uses it without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Item {
	protected ScrollList list;
	protected int okCommand;
	/**
	 * Set by onPress and compared with pressed by subclasses; they clear both after handling a
	 * tap.
	 */
	public Item selected;
	public Item pressed;
	/**
	 * A String is drawn as one text line and a ScrollList is painted as a header; any other type
	 * draws nothing.
	 */
	public Object title;
	public boolean showTitle;
	public boolean showSeparator;
	public boolean showIcon;
	public boolean centerIcon;
	public boolean noScroll;
	/**
	 * lastY and lastHeight cache the last list layout; setting both to 0 forces the next paint to
	 * lay the list out again.
	 */
	public int lastY = 0;
	public int lastHeight = 0;

	public BaseScreen() {
		this.showIcon = true;
		this.noScroll = false;
	}

	public BaseScreen(int x, int y, int w, int h, int cmdArg) {
		super(x, y, w, h, null, null);
		okCommand = cmdArg;
		selected = null;
		showTitle = true;
		showSeparator = true;
		showIcon = true;
		noScroll = false;
	}

	/** Builds the screen once it is made current. */
	public abstract void init();

	public Item findItem(int x, int y) {
		if (list.contains(x, y)) {
			return list;
		}
		return null;
	}

	public void onPress(int x, int y) {
		selected = findItem(x, y);
		if (selected instanceof ScrollList) {
			((ScrollList) selected).onPress(x, y);
		}
	}

	/**
	 * Forwards the release to the item chosen at press time, so a drag that ends outside the list
	 * still finishes inside it.
	 */
	public void onRelease(int x, int y) {
		pressed = findItem(x, y);
		if (selected instanceof ScrollList) {
			((ScrollList) selected).onRelease(x, y);
		}
	}

	public void onDrag(int x, int y) {
		if (selected instanceof ScrollList) {
			((ScrollList) selected).onDrag(x, y);
		}
	}

	public void paint(Graphics g) {
		try {
			g.setClip(0, 0, Navigator.screenWidth, Navigator.screenHeight);
			g.setColor(16777215);
			g.fillRect(0, 0, Navigator.screenWidth, Navigator.screenHeight);

			int cy = 0;
			Image anim;

			// The icon sits 8 pixels down and leaves 8 below it, so a 24-pixel image puts the next
			// row at cy 40.
			if (showIcon && (anim = ImageCache.loadImage(5)) != null) {
				// The x offset is 11 only while getExtraFlag reports the busy case; otherwise it
				// is 0.
				int iconX = 10 + PlatformUtil.getExtraFlag();
				// With centerIcon, drawing is clipped to a 55x24 box and the full-screen clip is
				// restored afterwards.
				if (centerIcon) {
					g.setClip(iconX, 8, 55, 24);
				}
				g.drawImage(anim, iconX, 8, Graphics.TOP | Graphics.LEFT);
				if (centerIcon) {
					g.setClip(0, 0, Navigator.screenWidth, Navigator.screenHeight);
				}
				cy = anim.getHeight() + 16;
			}

			if (title != null) {
				if (showTitle) {
					// drawRepeatedStrip returns the strip height, and one extra pixel keeps a gap.
					cy += ImageCache.drawRepeatedStrip(g, cy, width) + 1;
				}
				if (title instanceof String) {
					FontUtil.drawString(g, (String) title, 4, cy, 0, (byte) 1);
					cy += FontUtil.fontHeight() + 2;
					if (showSeparator) {
						cy += ImageCache.drawRepeatedStrip(g, cy, width) + 1;
					}
				} else if (title instanceof ScrollList) {
					ScrollList titleList = (ScrollList) title;
					g.setColor(13491662);
					g.drawRect(0, cy, width, 1);
					cy += 2;
					// The header list is moved and re-laid out only when its y differs, which
					// avoids a relayout on every frame.
					if (titleList.getY() != cy) {
						titleList.setY(cy);
						titleList.layoutItems();
					}
					titleList.paint(g);
					cy += titleList.height + 2;
					// Restores the clip to this screen's bounds after the header list has painted.
					g.setClip(x, y, width, height);
					if (showSeparator) {
						cy += ImageCache.drawRepeatedStrip(g, cy, width) + 1;
					} else {
						g.setColor(13491662);
						g.drawRect(0, cy, width, 1);
						cy += 2;
					}
				}
			}

			if (list != null) {
				// Re-layout the list only when the space above it or the screen height changed
				if (!noScroll && (cy != lastY || height != lastHeight)) {
					list.setY(cy);
					// The list takes the rest of the height: height 320 and cy 40 give a list at y
					// 40 that is 280 high. With noScroll the list keeps its own geometry.
					list.setHeight(height - cy);
					list.layoutItems();
					lastY = cy;
					lastHeight = height;
				}
				list.paint(g);
			}
		} catch (Exception ex) {
			// ignored
		}
	}
}
