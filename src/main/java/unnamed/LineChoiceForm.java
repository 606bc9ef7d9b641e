/*
 * Shows a list of the lines from AppState as a choice. The mode picks the title prefix and the
 * screen opened after a choice. On a choice the chosen line's id goes into AppState.selectedLine,
 * and the list index is kept in a static field so the selection comes back the next time the form
 * is built.
 */
package unnamed;

import java.util.Vector;

/******************************************************************************/
public final class LineChoiceForm extends BaseScreen
{
    /**************************************************************************/
    private int mode;
    /**
     * Static, so it is shared by every instance and survives leaving the form, for example for the
     * help screen.
     */
    static  int lastSelected;

    /**************************************************************************/
    public LineChoiceForm(int width, int height, int okCommand, int mode)
    {
        super(0, 0, width, height, okCommand); this.mode = mode;
    }

    /**************************************************************************/
    public final void init()
    {
        showTitle = false;
        showSeparator = false;

        // Mode 0 and mode 1 each have their own prefix; any other mode uses the third.
        String label; switch (mode)
        {
        case 0: label = "\u0414\u043e"; break;
        case 1: label = "\u041e\u0442"; break;
        default: label = "\u041d\u0430";
        }

        title = label + " \u043a\u0430\u043a\u043e\u0439 \u043b\u0438\u043d\u0438\u0438?";
        list = new ScrollList(x, y, width, height, false);

        fillLines();
        // Runs after fillLines, so the stored index refers to items that now exist.
        list.selectIndex(lastSelected);
        list.setSelected(true); list.layoutItems();
    }

    /**************************************************************************/
    public final void handleCommand(int command)
    {
        switch (command)
        {
        // 65538 goes back to the screen passed in as okCommand.
        case 65538: Navigator.showScreen(okCommand); break;
        case 65543: selectLine();
        }
    }

    /**************************************************************************/
    public final void update()
    { try { switch (Navigator.getKeyCode())
    {
    // Key 48 is Canvas.KEY_NUM0: the selection is saved before screen 19 opens, and the return
    // skips list.update.
    case 48: lastSelected = list.selectedIndex; Navigator.showScreen(19); return;
    // Key code 8 acts like the select command.
    case 8 : selectLine(); break;
    }

    list.update();
    }
    catch (Exception e) {}}

    /**************************************************************************/
    private void selectLine()
    {
        // Nothing is stored or opened unless the list reports a valid selection.
        if (list.isSelectionValid())
        {
            lastSelected = list.selectedIndex;
            // The line's id is published, not its list position; the position is kept only to
            // restore the selection.
            AppState.selectedLine = ((ChoiceItem) list.items.elementAt(lastSelected)).id;
                 // Modes 0, 1 and 2 open screens 15, 14 and 25. Any other mode stores the line but
                 // stays on this form.
                 if (mode == 0) Navigator.showScreen(15);
            else if (mode == 1) Navigator.showScreen(14);
            else if (mode == 2) Navigator.showScreen(25);
        }
    }

    /**************************************************************************/
    private void fillLines()
    {
        Vector lines = AppState.getLines();
        for (int i = 0; i < lines.size(); i++)
        {
            LineInfo line = (LineInfo) lines.elementAt(i);
            list.addItem(new ChoiceItem(line.name, line.id));
        }
    }
}
