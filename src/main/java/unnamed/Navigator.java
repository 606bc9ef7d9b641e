/*
 * Runs the app one frame per tick call under renderLock. Platform key events go into a
 * synchronized queue, and tick takes one per frame, or a posted key in its place. Soft keys are
 * handled before the open menu or the screen updates with that key. Screen changes are deferred
 * through pendingId and built after the update. Pointer events are routed to the soft-key bar, the
 * virtual keyboard, the menu or the screen. In half size, sizeChanged starts RenderThread, and
 * paint copies its doubled pixels instead of rendering directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * The app's canvas: makes the screens, gives them one key event a frame, runs the soft keys and
 * their menus, passes touch to the screen, the menu or the virtual keyboard, and draws it all with
 * the soft-key bar. On a canvas of 480 pixels or more on its shorter side the UI is laid out at half
 * size and RenderThread draws it doubled.
 */
public final class Navigator extends Canvas implements CharListener {
    /**
     * The layout size, which is half the canvas on each axis in half size.
     */
    public static int screenWidth, screenHeight;
    public static int bottomBarHeight;
    public static int bufferWidth, bufferHeight;
    /**
     * tick sets dirty so RenderThread draws a new frame, paint turns redraw into dirty, and paused
     * stops tick between hideNotify and showNotify.
     */
    public static volatile boolean dirty, paused, visible, redraw;
    /**
     * Guards the screen, the menu and the keyboard against tick, the pointer callbacks, paint and
     * sizeChanged running at once.
     */
    public static final Object renderLock = new Object();
    public static boolean pointerEnabled;
    /** The input mode screens read through AppState.getMode(). */
    public static int inputMode;

    private static Navigator instance;
    private static BaseScreen screen;
    /**
     * pendingId 0 means no change is asked for. pickerBack is where station pickers 10 and 11
     * return, by default the map (4).
     */
    private static int screenId, previousId, pendingId, pickerBack = 4;
    /**
     * The soft keys' current commands, and the items of the open menu.
     */
    private static MenuItem[] leftCommands, rightCommands, menuCommands;
    private static ItemMenu menu;
    private static ScrollList keyboardBox;
    private static VirtualKeyboard keyboard;
    /**
     * Set when a press starts on the keyboard, so its drags and release go to the keyboard even
     * outside its box.
     */
    private static boolean keyboardPressed;
    private static boolean halfSize;
    private static RenderThread renderer;

    /** Key events waiting for their frame: {code, 1 if a repeat}. */
    private static final Vector keys = new Vector();
    /**
     * key is this frame's key, with 0 for none. A nonzero postedKey is taken ahead of the queue.
     */
    private static int key, postedKey;
    private static boolean repeat;

    public Navigator() {
        instance = this;
        setFullScreenMode(true);
        pointerEnabled = hasPointerEvents();
        PlatformUtil.configure(PlatformUtil.getPlatform());
        bottomBarHeight = Item.rowHeight;
        try {
            // A missing or non-numeric clid property lands in the catch and gives -1.
            CharUtil.clid = Integer.parseInt(App.instance.getAppProperty("clid"));
        } catch (Exception e) {
            CharUtil.clid = -1;
        }
        AppState.loadCityList();
        CharUtil.loadConfig();
    }

    /** The half-size rule: a canvas at least 480 pixels on its shorter side. */
    public static boolean isHalfSize(int width, int height) {
        // For example, 480x800 gives 480 and half size, while 360x640 gives 360 and full size.
        return Math.min(width, height) >= 480;
    }

    public void sizeChanged(int width, int height) {
        synchronized (renderLock) {
            halfSize = isHalfSize(width, height);
            screenWidth = halfSize ? width / 2 : width;
            screenHeight = halfSize ? height / 2 : height;
            // For example, a 480x800 canvas gives a 240x400 layout, 96000 source pixels and 384000
            // buffer pixels, four times as many because both axes double.
            RenderThread.buffer = halfSize ? Image.createImage(screenWidth, screenHeight) : null;
            if (halfSize) {
                RenderThread.sourcePixels = new int[screenWidth * screenHeight];
                RenderThread.bufferPixels = new int[screenWidth * screenHeight * 4];
                // Only one renderer thread is started, however often the size changes.
                if (renderer == null) {
                    renderer = new RenderThread(this);
                    new Thread(renderer).start();
                }
            }
            // The current screen is rebuilt at the new size. Before the first frame there is no
            // screen yet, and start makes it.
            if (screen != null) makeScreen(screenId);
        }
    }

