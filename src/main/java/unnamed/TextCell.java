package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One run of text or one icon in a laid-out line.
 */
public final class TextCell
{
	public String text;
	public int lineId;
	public byte kind;
	public boolean bold;
	public int offset;
	StringBuffer textBuffer;
	public Image icon;

	/**
	 * Icon cells have no text buffer, so flushText does nothing for them.
	 */
	public TextCell(Image img)
	{
		icon = img;
		lineId = 0;
		bold = false;
	}

	public TextCell(int lId, int off, int k, boolean b)
	{
		offset = off;
		bold = b;
		lineId = lId;
		kind = (byte) k;
		textBuffer = new StringBuffer();
	}

	/**
	 * Turns the buffered text into a string once. Later calls keep the text and do nothing.
	 */
	public final void flushText()
	{
		if (textBuffer != null)
		{
			text = textBuffer.toString();
			textBuffer = null;
		}
	}
}
