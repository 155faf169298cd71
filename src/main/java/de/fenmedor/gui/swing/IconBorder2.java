package de.fenmedor.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * <p>
 * draw icon at one specific position in a border
 * </p>
 * 
 * @see javax.swing.border.EtchedBorder
 */
public class IconBorder2 implements Border, SwingConstants {

	private final Icon icon;

	private final int iconWidth, iconHeight;

	private final int position;

	private final int verticalMargin, horizontalMargin, gap;

	/**
	 * 
	 * @param icon            the icon to be drawn at this position
	 * @param position        one of the constants from SwingConstants (N..NW)
	 * @param horizontalSpace free pixels before and after the icon
	 * @param verticalSpace   free pixels above and after the icon
	 * @param gap             free pixels between String and Icon
	 */
	public IconBorder2(Icon icon, int position, int horizontalSpace, int verticalSpace, int gap) {
		this.icon = icon;
		// The icon must not be null. Its size is read once here, so placement and insets keep the
		// size the icon had at construction.
		this.iconWidth = icon.getIconWidth();
		this.iconHeight = icon.getIconHeight();
		this.position = position;
		this.horizontalMargin = horizontalSpace;
		this.verticalMargin = verticalSpace;
		this.gap = gap;
	}

	/**
	 * paints the icon at the configured position.
	 * 
	 * @param c      the component for which this border is being painted
	 * @param g      the paint graphics
	 * @param x      the x position of the painted border
	 * @param y      the y position of the painted border
	 * @param width  the width of the painted border
	 * @param height the height of the painted border
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		int iconx, icony;

		// Each position keeps the margin from the edges it touches. Centered axes use (width -
		// iconWidth) / 2, so a width of 100 and an icon of 16 give x + 42.
		switch (position) {
		case CENTER:
			// CENTER puts the icon's middle above y, so most of the icon is painted above the
			// border rectangle.
			iconx = x + (width - iconWidth) / 2;
			icony = y - iconHeight / 2 - 4;
			break;

		case NORTH_WEST:
			iconx = x + horizontalMargin;
			icony = y + verticalMargin;
			break;

		case NORTH:
			iconx = x + (width - iconWidth) / 2;
			icony = y + verticalMargin;
			break;

		case NORTH_EAST:
			// Right aligned: a width of 100, an icon of 16 and a margin of 4 give x + 80.
			iconx = x + width - iconWidth - horizontalMargin;
			icony = y + verticalMargin;
			break;

		case EAST:
			iconx = x + width - iconWidth - horizontalMargin;
			icony = y + (height - iconHeight) / 2;
			break;

		case SOUTH_EAST:
			iconx = x + width - iconWidth - horizontalMargin;
			icony = y + height - iconHeight - verticalMargin;
			break;

		case SOUTH:
			iconx = x + (width - iconWidth) / 2;
			icony = y + height - iconHeight - verticalMargin;
			break;

		case SOUTH_WEST:
			iconx = x + horizontalMargin;
			icony = y + height - iconHeight - verticalMargin;
			break;

		case WEST:
			iconx = x + horizontalMargin;
			icony = y + (height - iconHeight) / 2;
			break;

		case 20:
			iconx = 0;
			icony = 0;
			break;

		default:
			iconx = 4;
			icony = 4;
		}

		if (icon instanceof ImageIcon) {
		}

		icon.paintIcon(c, g, iconx, icony);
	}

	/**
	 * Returns the insets of this border, leaving room for the icon on its side.
	 * 
	 * @param c the component for which this border insets value applies
	 */
	@Override
	public Insets getBorderInsets(Component c) {
		int top = verticalMargin;
		int left = horizontalMargin;
		int bottom = verticalMargin;
		int right = horizontalMargin;

		// Only the side the icon sits on gets the icon's extent plus the gap. CENTER and any other
		// value reserve the margins alone.
		switch (position) {
		case NORTH:
			top += iconHeight + gap;
			break;

		// Corner positions reserve width, not height. NORTH_EAST, for example, widens the right
		// inset: margin 4, icon 16 and gap 2 give 22.
		case NORTH_EAST:
		case EAST:
		case SOUTH_EAST:
			right += iconWidth + gap;
			break;
		case SOUTH:
			bottom += iconHeight + gap;
			break;
		case SOUTH_WEST:
		case WEST:
		case NORTH_WEST:
			left += iconWidth + gap;
			break;
		default:
			break;
		}

		return new Insets(top, left, bottom, right);
	}

	/**
	 * Returns whether or not the border is opaque. If the border is opaque, it is responsible for filling in it's own
	 * background when painting.
	 */
	@Override
	public boolean isBorderOpaque() {
		// Nothing but the icon is painted, so the component's background shows through around it.
		return false;
	}

}