    /** The first screen: the city list until a city is chosen, else the map, and the update reminder when due. */
    private void start() {
        // Sets the layout sizes before any screen is built.
        sizeChanged(getWidth(), getHeight());
        if (AppState.getCurrentMap() < 0) {
            makeScreen(48);
            return;
        }
        // The map is built first, so when the reminder (3) replaces it the map becomes previousId.
        makeScreen(4);
        if (System.currentTimeMillis() - IntervalScreen.lastActionTime > IntervalScreen.intervalMs) makeScreen(3);
    }

    /**************************************************************************/
    /**
     * One frame: one key event to the menu or the screen, then the screen asked for is made.
     * Returns true when no frame ran.
     */
    public boolean tick() {
        // A paused canvas runs no frame and reports true.
        if (paused) return true;
        synchronized (renderLock) {
            if (screen == null) start();
            synchronized (keys) {
                // A posted key wins and leaves the queue alone that frame. An empty queue gives
                // {0, 0}, no key. For example, with postedKey 8 and queue [{50, 0}], key is 8 and
                // 50 waits for the next frame.
                int[] event = postedKey != 0 ? new int[] { postedKey, 0 } : keys.isEmpty() ? new int[2] : (int[]) keys.firstElement();
                if (postedKey == 0 && !keys.isEmpty()) keys.removeElementAt(0);
                postedKey = 0;
                key = event[0];
                repeat = event[1] != 0;
            }
            // A soft key is spent here, so the menu or screen sees key 0 that frame.
            if (key != 0 && (key == Strings.leftSoftKey || key == Strings.rightSoftKey)) {
                softKey(key == Strings.leftSoftKey);
                key = 0;
            }
            // While a menu is open it takes the frame's key and the screen gets none.
            if (menu != null) menu.update();
            else screen.update();
            // Cleared so getKeyCode reads 0 outside update.
            key = 0;
            if (pendingId != 0) {
                int id = pendingId;
                // pendingId is cleared before makeScreen, so a showScreen from the new screen's
                // init waits for the next frame.
                pendingId = 0;
                makeScreen(id);
            }
        }
        // a new frame for RenderThread to draw doubled
        dirty = halfSize;
        return false;
    }

    /** A soft key: chooses in the open menu, or sends its one command, or opens the menu of several. */
    private static void softKey(boolean left) {
        // With a menu open, the left key runs the selected code if it is an enabled item of that
        // menu, and the right key only closes it. The menu is cleared first, so a menu opened by
        // the command survives.
        if (menu != null) {
            int command = menu.getSelectedCode();
            MenuItem[] items = menuCommands;
            menu = null;
            for (int i = 0; left && i < items.length; i++) {
                if (items[i] != null && items[i].id == command && items[i].enabled) screen.handleCommand(command);
            }
            return;
        }
        // With no menu, zero commands do nothing, one enabled command is sent at once, and several
        // open a menu on that key's side.
        MenuItem[] items = commands(left ? leftCommands : rightCommands);
        if (items.length == 1) {
            if (items[0].enabled) screen.handleCommand(items[0].id);
        } else if (items.length > 1) {
            showMenu(items, left);
        }
    }

