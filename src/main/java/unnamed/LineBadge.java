/*
 * Paints a list row as a coloured marker followed by a label, with the marker shape chosen by
 * style. Style 0 is a short horizontal bar that ends in a marker, style 1 is a vertical bar, and
 * style 2 is a round marker that can be split into two or three colours. Every colour is looked up
 * as a palette index shifted by Strings.paletteOffset. The MapNode constructor takes the label,
 * count and colour from the node and always uses style 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBadge extends Item
{
	public String label;
	public int count;
	public int colorIndex;
	public boolean multiColor;
	public int[] colorIndexes;
	public MapNode source;
	private boolean hasPadding;
	private int style;

	public LineBadge(String label, int count, int colorIndex, int style, int w, int h)
	{
		super(MenuItem.single(w), MenuItem.single(h));
		this.multiColor = false;
		this.hasPadding = true;
		this.label = label;
		this.count = count;
		this.colorIndex = colorIndex;
		this.style = style;
	}

	/**
	 * This constructor does not call a super constructor with a size, so the row's size comes from
	 * Item's no-argument constructor until pack sets the width.
	 */
	public LineBadge(MapNode source)
	{
		this.multiColor = false;
		this.hasPadding = true;
		this.source = source;
		this.label = source.name;
		this.count = source.id;
		this.colorIndex = source.line;
		this.style = 2;
	}

	/** Shrinks the row to its marker and label. */
	public final void pack()
	{
		// The extra 32 pixels leave room for the marker and the gap, so a 60-pixel label gives a
		// width of 92.
		width = FontUtil.stringWidth(label, (byte) (textStyle ? 1 : 0)) + 32;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);

		int textX = this.x;
		int textY = this.y;

		if (style == 0)
		{
			// The bar takes 1/13 of the row width, for example 10 pixels on a 130-pixel row.
			int halfWidth = getWidth() / 13;
			int colorH = 5;
			int colorY = textY + (getHeight() - colorH) / 2;

			g.setColor(ImageCache.getPaletteColor(colorIndex + Strings.paletteOffset));
			g.fillRect(this.x, colorY, halfWidth, colorH);

			// A white marker is drawn one pixel to the left, then the coloured marker over it,
			// which leaves a white edge on its left side.
			g.setColor(16777215);
			CharUtil.fillMarker(g, this.x + halfWidth - 1, colorY, colorH);

			g.setColor(ImageCache.getPaletteColor(colorIndex + Strings.paletteOffset));
			CharUtil.fillMarker(g, this.x + halfWidth, colorY, colorH);

			textX += halfWidth;
		}
		else if (style == 1)
		{
			int barX = textX + 2;
			int barW = 5;

			int barColor = ImageCache.getPaletteColor(colorIndex + Strings.paletteOffset);

			g.setColor(barColor);
			g.fillRect(barX, this.y, barW, getHeight());

			// A negative count draws the bar without the marker.
			if (count >= 0)
			{
				int arrowH = barW;
				int arrowY = this.y + (this.getHeight() - arrowH) / 2;

				g.setColor(16777215);
				// White copies one pixel above and one pixel below, covered by the coloured copy
				// at the centre, give the marker a white top and bottom edge.
				CharUtil.fillMarker(g, barX, arrowY - 1, arrowH);
				CharUtil.fillMarker(g, barX, arrowY + 1, arrowH);

				g.setColor(barColor);
				CharUtil.fillMarker(g, barX, arrowY, arrowH);
			}

			textX += barW;
		}
		else if (style == 2)
		{
			int slotW = getWidth() / 16;
			// With both constructors shown, hasPadding is true, so the padding comes from
			// PlatformUtil.getExtraFlag.
			int padding = hasPadding ? PlatformUtil.getExtraFlag() : 0;

			int changeColor = ImageCache.getPaletteColor(colorIndex + Strings.paletteOffset);

			if (count >= 0)
			{
				// The marker is half the row height, centred. A height of 18 gives a 9-pixel
				// marker at y + 4.
				int circleSize = getHeight() / 2;
				int circleX = textX + slotW / 2 + 2 + padding;
				int circleY = this.y + (getHeight() - circleSize) / 2;

				g.setColor(16777215);
				// A white marker two pixels larger is drawn behind the coloured one as an outline.
				CharUtil.fillMarker(g, circleX - 1, circleY - 1, circleSize + 2);

				// If multiColor is set, colorIndexes must not be null. With fewer than two
				// entries, the single colour is used.
				if (multiColor && colorIndexes.length > 1)
				{
					switch (colorIndexes.length)
					{
					case 2:
						int color0 = ImageCache.getPaletteColor(colorIndexes[0] + Strings.paletteOffset);
						int color1 = ImageCache.getPaletteColor(colorIndexes[1] + Strings.paletteOffset);
						g.setColor(color0);

						// At sizes 7 and 9 the two halves are laid out as fixed pixel rectangles.
						// Other sizes use arcs, where 90 to 270 degrees is the left half and 270
						// to 450 degrees is the right half.
						if (circleSize == 7)
						{
							g.fillRect(circleX, circleY + 1, 1, 5);
							g.fillRect(circleX + 1, circleY, 2, 7);
							g.setColor(color1);
							g.fillRect(circleX + 4, circleY + 1, 3, 5);
							g.fillRect(circleX + 4, circleY, 2, 7);
						}
						else if (circleSize == 9)
						{
							g.fillRect(circleX + 1, circleY + 1, 3, 7);
							g.fillRect(circleX, circleY + 3, 4, 3);
							g.fillRect(circleX + 3, circleY, 1, 9);
							g.setColor(color1);
							g.fillRect(circleX + 5, circleY + 1, 3, 7);
							g.fillRect(circleX + 5, circleY + 3, 4, 3);
							g.fillRect(circleX + 5, circleY, 1, 9);
						}
						else
						{
							g.fillArc(circleX, circleY, circleSize, circleSize, 90, 180);
							g.setColor(color1);
							g.fillArc(circleX, circleY, circleSize, circleSize, 270, 180);
						}
						break;

					case 3:
						// Small markers move up and left by one pixel, and get a white backing one
						// pixel larger than the one drawn before.
						if (circleSize < 10)
						{
							circleX--;
							circleY--;
							CharUtil.fillMarker(g, circleX - 1, circleY - 1, circleSize + 3);
						}
						int color_0 = ImageCache.getPaletteColor(colorIndexes[0] + Strings.paletteOffset);
						int color_1 = ImageCache.getPaletteColor(colorIndexes[1] + Strings.paletteOffset);
						int color_2 = ImageCache.getPaletteColor(colorIndexes[2] + Strings.paletteOffset);

						g.setColor(color_0);
						// Three 120-degree sectors start at the top (90 degrees) and run
						// counter-clockwise.
						g.fillArc(circleX, circleY, circleSize, circleSize, 90, 120);
						g.setColor(color_1);
						g.fillArc(circleX, circleY, circleSize, circleSize, 210, 120);
						g.setColor(color_2);
						g.fillArc(circleX, circleY, circleSize, circleSize, 330, 120);
						break;

					// Four or more colours fall back to the single colorIndex colour.
					default:
						g.setColor(changeColor);
						CharUtil.fillMarker(g, circleX, circleY, circleSize);
						break;
					}
				}
				else
				{
					g.setColor(changeColor);
					CharUtil.fillMarker(g, circleX, circleY, circleSize);
				}
			}

			textX += slotW + padding;
		}

		// The gap before the label is 12 pixels on rows narrower than 135 pixels and 16 pixels
		// otherwise.
		textX += getWidth() < 135 ? 12 : 16;

		drawText(g, this.label, textX, this.y, getWidth() - textX, getHeight(), textStyle);
		// The frame is painted after the text, so it sits on top of the text.
		paintFrame(g);
	}
}
