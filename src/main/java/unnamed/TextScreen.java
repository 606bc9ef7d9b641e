/*
 * Shows a title and a body wrapped into rows of a non-interactive ScrollList. The wrap width
 * leaves room for a scroll bar only when one is expected. The first guess is that a body over 50
 * characters needs one, and paint corrects the guess. handleCommand sends rightCommand to
 * okCommand and every other command to otherCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen extends BaseScreen {
	private int leftCommand;
	private int rightCommand;
	private int otherCommand;
	private String text;
	private boolean longText;

	public TextScreen(String title, String body, int x, int y, int w, int h, int other, int okCmd, int leftCmd, int rightCmd) {
		super(x, y, w, h, okCmd);
		leftCommand = leftCmd;
		rightCommand = rightCmd;
		otherCommand = other;
		this.title = title;
		showTitle = false;
		showSeparator = true;
		text = body;
		// body must not be null, since its length is read here.
		longText = body.length() > 50;
		layoutText(longText);
	}

	public TextScreen(String title, String body, int x, int y, int w, int h, int cmd) {
		// The short form uses cmd for both otherCommand and okCommand, with 65535 on the left and
		// 65538 on the right.
		this(title, body, x, y, w, h, cmd, cmd, 65535, 65538);
	}

	public void init() {
		Navigator.setCommands(leftCommand, rightCommand);
	}

	public void handleCommand(int cmd) {
		if (cmd == rightCommand) {
			Navigator.showScreen(okCommand);
		} else {
			Navigator.showScreen(otherCommand);
		}
	}

	public void update() {
		// Key 48, the digit '0', opens screen 19; the list still updates afterwards.
		if (Navigator.getKeyCode() == 48) {
			Navigator.showScreen(19);
		}
		list.update();
	}

	public void paint(Graphics g) {
		super.paint(g);
		ScrollList sl = list;
		// Rebuild when the need for a scroll bar changed, since it affects the wrap width
		if (sl.items.size() > sl.pageSize != longText) {
			longText = !longText;
			layoutText(longText);
			// Zeroing the cached layout makes the second super.paint lay out the new list. For
			// example, a short body that wraps to 12 rows on a 10-row page is wrapped again
			// narrower.
			lastHeight = 0;
			lastY = 0;
			super.paint(g);
		}
	}

	private void layoutText(boolean flag) {
		Vector lines = null;
		try {
			// The margin is 5 pixels, plus the scroll-bar width when a bar is expected.
			int margin = flag ? ScrollList.getScrollBarWidth() + 5 : 5;
			// If wrapping fails, lines stays null and the list is built empty.
			lines = CharUtil.wrapText(text, getWidth() - margin);
		} catch (Exception ex) {
			;
		}
		list = new ScrollList(x, y, width, height, false);
		Image currentIcon = null;
		int iconIndex = 0;
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				Vector lineVec = null;
				if ((lineVec = (Vector) lines.elementAt(i)) != null && lineVec.size() > 0) {
					Image icon;
					// Consecutive lines whose first cell has the same icon are numbered 0, 1, 2 in
					// scrollPos; an empty line resets the count.
					if ((icon = ((TextCell) lineVec.firstElement()).icon) != currentIcon) {
						currentIcon = icon;
						iconIndex = 0;
					} else {
						iconIndex++;
					}
				} else {
					iconIndex = 0;
					currentIcon = null;
				}
				TextItem item = new TextItem(lineVec);
				if (currentIcon != null) {
					item.scrollPos = iconIndex;
				}
				list.addItem(item);
			}
		}
		list.layoutItems();
		// The list is disabled but selected, so update can still scroll it.
		list.enabled = false;
		list.setSelected(true);
	}
}