    /** The commands that count: no nulls, no 65535. */
    private static MenuItem[] commands(MenuItem[] items) {
        // 65535 is the empty-label command (labels row 0) that makeScreen sets as no command.
        Vector list = new Vector();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null && items[i].id != 65535) list.addElement(items[i]);
        }
        MenuItem[] result = new MenuItem[list.size()];
        list.copyInto(result);
        return result;
    }

    public static void showDialog(MenuItem[] items) {
        // The menu opens on the right side, but a choice is still taken with the left soft key.
        showMenu(commands(items), false);
    }

    private static void showMenu(MenuItem[] items, boolean left) {
        menuCommands = items;
        menu = new ItemMenu(items, left);
    }

    /**************************************************************************/
    public static int getKeyCode() { return key; }
    public static boolean isRepeatMode() { return repeat; }

    /** True while the virtual keyboard is open: its digits are typed as they are. */
    public static boolean isBusy() { return keyboard != null; }

    /** Makes k the next frame's key. */
    public static void postKey(int k) { postedKey = k; }

    /** A raw key press, as if from the keypad. */
    public static void pressKey(int raw) { instance.keyPressed(raw); }

    public static void setInputMode(int mode) { inputMode = mode; }

    public static void setCommands(int left, int right) {
        setCommands(MenuItem.single(left), MenuItem.single(right));
    }

    public static void setCommands(MenuItem[] left, MenuItem[] right) {
        leftCommands = left;
        rightCommands = right;
    }

    protected void keyPressed(int raw) { queueKey(raw, false); }
    protected void keyRepeated(int raw) { queueKey(raw, true); }

    /** Digits, * and # keep their codes, arrows and fire become game actions, the rest stay raw. */
    private void queueKey(int raw, boolean isRepeat) {
        int code = raw;
        // Digits, *, # and the soft keys keep their raw codes. getGameAction may throw on an
        // unknown code, and the catch then leaves the code raw. FIRE is 8, the same code as
        // Strings.confirmKey.
        if (!(raw >= '0' && raw <= '9' || raw == '*' || raw == '#' || raw == Strings.leftSoftKey || raw == Strings.rightSoftKey)) {
            int action = 0;
            try {
                action = getGameAction(raw);
            } catch (Exception e) {
            }
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) code = action;
        }
        addKey(code, isRepeat);
    }

    private static void addKey(int code, boolean isRepeat) {
        // Synchronized because the platform's event thread adds while tick removes.
        synchronized (keys) {
            keys.addElement(new int[] { code, isRepeat ? 1 : 0 });
        }
    }

    /** A character of the virtual keyboard: backspace is the clear command, newline is fire. */
    public void onKeyChar(char c) {
        // Backspace becomes 65544 (labels row 9, clear) and newline becomes 8. Other characters
        // keep their char code, so 'a' gives 97.
        addKey(c == '\b' ? 65544 : c == '\n' ? 8 : c, false);
    }

    /**************************************************************************/
    public static int getCurrentScreen() { return screenId; }
    public static int getPreviousScreen() { return previousId; }

    /**
     * Shows screen id once the current frame has run, so the screen that asked ends its frame
     * first; 20 hands Strings.target to the browser and stays.
     */
    public static void showScreen(int id) {
        // Screen 20 leaves pendingId alone, so the current screen stays.
        if (id == 20) open(Strings.target);
        else pendingId = id;
    }

    private static void makeScreen(int id) {
        synchronized (renderLock) {
            // Screens get the height above the soft-key bar.
            int w = screenWidth, h = screenHeight - bottomBarHeight;
            MenuItem[] left = leftCommands, right = rightCommands;
            // Commands are reset so the new screen's init sets its own. An unknown id restores
            // them.
            setCommands(65535, 65535);
            if (id == 10 || id == 11) {
                // The return point is recorded only from outside the picker family 10 to 25, or
                // from 16 or 23. For example, map 4, then 10, 12 and 14, then back to 10 keeps
                // pickerBack at 4.
                if (screenId < 10 || screenId > 25 || screenId == 16 || screenId == 23) pickerBack = screenId;
            }
            BaseScreen next;
            switch (id) {
            case 1: next = new IconTextItem(ABOUT, w, h, 4); break;
            case 2: next = new SettingsScreen(w, h); break;
            case 3: next = new IntervalScreen(null, CHECK_PROMPT, w, h); break;
            // Until a city is chosen, the map id shows the city list.
            case 4: next = AppState.getCurrentMap() < 0 ? (BaseScreen) new CitySelectScreen(w, h, 4) : new MapScreen(w, h); break;
            case 5: next = new RouteScreen(w, h); break;
            case 10: next = new StationPickScreen(w, h, pickerBack, 1); break;
            case 11: next = new StationPickScreen(w, h, pickerBack, 0); break;
            case 12: next = new LineChoiceForm(w, h, 10, 1); break;
            case 13: next = new LineChoiceForm(w, h, 11, 0); break;
            case 24: next = new LineChoiceForm(w, h, 23, 2); break;
            case 14: next = new LineStationsScreen(w, h, 12, 1); break;
            case 15: next = new LineStationsScreen(w, h, 13, 0); break;
            case 25: next = new LineStationsScreen(w, h, 24, 2); break;
            case 16: next = new RouteSetupScreen(w, h); break;
            case 17: next = new RouteDetailsForm(w, h); break;
            // Help returns to the screen it was opened from.
            case 19: next = new TextScreen(null, HELP, 0, 0, w, h, screenId); break;
            case 23: next = new StationPickScreen(w, h, 4, 2); break;
            case 26: next = new MapDownloader(w, h, 4); break;
            case 29: next = new MapDownloader(w, h, IntervalScreen.savedMode); break;
            // The download prompt goes to 26 on yes (65546) and back to its opener on no.
            case 27: next = new TextScreen(null, DOWNLOAD_PROMPT, 0, 0, w, h, 26, screenId, 65546, 65538); break;
            case 28: next = new TextScreen(null, ONLINE_PROMPT, 0, 0, w, h, 29, IntervalScreen.savedMode, 65546, 65538); break;
            case 30: next = new TextScreen(null, NEW_VERSION + newsText(), 0, 0, w, h, IntervalScreen.savedMode); break;
            case 33: next = new TextScreen(null, UP_TO_DATE + (MapDownloader.getStartupInfo().listUpdated ? LIST_CHANGED : LIST_SAME), 0, 0, w, h, IntervalScreen.savedMode); break;
            case 59: next = new TextScreen(null, BAD_ANSWER, 0, 0, w, h, IntervalScreen.savedMode); break;
            case 35: next = new MobileServicesScreen(w, h, 4); break;
            case 48: next = new CitySelectScreen(w, h, 4); break;
            // An unknown id keeps the current screen and its commands.
            default: setCommands(left, right); return;
            }
            // A new screen closes the keyboard and any menu.
            close();
            menu = null;
            previousId = screenId;
            screenId = id;
            screen = next;
            // init runs after screenId and screen are set, so getCurrentScreen already returns id
            // during init.
            next.init();
        }
    }

    private static String newsText() {
        StartupInfo info = MapDownloader.getStartupInfo();
        // The news follows after two line breaks, and nothing is added when it is null.
        return info.newsText == null ? "" : "<br/><br/>" + info.newsText;
    }

    /** Hands a link to the phone's browser. */
    public static void open(String url) {
        new UrlLauncher(url).start();
    }

    /** Opens the virtual keyboard below y; its characters reach the focused field as keys. */
    public static void showKeyboard(int y, boolean symbols, int layout) {
        // For example, a 240-wide screen and a 12-pixel font give 239 / 12 - 12 - 2 = 5. A
        // negative result becomes 0 on the next line.
        int border = (screenWidth - 1) / 12 - FontUtil.fontHeight() - 2;
        keyboard = new VirtualKeyboard(instance, symbols, layout, Math.max(0, border));
        keyboardBox = new ScrollList(0, 0, keyboard.getWidth(), keyboard.getHeight(), true);
        keyboardBox.addItem(keyboard);
        keyboardBox.setX((screenWidth - keyboard.getWidth()) >> 1);
        // The keyboard is centred and kept between the top and the soft-key bar. For example, a
        // height of 320, a bar of 20, a keyboard of 120 and y = 250 give min(250, 180) = 180.
        keyboardBox.setY(Math.max(0, Math.min(y, screenHeight - bottomBarHeight - keyboard.getHeight())));
        keyboardBox.layoutItems();
    }

    /** Hides the virtual keyboard. */
    public static void close() {
        keyboard = null;
        keyboardBox = null;
        keyboardPressed = false;
    }

    public static void releaseMemory() {
        CharUtil.releaseMemory();
        ImageCache.evictOldest();
    }

    /** Memory in use by everything else, kept out of the image cache's share. */
    public static int usedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Computed as total heap minus free heap, cast to int.
        return (int) (runtime.totalMemory() - runtime.freeMemory());
    }

    /**************************************************************************/
    protected void pointerPressed(int px, int py) {
        // Touch points are halved into layout coordinates in half size.
        if (halfSize) { px /= 2; py /= 2; }
        synchronized (renderLock) {
            if (screen == null) return;
            if (py >= screenHeight - bottomBarHeight) {
                // Bar taps are queued as soft keys, left half or right half, so they run in the
                // next tick.
                addKey(px < screenWidth / 2 ? Strings.leftSoftKey : Strings.rightSoftKey, false);
            } else if (keyboardBox != null && keyboardBox.contains(px, py)) {
                keyboardPressed = true;
                keyboard.pointerPressed(px, py);
            } else if (menu != null) {
                if (menu.contains(px, py)) menu.onPress(px, py);
                else menu = null;
            } else {
                screen.onPress(px, py);
            }
        }
    }

    protected void pointerDragged(int px, int py) {
        if (halfSize) { px /= 2; py /= 2; }
        synchronized (renderLock) {
            // Drags follow whatever the press chose, and a selected ScrollList also gets onMove.
            if (keyboardPressed) {
                keyboard.pointerDragged(px, py);
            } else if (menu != null) {
                menu.onDrag(px, py);
            } else if (screen != null) {
                screen.onDrag(px, py);
                if (screen.selected instanceof ScrollList) ((ScrollList) screen.selected).onMove(px, py);
            }
        }
    }

    /** The release point counts as the last drag point, so a tap is a press and a release in one place. */
    protected void pointerReleased(int px, int py) {
        if (halfSize) { px /= 2; py /= 2; }
        synchronized (renderLock) {
            if (keyboardPressed) {
                keyboardPressed = false;
                if (keyboard != null) keyboard.pointerReleased(px, py);
            } else if (menu != null) {
                menu.onDrag(px, py);
                menu.onRelease(px, py);
            } else if (screen != null) {
                screen.onDrag(px, py);
                screen.onRelease(px, py);
            }
        }
    }

    /**************************************************************************/
    public void showNotify() {
        visible = true;
        paused = false;
    }

    public void hideNotify() {
        visible = false;
        paused = true;
    }

    protected void paint(Graphics g) {
        if (halfSize) {
            // paint only copies RenderThread's pixels. A redraw request becomes dirty, and nothing
            // is drawn while bufferWidth is 0.
            if (redraw) {
                dirty = true;
                redraw = false;
            }
            if (bufferWidth > 0) g.drawRGB(RenderThread.bufferPixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, false);
        } else {
            synchronized (renderLock) {
                render(g);
            }
        }
    }

    /** Draws the screen, the open menu, the keyboard and the soft-key bar. */
    public void render(Graphics g) {
        if (screen == null) return;
        screen.paint(g);
        // The full-screen clip is restored after each part.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (menu != null) {
            g.setColor(0xE6EEE6);
            g.fillRect(menu.x, menu.y, menu.width, menu.height);
            menu.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x859985);
            g.drawRect(menu.x, menu.y - 1, menu.width - 1, menu.height);
        }
        if (keyboardBox != null) {
            keyboardBox.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        int barY = screenHeight - bottomBarHeight;
        g.setColor(0x2D9538);
        g.fillRect(0, barY, screenWidth, bottomBarHeight);
        // While a menu is open the bar shows Select (65543) and Cancel (65562) in place of the
        // screen's commands.
        String left = menu != null ? label(MenuItem.single(65543)) : label(leftCommands);
        String right = menu != null ? label(MenuItem.single(65562)) : label(rightCommands);
        int textY = barY + ((bottomBarHeight - FontUtil.fontHeight()) >> 1);
        FontUtil.drawString(g, left, 3, textY, 0xFFFFFF, (byte) 1);
        // The right label is right-aligned with a 3-pixel margin.
        FontUtil.drawString(g, right, screenWidth - 3 - FontUtil.stringWidth(right, (byte) 1), textY, 0xFFFFFF, (byte) 1);
    }

    /** A soft key's label: its one command's, or Menu for several. */
    private static String label(MenuItem[] items) {
        items = commands(items);
        if (items.length == 0) return "";
        // Several commands show labels row 1, the menu label.
        if (items.length > 1) return Strings.labels[1][0];
        // getLabel is passed true on screens at least 240 wide. A command's own text follows its
        // label.
        String text = items[0].getLabel(screenWidth >= 240);
        return items[0].text == null ? text : text + " " + items[0].text;
    }

    /**************************************************************************/
    private static final String ABOUT = "<b>Метро</b><br/>Версия " + Strings.appVersion
            + "<br/>Схемы метро, поиск станций и маршрутов с пересадками.";
    /**
     * The keys listed here match the screens' handlers, with the 0 key (48) opening help, screen
     * 19.
     */
    private static final String HELP = "<b>Помощь</b><br/>0 — эта помощь<br/>* — найти станцию<br/># — маршрут по названиям станций"
            + "<br/>Стрелки — движение по карте, на схеме — рамка приближения<br/>Центральная клавиша — приблизить;"
            + " на станции — начало или конец маршрута<br/>Левая и правая клавиши — команды внизу экрана";
    private static final String CHECK_PROMPT = "<b>Обновления</b><br/>Проверить, есть ли новая версия программы, и обновить список городов?";
    private static final String DOWNLOAD_PROMPT = "<b>Загрузка карты</b><br/>Программа загрузит карту из Интернета. Продолжить?";
    private static final String ONLINE_PROMPT = "<b>Обновления</b><br/>Программа соединится с Интернетом. Продолжить?";
    private static final String NEW_VERSION = "<b>Есть новая версия</b><br/>Вышла новая версия программы.";
    private static final String UP_TO_DATE = "<b>Обновлений нет</b><br/>У вас последняя версия программы. ";
    private static final String LIST_CHANGED = "Список городов обновлён.";
    private static final String LIST_SAME = "Список городов не изменился.";
    private static final String BAD_ANSWER = "<b>Ошибка</b><br/>Не удалось разобрать ответ сервера.";
}
