/*
 * Holds one run of formatted text, or an icon, at an x offset. The text constructor starts a
 * buffer, and flushText turns it into text once; later calls do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TextCell
{
	public String text;
	public int x;
	public byte style;
	public boolean underline;
	public int colour;
	StringBuffer textBuffer;
	public Image icon;

	public TextCell(Image img)
	{
		icon = img;
		x = 0;
		underline = false;
	}

	public TextCell(int x, int colour, int style, boolean underline)
	{
		this.colour = colour;
		this.underline = underline;
		this.x = x;
		this.style = (byte) style;
		textBuffer = new StringBuffer();
	}

	public final void flushText()
	{
		if (textBuffer != null)
		{
			text = textBuffer.toString();
			textBuffer = null;
		}
	}
}
