/*
 * A Swing border that paints one icon at a SwingConstants compass position of the component's area
 * and reserves inset space for it. The icon's size is read once in the constructor. paintBorder
 * and getBorderInsets both branch on the same position value, so where the icon is drawn matches
 * the side that is widened.
 */
package de.fenmedor.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Border that paints an icon at a compass position of the bordered area.
 */
public class IconBorder implements Border, SwingConstants
{
	private final Icon icon;
	private final int iconWidth;
	private final int iconHeight;
	private final int position;
	private final int verticalGap;
	private final int horizontalGap;
	private final int padding;

	public IconBorder(final Icon icon, final int position,
			final int horizontalGap, final int verticalGap, final int padding)
	{
		this.icon = icon;
		// The icon must be non-null, since its size is read here and kept for every later paint
		// and inset calculation.
		this.iconWidth = icon.getIconWidth();
		this.iconHeight = icon.getIconHeight();
		this.position = position;
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
		this.padding = padding;
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, int x, int y, int w, int h)
	{
		// The icon's top-left corner is computed from the painted area and the gaps. For EAST with
		// x=0, w=200, an icon width of 16 and horizontalGap 4, x becomes 0+200-16-4=180, and y
		// centres the icon vertically.
		switch (position)
		{
			case CENTER:
				x = x + (w - iconWidth) / 2;
				y = y + (h - iconHeight) / 2;
				break;
			case NORTH:
				x = x + (w - iconWidth) / 2;
				y = y + verticalGap;
				break;
			case NORTH_EAST:
				x = x + w - iconWidth - horizontalGap;
				y = y + verticalGap;
				break;
			case EAST:
				x = x + w - iconWidth - horizontalGap;
				y = y + (h - iconHeight) / 2;
				break;
			case SOUTH_EAST:
				x = x + w - iconWidth - horizontalGap;
				y = y + h - iconHeight - verticalGap;
				break;
			case SOUTH:
				x = x + (w - iconWidth) / 2;
				y = y + h - iconHeight - verticalGap;
				break;
			case SOUTH_WEST:
				x = x + horizontalGap;
				y = y + h - iconHeight - verticalGap;
				break;
			case WEST:
				x = x + horizontalGap;
				y = y + (h - iconHeight) / 2;
				break;
			case NORTH_WEST:
				x = x + horizontalGap;
				y = y + verticalGap;
				break;
			// Position value 20 paints at the component origin and ignores the passed x and y; any
			// other unlisted value paints at (4,4).
			case 20:
				x = 0;
				y = 0;
				break;
			default:
				x = 4;
				y = 4;
				break;
		}
		final boolean isImageIcon = icon instanceof ImageIcon;
		icon.paintIcon(c, g, x, y);
	}

	@Override
	public Insets getBorderInsets(final Component c)
	{
		int top = this.verticalGap;
		int left = this.horizontalGap;
		int bottom = this.verticalGap;
		int right = this.horizontalGap;

		// Every side gets its gap, and the icon's side also gets the icon size plus padding. For
		// NORTH with verticalGap 2, iconHeight 16 and padding 3, the top inset is 2+16+3=21.
		// CENTER and unlisted positions add nothing, so the icon there overlaps the content.
		switch (position)
		{
			case NORTH:
				top += iconHeight + padding;
				break;
			case NORTH_EAST:
			case EAST:
			case SOUTH_EAST:
				right += iconWidth + padding;
				break;
			case SOUTH:
				bottom += iconHeight + padding;
				break;
			case SOUTH_WEST:
			case WEST:
			case NORTH_WEST:
				left += iconWidth + padding;
				break;
			default:
				break;
		}
		return new Insets(top, left, bottom, right);
	}

	@Override
	public boolean isBorderOpaque()
	{
		// The border does not fill its area, so the parent's background shows around the icon.
		return false;
	}

}
