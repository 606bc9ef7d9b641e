package unnamed;

import ru.yandex.metro.App;

/**
 * Thread that hands its URL to App.instance.platformRequest and drops any exception, so the caller
 * never waits on it.
 */
final class UrlLauncher extends Thread {
	private final String url;

	UrlLauncher(String url) {
		this.url = url;
	}

	public final void run() {
		try {
			App.instance.platformRequest(url);
		} catch (Exception ex) {
			;
		}
	}
}
