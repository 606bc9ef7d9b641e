/*
 * Pop-up menu that sits just above the bottom bar. It turns MenuItem entries into TextItem or
 * LineItem rows of a ScrollList. Each row keeps its MenuItem id in scrollPos, and getSelectedCode
 * reads that id back. Pointer events go only to the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends Item {
	private ScrollList list;
	private boolean alignBottom;
	private Item focused;

	/**
	 * An empty, hidden menu: with no list, getSelectedCode returns 0xffff and paint draws nothing.
	 */
	public ItemMenu() {
		this.visible = false;
	}

	public ItemMenu(MenuItem[] menuItems, boolean alignLeft) {
		if (menuItems == null) {
			menuItems = new MenuItem[0];
		}
		// Labels from getLabel(true) are used if the widest is narrower than the screen. Otherwise
		// the other variant is measured and capped at the screen width, and alignBottom records
		// the switch. getLabel(!alignBottom) below then picks the same variant that was measured.
		int textWidth = measureWidth(menuItems, true);
		if (textWidth < Navigator.screenWidth) {
			alignBottom = false;
		} else {
			textWidth = measureWidth(menuItems, false);
			if (textWidth > Navigator.screenWidth) {
				textWidth = Navigator.screenWidth;
			}
			alignBottom = true;
		}
		// Nine pixels are added to the text width. For example, a widest label of 100 gives a menu
		// 109 wide.
		super.width = textWidth + 9;
		// The height is one row per entry: 3 entries with rowHeight 18 give 54, so the bottom edge
		// meets the top of the bottom bar.
		super.height = rowHeight * menuItems.length;
		super.x = alignLeft ? 0 : Navigator.screenWidth - super.width;
		super.y = Navigator.screenHeight - Navigator.bottomBarHeight - super.height;
		list = new ScrollList(super.x, super.y, super.width, super.height, true);
		list.menuMode = true;
		list.setOpaque(true);
		for (int i = 0; i < menuItems.length; i++) {
			String label = menuItems[i].getLabel(!alignBottom);
			TextItem item;
			if (menuItems[i].kind >= 0) {
				item = new LineItem(label, menuItems[i].kind);
			} else {
				item = new TextItem(label, menuItems[i].text);
			}
			item.setEnabled(menuItems[i].enabled);
			item.highlighted = menuItems[i].highlighted;
			item.setSelectable(menuItems[i].selectable, false);
			// scrollPos holds the MenuItem id for getSelectedCode, not a scroll offset.
			item.scrollPos = menuItems[i].id;
			item.setParent(list);
			item.setOpaque(false);
			list.addItem(item);
		}
		// The geometry is applied again after the rows are added, then fitToItems lets the list
		// size itself to them.
		list.setX(super.x);
		list.setY(super.y);
		list.setWidth(super.width);
		list.setHeight(super.height);
		list.fitToItems = true;
		list.layoutItems();
		list.setSelected(true);
		this.visible = true;
	}

	public final int getSelectedCode() {
		if (list != null && visible && list.isSelectionValid()) {
			return ((TextItem) list.items.elementAt(list.selectedIndex)).scrollPos;
		}
		// 0xffff is returned when the menu is hidden, has no list or no row is selected.
		return 0xffff;
	}

	public final void update() {
		try {
			int key = Navigator.getKeyCode();
			// Key 8 is turned into a left soft-key press. Key 0x30 opens screen 19. On screen 4
			// only, '#' enters the map and '*' opens screen 23.
			if (key == 8) {
				Navigator.pressKey(Strings.leftSoftKey);
				return;
			}
			if (key == 0x30) {
				Navigator.showScreen(19);
			} else if (Navigator.getCurrentScreen() == 4) {
				if (key == 0x23) {
					MapScreen.enterMap();
				} else if (key == 0x2a) {
					Navigator.showScreen(23);
				}
			}
			list.update();
		} catch (Exception ex) {
			// ignored
		}
	}

	public final void paint(Graphics g) {
		if (visible && list != null) {
			list.paint(g);
		}
	}

	/**
	 * Returns the widest row: label width, plus LineItem.lineHeight when kind is 0 or more, plus
	 * the width of any extra text. Null labels are skipped, and an empty array gives 0.
	 */
	private static int measureWidth(MenuItem[] items, boolean hi) {
		int maxWidth = 0;
		for (int i = 0; i < items.length; i++) {
			String label = items[i].getLabel(hi);
			if (label != null) {
				int w = FontUtil.stringWidth(label, (byte) 0);
				if (items[i].kind >= 0) {
					w += LineItem.lineHeight;
				}
				String text = items[i].text;
				if (text != null) {
					w += FontUtil.stringWidth(text, (byte) 0);
				}
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
		}
		return maxWidth;
	}

	public final void onPress(int x, int y) {
		// The press target is kept, so release and drag go to the list only when the press landed
		// on it.
		focused = list.contains(x, y) ? list : null;
		if (focused instanceof ScrollList) {
			((ScrollList) focused).onPress(x, y);
		}
	}

	public final void onRelease(int x, int y) {
		if (focused instanceof ScrollList) {
			((ScrollList) focused).onRelease(x, y);
		}
	}

	public final void onDrag(int x, int y) {
		if (focused instanceof ScrollList) {
			((ScrollList) focused).onDrag(x, y);
		}
	}
}
