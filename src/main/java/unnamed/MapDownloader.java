/*
 * Downloads a metro map or checks for updates on a background thread while this screen shows
 * progress. The static loadMap and checkUpdates methods set the shared mode, reset the error flags
 * and navigate; init then starts a thread that runs run. The worker reports its state through the
 * shared ctxt, size, tsize, completed and error fields, and update polls them each frame to draw
 * the status line with dots and a percentage. A map arrives as a block count, a table of block
 * sizes and then the blocks, each saved as a record. The update check parses an XML startup reply,
 * may send a second request, and then fetches and stores the city list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;

public final class MapDownloader extends BaseScreen implements Runnable
{
	/**
	 * These are the values of mode; MODE_LOAD_FEEDBACK and MODE_LOAD_PMMXRELOAD let init start the
	 * thread, but run handles them only in its default branch, which shows okCommand.
	 */
	public static final int		MODE_LOAD_MAP = 1;
	public static final int		MODE_LOAD_STARTUP = 2;
	public static final int		MODE_LOAD_FEEDBACK = 4;
	
	public static final int		MODE_LOAD_PMMXRELOAD = 5;
	
	/**
	 * buildStartupUrl appends the app version to this prefix, and the platform value after
	 * URL_STARTUP_PLATFORM_SUFFIX.
	 */
	private static String		URL_STARTUP_PREFIX =
		"http://mobile.metro.example/metro/startup/?app_version=";
	private static String		URL_STARTUP_PLATFORM_SUFFIX =
		"&app_platform=";
	
	/**
	 * Used in the map URL and as the record name prefix; init starts no download in map mode while
	 * it is -1.
	 */
	private static int			map_idx;
	
	/**
	 * Static, so loadMap and checkUpdates can set it before the screen instance's init reads it.
	 */
	private static int			mode;
	
	/**
	 * Set by init and read by run, which returns at once while it is false; cleared when Internet
	 * access is refused, and loadMap and checkUpdates pick their target screen by it.
	 */
	private static volatile boolean		work = false;
	
	/**
	 * Set by the cancel command and by showError; the worker checks it between steps, and
	 * readFully stops reading once it is set.
	 */
	private static boolean		cancelled;
	
	/**
	 * The flag and its text outlive the thread, so a later init shows the stored message in place
	 * of the status line.
	 */
	private static boolean		shared_error;
	
	private static String		shared_error_str;
	
	private Thread				thread;
	
	private TextItem			status_item;
	
	/**
	 * Stage label written by the worker thread and read by update.
	 */
	private static String		ctxt = "";
	
	/**
	 * Bytes received so far over all blocks, advanced inside readFully; tsize is the header's
	 * total, and update shows size*100/tsize as the percentage.
	 */
	private int					size = 0;
	
	private int					tsize = 0;
	
	private boolean				completed;
	
	private static StartupInfo	shared_starup_ref;
	
	/**
	 * Animation counter cycling through 0..12; starting at 12 gives three dots on the first frame.
	 */
	private int					ldr_dots = 12;
	
	public static boolean shared_busy = false;
	
	public MapDownloader(int sx, int sy, int msg_title)
	{
		super(0, 0, sx, sy, msg_title);
	}
	
	/**
	 * Clears the error state before navigating so the next init begins a fresh download of block
	 * records for idx.
	 */
	public static void loadMap(int idx)
	{
		mode = MODE_LOAD_MAP;
		map_idx = idx;
		shared_error_str = null;
		cancelled = shared_error = false;
		
		if (work) {
			Navigator.showScreen(26);
		} else {
			Navigator.showScreen(27);
		}
	}
	
	public static void checkUpdates()
	{
		mode = MODE_LOAD_STARTUP;
		shared_error_str = null;
		cancelled = shared_error = false;
		
		if (work) {
			Navigator.showScreen(29);
		} else {
			Navigator.showScreen(28);
		}
	}

	/**
	 * st records the stage reached (0 connecting, 1 transferring, 2 data received) and the catch
	 * blocks choose their message by it. A return inside a try still runs its finally, so the
	 * stream and connection are closed on cancel too.
	 */
	public final void run()
	{
		if (!work) {
			// if not active work
			return;
		}

		shared_busy = true;
		
		// reached stage, selects the error message
		int st = 0;
		cancelled = shared_error = false;
		
		// input/output data
		HttpConnection cn = null;
		InputStream is = null;

		// ::: process command ::: //
		switch( mode )
		{
			// ___________ loading map ___________ //
		case MODE_LOAD_MAP:
			try
			{
				// stage : connecting to server
				completed = false;
				ctxt = "Соединение";

				cn = (HttpConnection) Connector.open("http://mobile.metro.example/maps/" + map_idx + ".pmm");
				
				// stage : transferring data
				size = tsize = 0;
				is = cn.openInputStream();
				
				// if cancelled
				if( cancelled ) {
					return;
				}
				
				// submit status message
				ctxt = "Загрузка";
				// Sleeping 10 ms lets other threads, such as the one calling update, run before
				// the transfer starts.
				try { Thread.sleep( 10 ); } catch (Exception e) { }

				st = 1;
				
				// load all blocks
				if (is != null)
				{
					int count = 0;
					int i, bi;
					byte[] buf1;
					
					// receive blocks count
					buf1 = readFully(is, 4);
					// Rejects negative counts and any count whose 4*count would overflow an int:
					// Integer.MAX_VALUE/4 is 536870911, so 536870912 is refused.
					count = CharUtil.readInt(buf1, 0);
					if (count < 0 || count > Integer.MAX_VALUE / 4) {
						throw new IOException();
					}
					
					// receive blocks sizes
					buf1 = readFully(is, 4*count);
					
					// if cancelled
					if (cancelled) {
						return;
					}
					// readFully returns a shorter array when the stream ends early or the download
					// is cancelled, so the length is checked here.
					if (buf1.length != 4*count) {
						throw new IOException();
					}
					
					// allocate block sizes
					int[] offs = new int[count];
					
					int off = 0;
					for( i = 0; i < count; i++ ) {
						// Entry i sits at byte offset i*4; the bound keeps tsize from overflowing.
						// Sizes 100 and 250 give offs {100, 250} and tsize 350.
						int o = CharUtil.readInt(buf1, off<<2);
						if (o < 0 || o > Integer.MAX_VALUE - tsize) {
							throw new IOException();
						}
						offs[i] = o;
						tsize += o;
						off++;
					}
					
					// streaming content
					size = 0;
					// Blocks are read in table order and each is saved under "map_idx/bi", so map
					// 7, block 2 becomes "7/2".
					for (bi = 0; bi < count; bi++)
					{
						// read block content
						buf1 = readFully(is, offs[bi]);
						
						try {
							Thread.sleep( 20 );
						} catch (Exception e) {
						}
						
						// if cancelled
						if (cancelled) {
							return;
						}
						if (buf1.length != offs[bi]) {
							throw new IOException();
						}
						
						// store block
						try
						{
							CharUtil.saveRecord(
									new StringBuffer().append(Integer.toString(
											map_idx)).append("/").append(bi).toString(),
									buf1);
						}
						catch (Exception e)
						{
							// A failed save shows the storage message and stops; the finally still
							// closes the stream and connection.
							showError("К сожалению, ваш телефон не может сохранить выбранную карту метро. Убедитесь, что в телефоне достаточно свободного места.");
							return;
						}
						
						// if cancelled
						if (cancelled)
						{
							try { is.close(); } catch (Exception e){}
							is = null;
							return;
						}
					}
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (Exception e)
						{
						}
						is = null;
					}
				}
								
				// if cancelled
				if (cancelled) {
					return;
				}
				
				// success loading
				st = 2;
				completed = true;
				
				// submit status message
				ctxt = "Запись";
				
				// mark the downloaded map as installed and select it
				int midx = map_idx;
				// If selecting the map does not make it current, the installed flag is undone and
				// the exception leads to the storage message.
				AppState.setMapInstalled(midx, true);
				AppState.selectMap(midx);
				
				// check that the map got selected
				if (AppState.getCurrentMap() != midx)
				{
					AppState.setMapInstalled(midx, false);
					throw new Exception("unts");
				}
				CharUtil.saveConfig(false);
				
				// leave the download screen
				Navigator.showScreen( okCommand );
			}
			catch (Error e)
			{
				showError("К сожалению, ваш телефон не может сохранить выбранную карту метро. Убедитесь, что в телефоне достаточно свободного места.");
			}
			catch (Exception e)
			{
				switch (st)
				{
				case 0:
					// A SecurityException also clears work, so the worker will not run again until
					// init sets it.
					if (e instanceof SecurityException) {
						showError("Доступ к Интернету был запрещен.");
						work = false;
						break;
					}
					showError("Не удалось получить карту, проверьте настройки доступа к Интернету.");
					break;
				case 1:
					showError("Не удалось получить карту - произошла сетевая ошибка.");
					break;
				default:
					showError("К сожалению, ваш телефон не может сохранить выбранную карту метро. Убедитесь, что в телефоне достаточно свободного места.");
					break;
				}
			}
			finally
			{
				// Clearing thread lets a later init start a new worker.
				thread = null;
				
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
					is = null;
				}

				if (cn != null)
				{
					try
					{
						cn.close();
					}
					catch (Exception e)
					{
					}
					cn = null;
				}
			}
			break;
			
			// ___________ loading startup ___________ //
		case MODE_LOAD_STARTUP:
			{
				// create destination URL
				String url = buildStartupUrl();
				// Taken before any request, because the uuid may be adopted from the server's
				// reply further down.
				boolean already_registered =
						(CharUtil.uuid != null) &&
						(CharUtil.uuid.length() > 0);
				
				try
				{
					// stage : connecting
					completed = false;
					ctxt = "Соединение";
					
					cn = (HttpConnection) Connector.open( url );
					is = cn.openInputStream();
					
					// if cancelled
					if( cancelled ) {
						return;
					}
					
					// submit status message
					ctxt = "Прием данных";
					try { Thread.sleep( 10 ); } catch (Exception e) { }

					st = 1;
					
					// receive data
					byte[] data = null;
					if (is != null) {
						// The whole body is read; an empty or missing body counts as a network
						// failure at stage 1.
						data = CharUtil.readAll(is);
					}
					if ((data == null) || (data.length == 0)) {
						throw new Exception();
					}
	
					// if cancelled
					if( cancelled ) {
						return;
					}
					
					// success loading
					st = 2;
						
					// parse startup xml
					shared_starup_ref = parseStartup(data);
					// A reply that cannot be parsed fails at stage 2 and gets the server-error
					// message.
					if( shared_starup_ref == null ) {
						throw new Exception();
					}
	
					// ok
					completed = true;
				}
				catch (Exception e)
				{
					switch (st)
					{
					case 0:
						if (e instanceof SecurityException) {
							showError("Доступ к Интернету был запрещен.");
							work = false;
							break;
						}
						showError("Не удалось проверить доступные обновления, проверьте настройки доступа к Интернету.");
						break;
					case 1:
						showError("Не удалось проверить доступные обновления - произошла сетевая ошибка.");
						break;
					case 2:
						showError("Не удалось проверить наличие доступных обновлений из-за ошибки сервера.");
						break;
					default:
						break;
					}
				}
				catch (Error e)
				{
					showError("Не удалось проверить доступные обновления - произошла сетевая ошибка.");
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (Exception e)
						{
						}
						is = null;
					}

					if (cn != null)
					{
						try
						{
							cn.close();
						}
						catch (Exception e)
						{
						}
						cn = null;
					}
				}
				
				// Reached only after the finally; a failure leaves completed false and the run
				// ends here.
				if (!completed) {
					return;
				}
				
				// not registered before: request the startup once more for statistics
				if (completed && !already_registered)
				{
					completed = false;
					ctxt = "Статистика";
					try
					{
						cn = (HttpConnection) Connector.open( buildStartupUrl() );
						cn.getResponseCode();
					}
					catch (Exception e)
					{
					}
					catch (Error e)
					{
					}
					finally
					{
						if (cn != null)
						{
							try
							{
								cn.close();
							}
							catch (Exception e)
							{
							}
							cn = null;
						}
					}
				}
				
				// ___________ loading cities list ___________ //
				String list_url = "http://mobile.metro.example/maps/list.dat";
				// Receives the result of updateCityList and is copied into listUpdated later.
				boolean error_simple = false;
				st = 0;
				try
				{
					// stage : connecting
					completed = false;
					ctxt = "Список городов";
					
					cn = (HttpConnection) Connector.open( list_url );
					is = cn.openInputStream();
					
					// if cancelled
					if( cancelled ) {
						return;
					}
					
					try { Thread.sleep( 10 ); } catch (Exception e) { }

					st = 1;
					
					// receive data
					byte[] data = null;
					if (is != null) {
						data = CharUtil.readAll(is);
					}
					if ((data == null) || (data.length == 0)) {
						throw new Exception();
					}
	
					// if cancelled
					if( cancelled ) {
						return;
					}
	
					// success loading
					st = 2;
					
					// store the cities list
					error_simple = AppState.updateCityList(data);
					completed = true;
				}
				catch (Exception e)
				{
					// An exception with message "1" raised while storing the list gets the network
					// message instead of the storage one.
					if( st == 2 && "1".equals(e.getMessage()) )
						st = 1;
					switch (st)
					{
					case 0:
						if (e instanceof SecurityException) {
							showError("Доступ к Интернету был запрещен.");
							work = false;
							break;
						}
						showError("Не удалось обновить список городов, проверьте настройки доступа к Интернету.");
						break;
					case 1:
						showError("Не удалось обновить список городов - произошла сетевая ошибка.");
						break;
					case 2:
						showError("К сожалению, ваш телефон не может сохранить новый список городов. Убедитесь, что в телефоне достаточно свободного места.");
						break;
					default:
						break;
					}
				}
				catch (Error e)
				{
					showError("Не удалось обновить список городов - произошла сетевая ошибка.");
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (Exception e)
						{
						}
						is = null;
					}

					if (cn != null)
					{
						try
						{
							cn.close();
						}
						catch (Exception e)
						{
						}
						cn = null;
					}
					// Cleared here rather than in the earlier finally blocks, so init cannot start
					// a second worker before the list step ends.
					thread = null;
				}
				
				if (!completed) {
					return;
				}
				
				// ok
				completed = true;
				shared_starup_ref.listUpdated = error_simple;
				try {
					// Both versions are compared as ints: app "12" against latest "13" gives 12 <
					// 13, so screen 30 is shown. A version that is not a number, or a null
					// latestVersion, throws and leads to screen 59.
					int cur_app_version = Integer.parseInt(Strings.appVersion);
					int latest_app_version = Integer.parseInt(shared_starup_ref.latestVersion);
					
					// adopt the uuid issued by the server if none is stored yet
					if (((CharUtil.uuid == null) || (CharUtil.uuid.length() == 0)) &&
							((CharUtil.uuid = shared_starup_ref.uuid) != null) && (CharUtil.uuid.length() > 0))
					{
						CharUtil.saveConfig(true);
					}
					
					// if update needed
					if( cur_app_version < latest_app_version ) {
						Navigator.showScreen(30);
					} else {
						Navigator.showScreen(33);
					}
				} catch( Exception e ) {
					Navigator.showScreen( 59 );
				}
				break;
			}

		// Modes without a branch of their own just leave through okCommand.
		default:
			Navigator.showScreen( okCommand );
			break;
		}
	}
	/**
	 * An unregistered device gets prefix, version and "&app_platform=midp2bs"; a registered one
	 * adds uuid, runs and tracks, and clid unless it is -1. updateStatistics runs before runs and
	 * tracks are read.
	 */
	private static String buildStartupUrl() {
		StringBuffer url = new StringBuffer();
		url.append(URL_STARTUP_PREFIX).append(Strings.appVersion)
			.append(URL_STARTUP_PLATFORM_SUFFIX).append("midp2bs");
		boolean already_registered =
				(CharUtil.uuid != null) &&
				(CharUtil.uuid.length() > 0);

		if (already_registered)
		{
			// append uuid
			url.append("&uuid=");
			url.append(CharUtil.uuid);

			// append statistics
			CharUtil.updateStatistics();
			url.append("&runs=").append(CharUtil.runs);
			url.append("&tracks=").append(CharUtil.tracks);
			
			if( CharUtil.clid != -1 ) {
				url.append("&clid=").append( CharUtil.clid );
			}
		}
		return url.toString();
	}
	
	/**
	 * Walks the start tags; inside each startup element nextTextUntil returns every nested start
	 * tag until that element's end tag. Any exception, such as a news id that is not a number,
	 * makes the whole result null.
	 */
	private static StartupInfo parseStartup(byte[] data) {
		
		KXmlParser parser;
		
		// if data not NULL
		if (data != null)
		{
			// create xml parser
			parser = createParser(data);
			if (parser == null)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		
		try
		{
			String tname, att;
			StartupInfo startup = new StartupInfo();
			// run parser for startup
			for (tname = nextText(parser); tname != null; tname = nextText(parser))
			{
				if (tname.compareTo("startup") == 0)
				{
					// walk the child elements of startup
					String tag = null;
					for (tag = nextTextUntil(tname, parser); tag != null; tag = nextTextUntil(tname, parser))
					{
						// check for app tag
						if (tag.compareTo("app") == 0)
						{
							// get attribs count
							int acount = parser.getAttributeCount();
							int k = 0;
							for (k = 0; k < acount; k++)
							{
								// cur_app_version is stored as latestVersion; min_app_version is
								// matched but its value is not kept.
								if (parser.getAttributeName(k).compareTo(
										"cur_app_version") == 0)
								{
									startup.latestVersion =
											parser.getAttributeValue(k);
								}
								else if (parser.getAttributeName(k).compareTo(
										"min_app_version") == 0)
								{
								}
							}

							// skip the element text
							readTextBody(parser);
						}
						// check for changelog tag
						else if (tag.compareTo("changelog") == 0)
						{
							// skip the element text
							readTextBody(parser);
						}
						// check for uuid tag
						else if (tag.compareTo("uuid") == 0)
						{
							// read the uuid text
							startup.uuid = readTextBody(parser);
						}
						else if (tag.compareTo("news") == 0)
						{
							int acount = parser.getAttributeCount();
							int k = 0;
							for (k = 0; k < acount; k++)
							{
								if (parser.getAttributeName(k).compareTo(
										"id") == 0)
								{
									att = parser
											.getAttributeValue(k);
									startup.newsId = Integer.parseInt(att);
								}
								else if (parser.getAttributeName(k).compareTo(
										"url") == 0)
								{
									startup.newsUrl = parser.getAttributeValue(k);
								}
							}
							startup.newsText = readTextBody(parser);
						}
					}
				}
			}
			return startup;
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Reads the bytes as windows-1251; if the platform lacks that encoding, they are decoded by
	 * decodeCp1251 and read back as UTF-8. Any other failure returns null.
	 */
	private static KXmlParser createParser(byte[] buf)
	{
		KXmlParser parser;
		try
		{
			parser = new KXmlParser();
		}
		catch (Exception e)
		{
			return null;
		}
		try
		{
			InputStreamReader strm = null;
			
			try
			{
				strm = new InputStreamReader(new ByteArrayInputStream(buf),
						"windows-1251");
			}
			catch (UnsupportedEncodingException e)
			{
				strm = new InputStreamReader(new ByteArrayInputStream(decodeCp1251(buf).getBytes("UTF-8")), "UTF-8");
			}
			catch (Exception e)
			{
				return null;
			}
			
			parser.setInput(strm);
			return parser;
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	// parser events: 1 - end of document, 2 - start tag, 3 - end tag, 4 - text
	private static String nextText(KXmlParser parser)
	{
		for (int st = readEvent(parser); st != 1; st = readEvent(parser))
		{
			if (st == 2)
			{
				return parser.getName();
			}
		}
		return null;
	}
	
	/**
	 * Exceptions from next are swallowed and reported as -1.
	 */
	private static int readEvent(KXmlParser parser)
	{
		int st = -1;
		try
		{
			st = parser.next();
		}
		catch (Exception e)
		{
		}
		return st;
	}
	
	/**
	 * Returns the next start tag's name, or null once the end tag with the given name or the end
	 * of the document is reached.
	 */
	private static String nextTextUntil(String name, KXmlParser parser)
	{
		for (int st = readEvent(parser); st != 1; st = readEvent(parser))
		{
			if (st == 2)
			{
				return parser.getName();
			}
			else if (st == 3)
			{
				if (parser.getName().compareTo(name) == 0)
				{
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the text of the next text event, passing over any tags in between, or null at the
	 * end of the document.
	 */
	private static String readTextBody(KXmlParser parser)
	{
		for (int st = readEvent(parser); st != 1; st = readEvent(parser))
		{
			if (st == 4)
			{
				return parser.getText();
			}
		}
		return null;
	}
	
	/**
	 * Bytes 0..127 are kept as they are, and bytes -88 and -72 map to 1025 and 1105. Any other
	 * negative byte keeps its low 7 bits minus 48, ORed into 0x0400: -64 gives 64, then 16, then
	 * 0x0410.
	 */
	private static String decodeCp1251(byte[] buf)
	{
		char[] chars = new char[buf.length];
		
		// run throw string and substitute russian chars
		for (int i = 0; i < buf.length; i++)
		{
			byte c = buf[i];
			
			// fallback for systems without a windows-1251 converter
			
			if (!(c < 0))
			{
				chars[i] = (char) c;
			}
			else if (c == -88)
			{
				chars[i] = (char) 1025;
			}
			else if (c == -72)
			{
				chars[i] = (char) 1105;
			}
			else
			{
				c &= 127;
				c -= 48;
				chars[i] = (char) (0x0400 | c);
			}
		}
		
		// string from chars
		return new String(chars);
	}

	/**
	 * Runs each time the screen is shown. The status item is added only when no error is pending.
	 * The worker starts only if no thread is set and the mode is valid; otherwise a mode-specific
	 * error is shown.
	 */
	public final void init() {
		work = true;
		
		// set title
		title = "Обновления";
		if (mode == MODE_LOAD_MAP) {
			title = "Загрузка";
		} else if (mode == MODE_LOAD_FEEDBACK) {
			title = "Отправка";
		}
		showTitle = false;

		// init stuff
		list = new ScrollList(x, y, width, height, false);
		status_item = new TextItem( "" );
		status_item.setCentered(true);
		status_item.setSelectable( false );
		
		// insert elements
		if( shared_error_str == null ) {
			list.addItem( status_item );
		}
		
		// prepare items layout
		list.layoutItems();
		list.enabled = false;
		list.setSelected(true);
		Navigator.setCommands(65535, 65562);
		
		// submit error
		if( shared_error_str != null ) {
			showError( shared_error_str );
		}

		// launch loading
		if (thread == null && (mode == MODE_LOAD_MAP && map_idx != -1
				|| mode == MODE_LOAD_STARTUP
				|| mode == MODE_LOAD_FEEDBACK
				|| mode == MODE_LOAD_PMMXRELOAD)) {
			tsize = 0;
			thread = new Thread(this);
			thread.start();
		}
		// show error
		else {
			String err;
			if (mode == MODE_LOAD_MAP) {
				err = "Не удалось получить карту - произошла сетевая ошибка.";
			} else if (mode == MODE_LOAD_FEEDBACK) {
				err = "Произошла сетевая ошибка.";
			} else {
				err = "Не удалось проверить доступные обновления - произошла сетевая ошибка.";
			}
			showError( err );
		}
	}

	/**
	 * Cancel sets the flag, which the worker sees at its next check, and leaves the screen at
	 * once.
	 */
	public final void handleCommand(int event) {
		switch (event) {
		case 65562:
			cancelled = true;
			Navigator.showScreen(okCommand);
			break;
		}
	}

	/**
	 * Setting cancelled also stops the worker. The list is emptied and refilled with the message
	 * wrapped to the screen width minus the scroll bar and a 5-pixel margin.
	 */
	private void showError(String err) {
		shared_error_str = err;
		cancelled = true;
		shared_error = true;
		
		// from last to first
		for (int i = list.items.size()-1; i >= 0; i--) {
			list.items.removeElementAt(i);
		}
		
		// set error text
		try {
			Vector w;
			int wwidth = getWidth() - ScrollList.getScrollBarWidth() - 5;
			
			if( (w = CharUtil.wrapText(err, wwidth)) != null && w.size() > 0 ) {
				for( int i = 0; i < w.size(); i++ ) {
					TextItem item = new TextItem( (Vector)w.elementAt(i) );
					list.addItem( item );
				}
			}
			list.layoutItems();
		} catch( Exception e ) {
		}
	}
	
	/**
	 * Called every frame. The status text is "Ошибка!" on error, empty when completed, and
	 * otherwise the stage label with dots; with size 175 and tsize 350 the hint reads "50%".
	 */
	public final void update() {
		switch (Navigator.getKeyCode()) {
		case 48:
		case 65539:
			Navigator.showScreen(19);
			break;
		default:
			// set status text item
			status_item.setText( shared_error?"Ошибка!":(completed)?"":(ctxt + progressDots()) );
			// set status
			status_item.setError( shared_error );
			
			if( tsize > 0 && !completed && !shared_error ) {
				// set status hint
				status_item.setHint( (size * 100/tsize) + "%" );
			} else {
				// erase status hint
				status_item.setHint((String) null);
			}

			list.update();
			break;
		}
	}
	/**
	 * count is ldr_dots/4, so the counter 0..12 yields 0 to 3 dots; after 12 it wraps to 0.
	 */
	private String progressDots()
	{
		int count = ldr_dots >> 2;
		ldr_dots++;
		if( ldr_dots > 12 ) {
			ldr_dots = 0;
		}
		StringBuffer buf = new StringBuffer(count);
		for (int i = 0; i < count; i++)
		{
			buf.append('.');
		}
		return buf.toString();
	}
	/**
	 * Holds the last parse result; it is null until a startup reply has been parsed.
	 */
	public static StartupInfo getStartupInfo()
	{
		return shared_starup_ref;
	}
	/**
	 * Reads up to size bytes in chunks of at most 1024, adding each chunk to this.size for the
	 * progress display. It stops at size, end of stream or cancel; size 2500 takes reads of 1024,
	 * 1024 and 452. A size of zero or less returns an empty array.
	 */
	private byte[] readFully(InputStream ss, int size) throws IOException {
		byte[] data = new byte[0];
		if (size > 0) {
			ByteArrayOutputStream strm = new ByteArrayOutputStream();
			try {
				final int SUBBLOCK_SIZE = Math.min(size, 1024);
				byte[] buf = new byte[SUBBLOCK_SIZE];
				int count = 0, cnt = 0;
				// a chunk read after cancelling is dropped, end of stream is not counted
				while (count < size && cnt != -1 && !cancelled)
				{
					// Each pass first stores the chunk from the previous read, so the first pass
					// adds nothing.
					this.size += cnt;
					count += cnt;
					if (cnt > 0)
						strm.write(buf, 0, cnt);
					cnt = ss.read(buf, 0, Math.min(SUBBLOCK_SIZE, size-count));
				}
				data = strm.toByteArray();
			} finally {
				strm.close();
			}
		}
		return data;
	}
}
