/*
 * Holds an image together with its Integer id and an int tag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconEntry
{
	Image icon;
	Integer iconId;
	int tag;

	public IconEntry(Image img, Integer id, int t)
	{
		icon = img;
		iconId = id;
		tag = t;
	}
}
