/*
 * Text screen that offers an update check. Its statics keep the chosen check interval and the time
 * of the last answer. Confirm (65546) stores the time and the previous screen in savedMode, then
 * calls MapDownloader.checkUpdates. Cancel (65547) stores the time and returns to the previous
 * screen.
 */
package unnamed;

public final class IntervalScreen extends TextScreen {
	public static long lastActionTime = 0L;
	public static long intervalMs = 2678400000L;
	public static int savedMode = 2;
	private static int period = 1;

	/**
	 * Period 0 gives the shortest interval and 2 the longest. Any other value gets the default
	 * interval, but it is still stored as given.
	 */
	public static void setPeriod(int period) {
		IntervalScreen.period = period;
		switch (period) {
			case 0:
				intervalMs = 604800000L;
				break;
			case 2:
				intervalMs = 8035200000L;
				break;
			default:
				intervalMs = 2678400000L;
				break;
		}
	}

	public static int getPeriod() {
		return period;
	}

	public IntervalScreen(String title, String body, int w, int h) {
		super(title, body, 0, 0, w, h, 0);
	}

	public final void init() {
		Navigator.setCommands(65546, 65547);
	}

	public final void handleCommand(int cmd) {
		switch (cmd) {
			case 65546:
				lastActionTime = System.currentTimeMillis();
				savedMode = Navigator.getPreviousScreen();
				MapDownloader.checkUpdates();
				break;
			case 65547:
				lastActionTime = System.currentTimeMillis();
				Navigator.showScreen(Navigator.getPreviousScreen());
				break;
			default:
				return;
		}
	}

	public final void update() {
		int keyCode = Navigator.getKeyCode();
		// The key codes come from Strings, which PlatformUtil.configure fills for each platform.
		if (keyCode == Strings.cancelKey || keyCode == Strings.altCancelKey) {
			handleCommand(65547);
		} else if (keyCode == Strings.confirmKey) {
			handleCommand(65546);
		}
		super.update();
	}
}
