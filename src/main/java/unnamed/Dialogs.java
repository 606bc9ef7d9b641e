package unnamed;

/**
 * Menus opened at once over a screen.
 */
public final class Dialogs {
    /** The selected station's menu on the map: start here, end here. */
    public static final MenuItem[] route = { new MenuItem(65552), new MenuItem(65553) };
}
