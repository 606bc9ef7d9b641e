/*
 * Draws a push button with one label inside a scrolling parent, and opens Strings.target when a
 * tap lands on the button while it has focus. paint records the hit rectangle that handleTap
 * tests, so a tap before the first paint is checked against an all-zero rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FocusButton extends Item
{
	private String label;
	private int hitLeft, hitTop, hitWidth, hitHeight;
	private int textWidth;

	public FocusButton()
	{
		super(MenuItem.single(65537), MenuItem.single(65538));
		label = Strings.labels[28][1];
		textWidth = FontUtil.stringWidth(label);
		layout();
	}

	public final void paint(Graphics g)
	{
		int btnX = x + 4;
		int btnHeight = getHeight() - 2;
		// The shift applies after the subtraction, so the label is centred vertically: with height
		// 20 and font height 12, btnY is y + 4.
		int btnY = y + (getHeight() - FontUtil.fontHeight() >> 1);

		hitLeft = btnX;
		hitTop = btnY;
		hitHeight = btnHeight;
		// The hit width is the text width plus 24 pixels of padding, so textWidth 40 gives 64. The
		// drawn rectangles use this width minus twice btnX.
		hitWidth = 8 + textWidth + 8 + 8;

		// The clip top is raised to the parent top so the button never draws over content above
		// the scroll area.
		g.setClip(x, Math.max(y, parent == null ? 0 : parent.getY()), width, height);

		int btnTop = y + 1;

		// The two branches differ only in the fill colour, the outer border colour and the label
		// colour.
		if (focused)
		{
			g.setColor(2987320);
			g.fillRect(btnX + 1, btnTop + 1, hitWidth - (btnX << 1) - 1, (btnHeight - 2));
			g.setColor(5203325);
			g.drawRect(btnX, btnTop, hitWidth - (btnX << 1) - 1, btnHeight - 2);
			g.setColor(12183998);
			g.drawRect(btnX, btnTop, hitWidth - (btnX << 1), btnHeight - 1);
			g.setColor(0);
			// The black lines go along the bottom and right edges, over the two rectangles drawn
			// just before.
			g.drawLine(btnX, btnTop + (btnHeight - 1), hitWidth - btnX, btnTop + (btnHeight - 1));
			g.drawLine(hitWidth - btnX, btnTop, hitWidth - btnX, btnTop + (btnHeight - 1));
			FontUtil.drawString(g, label, btnX + 8, btnY - 1, 16777215);
		}
		else
		{
			g.setColor(11384519);
			g.fillRect(btnX + 1, btnTop + 1, hitWidth - (btnX << 1) - 1, (btnHeight - 2));
			g.setColor(5203325);
			g.drawRect(btnX, btnTop, hitWidth - (btnX << 1) - 1, btnHeight - 2);
			g.setColor(12700889);
			g.drawRect(btnX, btnTop, hitWidth - (btnX << 1), btnHeight - 1);
			g.setColor(0);
			g.drawLine(btnX, btnTop + (btnHeight - 1), hitWidth - btnX, btnTop + (btnHeight - 1));
			g.drawLine(hitWidth - btnX, btnTop, hitWidth - btnX, btnTop + (btnHeight - 1));
			FontUtil.drawString(g, label, btnX + 8, btnY - 1, 0);
		}
	}

	public final void handleTap(int tapX, int tapY)
	{
		// Taps are ignored unless the button has focus.
		if (focused)
		{
			// All four bounds are inclusive.
			if (tapX >= hitLeft && tapY >= hitTop && tapX <= hitLeft + hitWidth && tapY <= hitTop + hitHeight)
			{
				Navigator.open(Strings.target);
			}
		}
	}
}
