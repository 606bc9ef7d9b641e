/*
 * Lists every city in AppState. A city that can be downloaded but is not installed gets a LineItem
 * row; every other city gets a plain row. Choosing a row either starts MapDownloader.loadMap, or
 * switches the current map and clears the route endpoints before it navigates. Passing okCommand
 * 20 sets city mode, in which the screen exits to the previous screen instead of to okCommand.
 */
package unnamed;

public final class CitySelectScreen extends BaseScreen {
	private boolean isCityMode;

	public CitySelectScreen(int width, int height, int okCommand) {
		super(0, 0, width, height, okCommand);
		isCityMode = (okCommand == 20);
		// The second command of each row is 0x10003 in city mode and 0x10002 otherwise.
		int cmd = this.isCityMode ? 0x10003 : 0x10002;
		this.list = new ScrollList(this.x, this.y, this.width, this.height, false);
		for (int i = 0; i < AppState.cityCount; i++) {
			TextItem item = new TextItem(AppState.cityNames[i], 0x10007, cmd);
			if (AppState.isDownloadable(i) && !AppState.isInstalled(i)) {
				// Cities not yet installed get an item with a download action
				item = new LineItem(AppState.cityNames[i], 3, 0x10019, cmd);
				((LineItem) item).initIcon();
				((LineItem) item).initLayout();
			} else {
				item = new TextItem(AppState.cityNames[i], 0x10007, cmd);
			}
			this.list.addItem(item);
		}
		// A negative current map means nothing is preselected.
		if (AppState.getCurrentMap() >= 0) {
			this.list.selectIndex(AppState.getCurrentMap());
		}
		this.list.layoutItems();
		this.list.setSelected(true);
	}

	public final void init() {
		title = "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0433\u043e\u0440\u043e\u0434";
		showTitle = false;
		showSeparator = false;
	}

	public final void handleCommand(int cmd) {
		switch (cmd) {
			// 65538 and 65539 (0x10002 and 0x10003) leave to okCommand; 65543 and 65561 (0x10007
			// and 0x10019) are the row commands and choose the row.
			case 65538:
			case 65539:
				Navigator.showScreen(okCommand);
				break;
			case 65543:
			case 65561:
				selectCurrent();
				break;
			default:
				return;
		}
	}

	public final void update() {
		int key = Navigator.getKeyCode();
		switch (key) {
			// Key 8 chooses the row; key 0x30 or code 0x10003 jumps straight to screen 19 and
			// skips the list update.
			case 8:
				selectCurrent();
				break;
			case 0x30:
			case 0x10003:
				Navigator.showScreen(19);
				return;
		}
		// A press that began on the list marks the list as selected; any stored release then
		// clears both tap fields.
		if (this.selected != null) {
			if (list.pressedIndex >= 0) {
				focusIfCurrent(this.selected);
				if (pressed != null) {
					if (this.selected.equals(pressed)) {
						Item sel = this.selected;
						if (!sel.isFocused()) {
							focusIfCurrent(sel);
						}
					}
					pressed = null;
					this.selected = null;
				}
			}
			if (pressed != null) {
				pressed = null;
				this.selected = null;
			}
		}
		if (list.isFocused()) {
			list.update();
		}
	}

	private void selectCurrent() {
		if (list.isFocused()) {
			int idx = list.selectedIndex;
			// Acts only while the list has focus and the index is a real city.
			if (idx < AppState.cityCount) {
				if (AppState.isDownloadable(idx) && !AppState.isInstalled(idx)) {
					MapDownloader.loadMap(idx);
				} else {
					boolean changed = (idx != AppState.getCurrentMap());
					// Switching maps resets both route endpoints to -1 and
					// LineChoiceForm.lastSelected to 0, and marks CharUtil dirty. Re-picking the
					// current map only navigates.
					if (changed) {
						AppState.selectMap(idx);
						CharUtil.setDirty(true);
						RouteFinder finder = RouteFinder.getInstance();
						finder.setFromIndex(-1);
						finder.setToIndex(-1);
						LineChoiceForm.lastSelected = 0;
					}
					if (isCityMode) {
						Navigator.showScreen(Navigator.getPreviousScreen());
					} else {
						Navigator.showScreen(okCommand);
					}
				}
			}
		}
	}

	/**
	 * Only the list itself gets selected; any other item is ignored.
	 */
	private void focusIfCurrent(Item item) {
		if (item.equals(list)) {
			item.setSelected(true);
		}
	}
}
