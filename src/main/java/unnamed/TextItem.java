/*
 * Draws a text row in a mode fixed at construction. Mode 0 shows one line with an optional hint at
 * its right, mode 3 one centred line, mode 2 text wrapped into TextCells on first paint, and mode
 * 4 TextCells supplied directly. Mode 1 and any other value draw nothing. paintLines draws the
 * cells, and in mode 2 setText drops them so the next paint rebuilds them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Item
{

    protected String text;
    private String hint;
    private int hintWidth;
    private Vector lines;
    private int mode;
    public int scrollPos;
    protected boolean inactive;
    /** Room left before the text for an icon. */
    protected int iconWidth;

    public TextItem(Vector lines)
    {
        this.lines = lines;
        // Cells given directly use mode 4 and are never rewrapped.
        mode = 4;
        inactive = false;
    }

    public TextItem(String text)
    {
        this(text, 0);
    }

    public TextItem(String text, String hint)
    {
        super(null, null);
        this.text = text;
        setHint(hint);
        mode = 0;
    }

    public TextItem(String text, int mode)
    {
        this(text, 65535, 65535, mode);
    }

    public TextItem(String text, int width, int height)
    {
        this(text, width, height, 0);
    }

    public TextItem(String text, int width, int height, int mode)
    {
        super(MenuItem.single(width), MenuItem.single(height));
        this.text = text;
        this.mode = mode;
        if(text != null)
            this.width = FontUtil.stringWidth(text, isBold() ? (byte)1 : (byte)0) + 9;
        setCentered(mode == 3);
    }

    public void paint(Graphics g)
    {
        // Text starts 4 px in, after any room reserved for an icon.
        int x = this.x + 4 + iconWidth;
        switch(mode)
        {
        case 1: // '\001'
        default:
            break;

        case 3: // '\003'
            super.paint(g);
            if(!inactive)
                drawText(g, text, x - 2, y, getWidth() - 5, rowHeight, highlighted, true);
            paintFrame(g);
            break;

        case 0: // '\0'
            super.paint(g);
            // The hint sits at the right, white when focused, black when selectable and grey
            // otherwise. The text is clipped 3 px short of the hint and narrowed further by the
            // icon room.
            int clipW = getWidth() - 8;
            if(hint != null)
            {
                clipW -= hintWidth;
                FontUtil.drawString(g, hint, x + clipW, y + (rowHeight - FontUtil.fontHeight() >> 1), focused ? 0xffffff : isSelectable() ? 0 : 0x859985, (byte)1);
                clipW -= 3;
            }
            if(!inactive)
                drawText(g, text, x, y, clipW - iconWidth, rowHeight, highlighted);
            paintFrame(g);
            break;

        case 2: // '\002'
            if(focused)
                super.paint(g);
            if(lines == null)
            {
                try
                {
                    Vector textLines;
                    // The first element of wrapText's result is used as the cell list. A failure
                    // leaves an empty list, so wrapping is not retried until setText.
                    if((textLines = CharUtil.wrapText(text, getWidth())) != null && textLines.size() > 0)
                        lines = (Vector)textLines.firstElement();
                } 
                catch(Exception e) { }
                if(lines == null)
                    lines = new Vector();
            }
            if(!inactive)
            {
                // The padding centres one font line in the item, since subtraction binds before
                // the shift: height 30 and font height 16 give (14 >> 1) - 1 = 6.
                paintLines(g, y, (getHeight() - FontUtil.fontHeight() >> 1) - 1);
                return;
            }
            break;

        case 4: // '\004'
            if(focused)
                super.paint(g);
            paintLines(g, y, (getHeight() - FontUtil.fontHeight() >> 1) - 1);
            break;
        }
    }

    /** Shrinks the item to its text. */
    public void pack()
    {
        width = FontUtil.stringWidth(text, isBold() ? (byte)1 : (byte)0) + 9 + iconWidth;
    }

    public final void setText(String text)
    {
        this.text = text;
        // Mode 2 wraps the new text on the next paint.
        if(mode == 2)
            lines = null;
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
        // The hint is measured in style 1, the style it is drawn in.
        hintWidth = hint == null ? 0 : FontUtil.stringWidth(hint, (byte)1);
    }

    private void paintLines(Graphics g, int y, int padding)
    {
        int i = 0;
        do
        {
            if(i >= lines.size())
                break;
            TextCell cell;
            if((cell = (TextCell)lines.elementAt(i)).icon != null)
            {
                // Icons whose height isn't a multiple of the row height are centred vertically in their last
                // row. The first icon ends the painting of the lines.
                int pos = cell.icon.getHeight() % rowHeight;
                g.drawImage(cell.icon, getX() + cell.x + 5, y + (-scrollPos * rowHeight) + (pos != 0 ? (rowHeight - pos) / 2 : 0), Graphics.TOP | Graphics.LEFT);
                break;
            }
            
            // On a focused row cells are drawn white; otherwise each uses its own colour.
            int color = focused ? 0xffffff : cell.colour;
            FontUtil.drawString(g, cell.text, getX() + cell.x + 5, y + padding, color, cell.style);
            if(cell.underline)
            {
                g.setColor(color);
                // The underline runs fontHeight - 1 px below the top of the text and spans the
                // cell's text width.
                int ay = y + padding + FontUtil.fontHeight() - 2;
                g.drawLine(getX() + cell.x + 5, ++ay, getX() + cell.x + 5 + FontUtil.stringWidth(cell.text, cell.style), ay);
            }
            
            i++;
        } while(true);
    }

}
