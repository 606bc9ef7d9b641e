/*
 * Runs the app's map download and update check against a Python HTTP server started on a free
 * local port, with its data, settings file and log in a temporary directory. startServer lays out
 * the map files, some of them cut or malformed, and points the JVM's HTTP proxy at that port so
 * the app's requests reach the script. Each test drives screens through Phone and reads the
 * outcome from Navigator, AppState, the screen's text rows and the server log. The server process,
 * its files and the static app state are shared by all tests, so each test puts back the city
 * list, selected map or server settings it changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map download and the update check through MapDownloader, against the server stand-in on localhost. */
public class ServerTest {
    /**
     * The script's process; signal suspends and resumes it by pid, and stopServer ends it after
     * the last test.
     */
    private static Process server;
    /**
     * True only between signal("STOP") and signal("CONT"), so download stops waiting on a server
     * that cannot answer.
     */
    private static boolean stopped;
    private static File data, settings, log;

    @BeforeClass
    public static void startServer() throws Exception {
        Phone.start();
        data = Files.createTempDirectory("maps").toFile();
        settings = new File(data, "server.json");
        log = new File(data, "server.log");
        // Map 1 is copied but 2.pmm never is, so failedDownloadsSayWhy finds city 2 missing on the
        // server.
        Files.copy(new File("stubs/data/list.dat").toPath(), new File(data, "list.dat").toPath());
        Files.copy(new File("stubs/data/1.pmm").toPath(), new File(data, "1.pmm").toPath());
        byte[] map = CityDataTest.read("stubs/data/2.pmm");
        // A four-byte file whose first byte is 0x80, which the app must reject as a bad block
        // count.
        write("3.pmm", new byte[] { (byte) 0x80, 0, 0, 0 });
        // Only the first ten bytes of map 2, a transfer cut off early.
        byte[] cut = new byte[10];
        System.arraycopy(map, 0, cut, 0, cut.length);
        write("4.pmm", cut);
        // All of map 2 but its last byte, so the transfer breaks inside the final block.
        cut = new byte[map.length - 1];
        System.arraycopy(map, 0, cut, 0, cut.length);
        write("5.pmm", cut);
        // Current version "1" at startup; updateCheckRegistersThenReportsAndShowsANewVersion
        // changes it and sets it back.
        settings("1");
        int port;
        // The OS picks a free port, and the socket is closed so the script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", "" + port, "--data", data.getPath(),
                "--settings", settings.getPath(), "--log", log.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(data, "out.txt")).start();
        // With the proxy at the local port, every plain HTTP request the app makes goes to the
        // script, whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // Returns once the script accepts a TCP connection; a failed connect counts as not ready
        // yet.
        Phone.waitFor(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Writes bytes into the server's data directory, replacing any file of that name; the script
     * reads these files on each request.
     */
    private static void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(data, name))) {
            out.write(bytes);
        }
    }

    /**
     * Writes server.json with the given current version and a fixed minimum version, changelog and
     * news item (id 7), which the update-check test asserts.
     */
    private static void settings(String version) throws Exception {
        write("server.json", ("{\"cur_app_version\": \"" + version + "\", \"min_app_version\": \"1\", \"changelog\": \"c\","
                + " \"news\": {\"id\": 7, \"url\": \"http://news.example/7\", \"text\": \"Новая схема\"}}").getBytes("UTF-8"));
    }

    /** Text of the current screen's rows. */
    private static String text() {
        // Concatenates every text cell of every row, so an error screen reads as one sentence;
        // rows whose "lines" value is null add nothing.
        StringBuffer text = new StringBuffer();
        Vector items = Phone.screen().list.items;
        for (int i = 0; i < items.size(); i++) {
            Object lines = Phone.get(items.elementAt(i), "lines");
            if (lines == null) continue;
            for (int c = 0; c < ((Vector) lines).size(); c++) {
                TextCell cell = (TextCell) ((Vector) lines).elementAt(c);
                if (cell.text != null) text.append(cell.text);
            }
        }
        return text.toString();
    }

    /** Chooses city n in the city list and answers the prompt; waits until the download ends. */
    private static void download(int city) {
        // The row index must exist in the list, or the selection never reaches it and the loop
        // does not end.
        Phone.show(48);
        while (Phone.screen().list.selectedIndex != city) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Screen 27 is a prompt that appears only sometimes; the left soft key accepts it.
        if (Navigator.getCurrentScreen() == 27) Phone.press(Phone.LEFT_SOFT);
        Phone.frames(5);
        // Ends when the app leaves screen 26, shows text, or the server is suspended; the last
        // case lets cancelledDownloadLeavesTheCityOut still find screen 26.
        Phone.waitFor(() -> Navigator.getCurrentScreen() != 26 || text().length() > 0 || stopped);
    }

    /** The update check from its reminder screen; ends on the result screen. */
    private static int check() {
        // Screen 28 may ask first; the wait ends when the app leaves screen 29 or puts text on it,
        // since a failure shows its text on 29 itself.
        Phone.detailMap();
        Phone.show(3);
        Phone.press(Phone.LEFT_SOFT);
        if (Navigator.getCurrentScreen() == 28) Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Navigator.getCurrentScreen() != 29 || text().length() > 0);
        Phone.frames(2);
        return Navigator.getCurrentScreen();
    }

    /**
     * Takes the newest "startup app_version" line the script logged, or "" when there is none.
     */
    private static String lastLogLine() throws Exception {
        String[] lines = new String(Files.readAllBytes(log.toPath()), "UTF-8").split("\n");
        for (int i = lines.length - 1; i >= 0; i--) if (lines[i].contains("startup app_version")) return lines[i];
        return "";
    }

    @Test
    public void downloadedCityIsStoredSelectedAndOpened() throws Exception {
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
        download(1);
        // Screen 4 and map 1 show the new city was both selected and opened.
        assertEquals(4, Navigator.getCurrentScreen());
        assertEquals(1, AppState.getCurrentMap());
        assertTrue(AppState.isInstalled(1));
        assertNotNull(CharUtil.loadData("pak:1/2"));
        // A node position above zero comes from tiles read back out of the record store.
        assertTrue("its tiles come from the record store", Phone.node("Немига").x > 0);
        // Undoes the install so later tests start from map 0 alone.
        AppState.setMapInstalled(1, false);
        AppState.selectMap(0);
    }

    private static void signal(String name) throws Exception {
        // Sends the named signal with the system kill command and waits for it to finish.
        new ProcessBuilder("kill", "-" + name, "" + server.pid()).start().waitFor();
        // STOP freezes the script, so a request hangs; CONT lets it run again.
        stopped = name.equals("STOP");
    }

    @Test
    public void cancelledDownloadLeavesTheCityOut() throws Exception {
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
        AppState.selectMap(0);
        // Freezing the server keeps the download on its waiting screen, where the right soft key
        // cancels it.
        signal("STOP");
        try {
            download(1);
            assertEquals("still waiting for the server", 26, Navigator.getCurrentScreen());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(4, Navigator.getCurrentScreen());
        } finally {
            // Resumes the server even when an assertion fails, or every later test would hang.
            signal("CONT");
        }
        // The cancelled request may still end once the server resumes; ten frames let that happen
        // before the city is checked.
        Phone.frames(10);
        assertFalse(AppState.isInstalled(1));
        assertEquals(0, AppState.getCurrentMap());
    }

    @Test
    public void failedDownloadsSayWhy() throws Exception {
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
        Vector names = new Vector();
        // Cities 2 to 5 map to the missing map and the three broken files written in startServer.
        for (int city = 2; city <= 5; city++) {
            // Each pass reloads the list and then widens it, so row index city exists.
            AppState.updateCityList(CityDataTest.read("stubs/data/list.dat"));
            // the list names three cities; 3 to 5 stand for broken maps on the server
            AppState.cityCount = city + 1;
            // Six names and zero sizes, one for each index from 0 to 5, so the rows can be built.
            AppState.cityNames = new String[] { "0", "1", "2", "3", "4", "5" };
            AppState.mapSizes = new int[6][4];
            // cityFlags is private, so reflection sets it: city 0 gets 0 and every other city gets
            // 1.
            java.lang.reflect.Field flags = AppState.class.getDeclaredField("cityFlags");
            flags.setAccessible(true);
            flags.set(null, new int[] { 0, 1, 1, 1, 1, 1 });
            download(city);
            names.addElement(text());
            assertFalse(AppState.isInstalled(city));
        }
        // Restores the bundled list before the assertions, so a failure leaves no widened list
        // behind.
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
        // Only the map absent on the server gives the internet-settings message; the three broken
        // files all give the network error.
        assertEquals("a map the server lacks", "Не удалось получить карту, проверьте настройки доступа к Интернету.", names.elementAt(0));
        assertEquals("a bad block count", "Не удалось получить карту - произошла сетевая ошибка.", names.elementAt(1));
        assertEquals("a cut transfer", "Не удалось получить карту - произошла сетевая ошибка.", names.elementAt(2));
        assertEquals("a transfer cut in the last block", "Не удалось получить карту - произошла сетевая ошибка.", names.elementAt(3));
    }

    @Test
    public void updateCheckRegistersThenReportsAndShowsANewVersion() throws Exception {
        CharUtil.uuid = "";
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
        // Screen 33 reports the city list as updated; three cities come from the server's list,
        // against the two in the bundled one.
        assertEquals(33, check());
        assertTrue(text(), text().contains("Список городов обновлён"));
        assertEquals(3, AppState.cityCount);
        // The server hands out a 32-character uuid and logs the request as uuid=new.
        assertEquals(32, CharUtil.uuid.length());
        assertTrue(lastLogLine(), lastLogLine().contains("uuid=new"));

        // Leaving the route for help and coming back must not add a second track.
        int tracks = CharUtil.tracks;
        RouteTest.routeOnTheMap();
        Phone.press('0', Phone.RIGHT_SOFT); // help, and back to the map
        Phone.frames(5);
        RouteTest.waitForRoute();
        assertEquals("one route on the map counts once", tracks + 1, CharUtil.tracks);
        settings("2");
        // Version "2" above the app's version leads to screen 30 with the news text and id 7.
        assertEquals(30, check());
        assertTrue(text(), text().contains("Новая схема"));
        assertEquals(7, MapDownloader.getStartupInfo().newsId);
        assertEquals("http://news.example/7", MapDownloader.getStartupInfo().newsUrl);
        // A known uuid is reported with the run and track counters.
        assertTrue(lastLogLine(), lastLogLine().contains("uuid=" + CharUtil.uuid + " runs=" + CharUtil.runs + " tracks=" + CharUtil.tracks));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back where the check started", 4, Navigator.getCurrentScreen());

        // A version that is not a number gives screen 59.
        settings("x");
        assertEquals("an answer it cannot read", 59, check());
        // Puts back version "1" and the bundled list for later tests.
        settings("1");
        AppState.updateCityList(CharUtil.loadData("/list.dat"));
    }

    @Test
    public void cityListThatDoesNotParseIsANetworkError() throws Exception {
        byte[] list = CityDataTest.read("stubs/data/list.dat");
        // Serves an HTML body in place of the list; the original bytes are kept to write back.
        write("list.dat", "<html>".getBytes());
        try {
            AppState.updateCityList(CharUtil.loadData("/list.dat"));
            assertEquals(29, check());
            assertEquals("Не удалось обновить список городов - произошла сетевая ошибка.", text());
            // The failed update leaves the two cities of the bundled list.
            assertEquals(2, AppState.cityCount);
        } finally {
            write("list.dat", list);
        }
    }
}
