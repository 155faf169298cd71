package de.fenmedor.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/** 
 * For any component you can add an icon
 */
public class IconBorder implements Border, SwingConstants 
{

	private Icon icon;
	private int iconWidth;
	private int iconHeight;
	
	private int horizontalMargin;
	private int verticalMargin;
	
	private int alignment;
	

	/**
	 * Creates a new IconBorder for Java Swing components
	 * 
	 * @param icon
	 * @param alignment
	 * @param horizontalMargin
	 * @param verticalMargin
	 */
	public IconBorder (Icon icon, int alignment, int horizontalMargin, int verticalMargin) 
	{
		this.icon = icon;
		// The icon size is cached here, so an icon that later changes size is still placed with
		// the old values.
		this.iconWidth = icon.getIconWidth();
		this.horizontalMargin = horizontalMargin;
		this.iconHeight = icon.getIconHeight();
		this.verticalMargin = verticalMargin;
		this.alignment = alignment;
	}

	/**
	 * Paints the border for your Component. You can move the borders outside
	 * the component bounds to add the icon above or next to the component.
	 * 
	 * @param c
	 *            - the component for which this border is being painted
	 * @param g
	 * @param x
	 *            - the x position of the painted border
	 * @param y
	 *            - the y position of the painted border
	 * @param width
	 *            - the width of the painted border
	 * @param height
	 *            - the height of the painted border
	 */
	public void paintBorder( Component c, Graphics g, int x, int y,	int width, int height) 
	{
		// Drawing goes to a copy, so the clip reset below does not reach the caller's Graphics.
		Graphics g2 = g.create();
		int iy = 0;
		int ix = 0;
        int yClip = 0;
        int xClip = 0;
		switch (this.alignment) 
		{
		
			case NORTH:
			case NORTH_EAST:
			case NORTH_WEST:
				// North alignments put the icon above the border, overlapping it by
				// verticalMargin. For example, y=10, iconHeight=16 and verticalMargin=4 give
				// iy=-2.
				iy = y-iconHeight+verticalMargin;
                yClip = y;
				break;
			case EAST:
			case WEST:
				iy = y+(height-iconHeight)/2;
                yClip = y + height / 2;
				break;
			case SOUTH_EAST:
			case SOUTH:
			case SOUTH_WEST:
				iy = y+height-verticalMargin;
                yClip = y+height-1;
				break;
			default:
				// Unknown alignments use a fixed offset of 4 pixels.
				iy = 4;
                yClip = y;
		}
		switch (this.alignment) 
		{
			case NORTH:
			case SOUTH:
				ix = x+(width-iconWidth)/2;
                xClip = x + width / 2;
                break;
			case NORTH_EAST:
			case EAST:
			case SOUTH_EAST:
				ix = x+width-horizontalMargin;
                xClip = x+width-1;
				break;
			case SOUTH_WEST:
			case WEST:
			case NORTH_WEST:
				ix = x-iconWidth+horizontalMargin;
                xClip = x;
                break;
			case LEADING:
				// LEADING and TRAILING centre the icon on the top-left or top-right corner,
				// overriding iy from the first switch.
				ix = x-iconWidth/2;
				iy = y-iconHeight/2;
                xClip = x;
				break;
			case TRAILING:
				ix = x+width-iconWidth/2;
				iy = y-iconHeight/2;
                xClip = x + width - 1;
				break;
			default:
				ix = 4;
                xClip = x;
		}
        Rectangle clip = g2.getClipBounds();
        // only paint when the anchor point of the icon lies within the current clip
        if (clip.contains(xClip, yClip)) 
        {
        	// The clip is removed so the icon can draw outside the component bounds. The anchor
        	// check above ensures the icon is drawn only when that point falls in the repainted
        	// area.
        	g2.setClip(null);
    		icon.paintIcon(c, g2, ix, iy);
        }
		g2.dispose();
	}
	
	public Insets getBorderInsets(Component c) 
	{
		// Zero insets: the icon takes up no layout space and may overlap nearby components.
		return new Insets( 0, 0, 0, 0);
	}

	public boolean isBorderOpaque() 
	{
		return false;
	}

}
