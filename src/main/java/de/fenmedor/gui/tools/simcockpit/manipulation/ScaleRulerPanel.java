/*
 * Draws a horizontal ruler: a gray baseline with nine evenly spaced ticks and three numeric labels
 * for the low end, midpoint and high end of the range set through setMinValue and setMaxValue.
 * Each paint recomputes the label values and pixel positions from the current width, and switches
 * to a smaller font at 150 pixels or less.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ScaleRulerPanel extends JPanel
{
	private double minValue;
	private double maxValue;
	private boolean compact = false;
	
	public static Font labelFont = new Font("Lucida Console", Font.PLAIN, 10);
	public static Font smallLabelFont = new Font("Lucida Console", Font.PLAIN, 6);

	@Override
	public void paint(Graphics g)
	{		
		List<Double> labelValues = computeTickValues(minValue, maxValue);
		Rectangle2D bounds = this.getBounds();
		// The compact flag is only updated here, so isCompact reports the width seen at the latest
		// paint and returns false before the first one.
		if (bounds.getWidth() <= 150)
		{
			compact = true;	
		}
		else
		{
			compact = false;
		}
		List<Integer> tickPositions = computeTickPositions(bounds, 9);
		List<Integer> labelPositions = computeTickPositions(bounds, 3);
		
		// The superclass paints the background first, so the ticks and labels are drawn on top of
		// it.
		super.paint(g);
		drawTicks(g, tickPositions);
		drawLabels(g, labelValues, labelPositions);
	}
	
	private void drawTicks(Graphics g, List<Integer> tickPositions)
	{
		int yPosition = 0;
		
		g.setColor(Color.GRAY);
		// The baseline runs at y=0 from the first to the last tick, and each tick hangs 6 pixels
		// below it.
		g.drawLine(tickPositions.get(0), yPosition, tickPositions.get(tickPositions.size()-1), yPosition);
		
		for (int i=0; i < tickPositions.size(); i++)
		{
			int x = tickPositions.get(i);
			g.drawLine(x, yPosition, x, yPosition + 6);
		}
	}
	
	private void drawLabels(Graphics g, List<Double> labelValues, List<Integer> labelPositions)
	{
		if (compact)
		{
			g.setFont(smallLabelFont);
		}
		else
		{
			g.setFont(labelFont);
		}
		g.setColor(Color.BLACK);
		int yPosition = 20;
		
		//Draw labels
		int textWidth = 0;
		for (int i = 0; i < labelValues.size(); i++)
		{
			String label = labelValues.get(i).toString();
			textWidth = g.getFontMetrics().stringWidth(label);
			int x = labelPositions.get(i);
			
			int position = 0;
			
			// The first label starts at its tick, the third ends at its tick and the middle one is
			// centred. This relies on exactly three labels, which computeTickValues always
			// returns.
			if (i == 0)
			{
				position = 0;
			}
			else if (i == 2)
			{
				position = textWidth;	
			}
			else
			{
				position = textWidth / 2;
			}
			
			g.drawString(label, x - position, yPosition);
		}
	}
	
	private List<Double> computeTickValues(double _lowEnd, double _highEnd)
	{
		List<Double> tickValues = new ArrayList<Double>();
		
		double lowEnd = _lowEnd;
		double highEnd = _highEnd;
		
		double valueRange = highEnd - lowEnd;
		double partitionValue = valueRange / 2;
		
		for (int i = 0; i <= 2; i++)
		{
			double value = lowEnd + (i * partitionValue);
			// Values are rounded to two decimals, so a range of 0 to 1/3 labels its midpoint 0.17.
			value = (double)Math.round(value*100)/100;
			tickValues.add(new Double(value));
		}
		
		return tickValues;
	}
	
	private List<Integer> computeTickPositions(Rectangle2D bounds, int numOfTicks)
	{
		final int PADDING = 8;
		
		List<Integer> tickPositions = new ArrayList<Integer>();
		
		// For a width of 200, (200-16)/8 truncates to 23, which places ticks at 8, 31, … 169 and
		// the last one at 193.
		int spacing = (int)((bounds.getWidth() - (2 * PADDING)) / (numOfTicks - 1));
		int xPos = PADDING;
		
		for (int i = 0; i < numOfTicks; i++)
		{
			if (i == numOfTicks - 1)
			{
				tickPositions.add(new Integer(xPos + (i*spacing) + 1));			
				continue;
			}
			
			tickPositions.add(new Integer(xPos + (i*spacing)));					
		}
		
		return tickPositions;
	}
	
	public void setMaxValue(double _maxValue)
	{
		maxValue = _maxValue;
	}
	
	public void setMinValue(double _minValue)
	{
		minValue = _minValue;
	}

	public boolean isCompact()
	{
		return compact;
	}
}
