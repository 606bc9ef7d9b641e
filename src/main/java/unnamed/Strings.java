package unnamed;

/**
 * Texts, key codes and sizes; the key codes and key letters are set per platform by
 * PlatformUtil.configure.
 */
public final class Strings {
    /** The app's version, a whole number, compared with the server's cur_app_version. */
    public static final String appVersion = "1";

    /** Command labels, row = command id - 65535: the long form, then the short one. */
    public static final String[][] labels = {
            { "", "" },
            { "Меню", "Меню" },
            { "Найти", "Найти" },
            { "Назад", "Назад" },
            { "Помощь", "Помощь" },
            { "Приблизить", "Ближе" },
            { "Отдалить", "Дальше" },
            { "Готово", "Готово" },
            { "Выбрать", "Выбор" },
            { "Стереть", "Стер." },
            { "На карте", "Карта" },
            { "Да", "Да" },
            { "Нет", "Нет" },
            { "Развернуть", "Все" },
            { "Настройки", "Настр." },
            { "О программе", "О прогр." },
            { "Обновления", "Обновл." },
            { "Отсюда", "Отсюда" },
            { "Сюда", "Сюда" },
            { "Маршрут", "Маршрут" },
            { "Подробно", "Подробно" },
            { "Варианты", "Вар." },
            { "Сбросить", "Сброс" },
            { "Найти станцию", "Найти" },
            { "", "" },
            { "", "" },
            { "Открыть", "Откр." },
            { "Отмена", "Отмена" },
            { "Найти", "Найти" },
            { "Перейти", "Перейти" },
            { "Мобильные сервисы", "Сервисы" },
            { "Города", "Города" }
    };

    /** The key a tap on the selected row stands for: fire. */
    public static final int KEY_REPEAT = 8;

    /**
     * Defaults until PlatformUtil.configure runs. queueKey passes these codes through raw, so tick
     * can compare them without game-action mapping.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int cancelKey = -8;
    public static int altCancelKey = -8;
    /**
     * The same value as Canvas.FIRE, which queueKey gives the fire key and onKeyChar gives a
     * newline.
     */
    public static int confirmKey = 8;
    public static boolean extendedKeys;

    /** Letters of each digit key, index = digit; the last one is what a held key gives. */
    public static final String[] cyrillicKeys = {
            " 0", ".,?!-1", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"
    };
    /**
     * Index = digit. The last character is the digit itself.
     */
    public static final String[] latinKeys = {
            " 0", ".,?!-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    /**
     * The same array as cyrillicKeys, not a copy, so changing an element changes both.
     */
    public static final String[] keyMapNokia = cyrillicKeys;
    /** These platforms put ё on the 3 key. */
    public static final String[] keyMapSonyEricsson = {
            " 0", ".,?!-1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"
    };
    /**
     * These three share the Sony Ericsson array.
     */
    public static final String[] keyMapMotorola = keyMapSonyEricsson;
    public static final String[] keyMapSiemens = keyMapSonyEricsson;
    public static final String[] keyMapBenq = keyMapSonyEricsson;

    /** The input mode of a tap on a text field: touch. */
    public static final int inputMode = 1;

    /** Palette index of line 1 is 1 + this. */
    public static final int paletteOffset = 1;

    public static int iconSize;
    public static int smallIconSize;
    /** Size of one line's icon in image 7. */
    public static final int lineIconWidth = 12;
    public static final int lineIconHeight = 12;

    /** Most images the cache holds; ImageCache sizes it from the heap. */
    public static int cacheLimit = 150;

    /** The link the next open-link screen (20) hands to the browser. */
    public static String target = "";
}
