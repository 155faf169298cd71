/*
 * Places a box beside a rate box, using the coordinates of a level box and that rate box:
 * updatePosition reads both and setPosition puts the box a fixed distance from the rate, on the
 * side away from the level, and records that side in direction. The left flag must be set before
 * positioning to take effect.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.model.elems.AbstractModelElement;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.visitors.ElementVisitor2;

public class SFDVicinityBox extends AbstractModelElement
{
	private int xPos;

	private int yPos;

	private Box level;

	private Box rate;

	private boolean left;

	private int direction;

	private static int offset = 80;

	public SFDVicinityBox(Box level, Box rate)
	{
		super();
		this.level = level;
		this.rate = rate;

	}

	public void updatePosition()
	{
		if (level != null && rate != null)
		{
			setPosition(level.getCoord(), rate.getCoord());
		}
	}

	public void setPosition(Coord coprec0, Coord coprec1)
	{
		setPosition(coprec0.getXpos(), coprec0.getYpos(), coprec1.getXpos(), coprec1.getYpos());
	}

	/**
	 * Example: level at (0,0), rate at (100,10) gives rateX 115, directionX 98, directionY 8, so
	 * directX is 195 and direction is 1; with left set and raX > leX, directX becomes 315, giving
	 * xPos 300 and yPos 10.
	 */
	private void setPosition(int leX, int leY, int raX, int raY)
	{
		int rateX = raX + 15;
		int rateY = raY + 15;
		int directionX = (rateX - leX - 17);
		int directionY = (rateY - leY - 17);
		int directX;

		if (directionX > 0)
		{
			directX = rateX + offset;
			direction = 1;
		}
		else
		{
			directX = rateX - offset;
			direction = -1;
		}

		// Only when the horizontal gap exceeds the vertical gap does the left flag override the
		// side.
		if (Math.abs(directionX) > Math.abs(directionY) && left)
		{
			if (raX > leX)
			{
				directX = raX + 15 + 200;
			}
		}
		else if (Math.abs(directionX) > Math.abs(directionY) && !left)
		{
			
			if (raX < leX)
			{
				directX = raX + 15 - 80;
			}
		}

		// A negative result clamps to 0 instead of subtracting 15.
		setXPos(directX < 0 ? 0 : directX - 15);
		setYPos(rateY < 0 ? 0 : rateY - 15);
	}

	public String toString()
	{
		return "SFDVicinityBox for rate " + rate;
	}

	/**
	 * Visitors other than SFDKit.DefaultSFDVisitor are ignored.
	 */
	public void accept(ElementVisitor2 e)
	{
		if (e instanceof SFDKit.DefaultSFDVisitor)
		{
			((SFDKit.DefaultSFDVisitor) e).visitVicinityBox(this);
		}
	}

	/**
	 * @return xPos
	 */
	public int getXPos()
	{
		return xPos;
	}

	/**
	 * @param xPos
	 *            Whose xPos to set.
	 */
	public void setXPos(int xPos)
	{
		this.xPos = xPos;
	}

	/**
	 * @return yPos
	 */
	public int getYPos()
	{
		return yPos;
	}

	/**
	 * @param yPos
	 *            Whose yPos to set.
	 */
	public void setYPos(int yPos)
	{
		this.yPos = yPos;
	}

	/**
	 * @return level
	 */
	public Box getLevel()
	{
		return level;
	}

 
	/**
	 * @return rate
	 */
	public Box getRate()
	{
		return rate;
	}

	/**
	 * @return isLeft
	 */
	public boolean isLeft()
	{
		return left;
	}

	/**
	 * @param left
	 *            Whose left to set.
	 */
	public void setLeft(boolean left)
	{
		this.left = left;
	}

	/**
	 * @return direction
	 */
	public int getDirection()
	{
		return direction;
	}

}
