/*
 * Shows four rows whose hints give the current values, and restores the last selected row when
 * rebuilt. Select opens the city list (48) or screen 5 from the first two rows. On the others it
 * cycles the reminder period or toggles predictive input, marks the config changed and rebuilds
 * screen 2 to show the new hint.
 */
package unnamed;

/**
 * Settings (screen 2): the city, how many routes to show, how often to remind of updates and
 * predictive input. Select opens the first two and switches the others.
 */
public final class SettingsScreen extends BaseScreen {
    /**
     * Indexed by IntervalScreen.getPeriod(), 0 to 2.
     */
    private static final String[] PERIODS = { "раз в неделю", "раз в месяц", "раз в 3 месяца" };
    /**
     * Static, so the selected row survives the rebuild after a change or a visit to help.
     */
    private static int lastIndex;

    public SettingsScreen(int width, int height) {
        super(0, 0, width, height, 4);
    }

    public void init() {
        title = "Настройки";
        showTitle = false;
        showSeparator = false;
        int city = AppState.getCurrentMap();
        list = new ScrollList(x, y, width, height, false);
        // With no city chosen the hint is empty.
        addRow("Город", city < 0 ? "" : AppState.cityNames[city]);
        addRow("Маршрутов", String.valueOf(RouteFinder.getInstance().getMaxTransfers()));
        addRow("Напоминать", PERIODS[IntervalScreen.getPeriod()]);
        addRow("Предиктивный ввод", CharUtil.predictiveEnabled ? "вкл." : "выкл.");
        list.selectIndex(lastIndex);
        list.setSelected(true);
        list.layoutItems();
    }

    private void addRow(String text, String value) {
        TextItem row = new TextItem(text, 65543, 65538);
        row.setHint(value);
        list.addItem(row);
    }

    public void handleCommand(int command) {
        if (command == 65538) Navigator.showScreen(okCommand);
        else if (command == 65543) select();
    }

    public void update() {
        switch (Navigator.getKeyCode()) {
        case 8: select(); return;
        // The row is saved before help opens, so it is selected again on return.
        case 48: lastIndex = list.selectedIndex; Navigator.showScreen(19); return;
        }
        list.update();
    }

    private void select() {
        lastIndex = list.selectedIndex;
        switch (lastIndex) {
        case 0: Navigator.showScreen(48); return;
        case 1: Navigator.showScreen(5); return;
        // The period cycles 0, 1, 2, 0.
        case 2: IntervalScreen.setPeriod((IntervalScreen.getPeriod() + 1) % 3); break;
        default: CharUtil.predictiveEnabled = !CharUtil.predictiveEnabled; break;
        }
        // Only the last two rows reach this point, and screen 2 is then rebuilt to show the new
        // value.
        CharUtil.setDirty(true);
        Navigator.showScreen(2);
    }
}
