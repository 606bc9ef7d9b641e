/*
 * Lets the user pick the maximum number of transfers for RouteFinder, from 1 to 10. Row i stands
 * for value i + 1. Confirming stores the value, marks CharUtil dirty and returns to screen 2, the
 * okCommand.
 */
package unnamed;

public final class RouteScreen extends BaseScreen {
	private int lastIndex;

	public RouteScreen(int w, int h) {
		super(0, 0, w, h, 2);
	}

	public final void init() {
		title = "\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432";
		showTitle = false;
		showSeparator = false;
		list = new ScrollList(x, y, width, height, false);
		// Converts the current value into a row, so a limit of 3 preselects row 2.
		lastIndex = RouteFinder.getInstance().getMaxTransfers() - 1;
		list.items.removeAllElements();
		for (int i = 0; i < 10; i++) {
			TextItem item = new TextItem(String.valueOf(i + 1), 0x10007, 0x10002);
			list.addItem(item);
		}
		list.selectIndex(lastIndex);
		list.setSelected(true);
		list.layoutItems();
		Navigator.setCommands(0x10007, 0x10002);
	}

	public final void handleCommand(int cmd) {
		switch (cmd) {
			case 65538:
				Navigator.showScreen(okCommand);
				break;
			case 65542:
			case 65543:
				finishSelection();
				break;
		}
	}

	public final void update() {
		try {
			// Key 8 confirms, and code 65538 leaves without saving. Any exception in update is
			// swallowed.
			switch (Navigator.getKeyCode()) {
				case 8:
					finishSelection();
					break;
				case 65538:
					Navigator.showScreen(okCommand);
					break;
			}
			list.update();
		} catch (Exception ex) {
			;
		}
	}

	private void finishSelection() {
		RouteFinder.getInstance().setMaxTransfers(list.selectedIndex + 1);
		CharUtil.setDirty(true);
		Navigator.showScreen(okCommand);
	}
}
