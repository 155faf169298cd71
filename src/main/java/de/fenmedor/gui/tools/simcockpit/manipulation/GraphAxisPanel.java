/*
 * Draws a horizontal value axis: paint computes three label values spanning minValue to maxValue
 * and picks the small font when the panel is 150 pixels wide or less. It then draws nine ticks and
 * three labels over the normal panel painting. Both bounds default to zero until the setters are
 * called.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class GraphAxisPanel extends JPanel {
	
	private double minValue;
	private double maxValue;
	private boolean compact = false;
	public static Font normalFont = new Font("Lucida Console",Font.PLAIN,10);
	public static Font smallFont = new Font("Lucida Console",Font.PLAIN,6);
	
	@SuppressWarnings("unchecked")
	public void paint(Graphics g){
		List l = computeTickValues(minValue, maxValue);
		Rectangle2D dim = new Rectangle2D.Double(0, 0, this.getWidth(), this.getHeight());
		// compact is recomputed on every paint, so isCompact reports the width seen by the last
		// paint.
		if(dim.getWidth()<=150){
			compact = true;
		} else {
			compact = false;
		}
		List tickPositions = computeTickPositions(dim, 9);
		List labelPositions = computeTickPositions(dim, 3);
		super.paint(g);
		drawTicks(g, tickPositions);
		drawLabels(g, l, labelPositions);
	}

	private void drawTicks(Graphics g, List tickPositions) {
		int height = 0;
		g.setColor(Color.GRAY);
		// The baseline runs along the top edge from the first to the last tick, and each tick
		// extends 6 pixels down from it.
		g.drawLine((Integer)tickPositions.get(0), height, (Integer)tickPositions.get(tickPositions.size()-1), height);
		for(int i=0; i < tickPositions.size(); i++){
			int x = ((Integer)tickPositions.get(i)).intValue(); 
			g.drawLine(x, height, x, height+6);
		}
	}

	private void drawLabels(Graphics g, List l, List labelPositions) {
		if(compact){
			g.setFont(smallFont);
		} else {
			g.setFont(normalFont);
		}
		g.setColor(Color.BLACK);
		int y = 20;
		int m = 0;
		for(int i=0; i < l.size(); i++){
			String label = ((Double)l.get(i)).toString();
			int width = g.getFontMetrics().stringWidth(label);
			int x = ((Integer)labelPositions.get(i)).intValue();
			// first label left-aligned, last right-aligned, middle centered
			if(i==0){
				m = 0;
			} else if(i==2){
				// i==2 is the last label because computeTickValues always returns exactly three
				// values, matching the three label positions.
				m = width;
			} else {
				m = width / 2;				
			}
			g.drawString(label, x-m, y);
		}
	}
	
	private List computeTickValues(double minValue, double maxValue){
		List result = new ArrayList();
		// r is half the range, so min 0 and max 1 give labels 0.0, 0.5 and 1.0, each rounded to
		// two decimals.
		double r = (maxValue - minValue)/2;
		for(int i=0; i<=2; i++){
			double d = Math.round((minValue + i*r)*100.0) / 100.0;
			result.add(new Double(d));
		}
		return result;
	}

	private List computeTickPositions(Rectangle2D dim, int positionCount) {
		int margin = 8;
		List result = new ArrayList();
		// Spacing is truncated to int, so width 200 with 3 positions gives w=92 and positions 8,
		// 100 and 193, with the last shifted one pixel right.
		int w = (int)((dim.getWidth()-2*margin)/(positionCount -1));
		int x0 = (int)dim.getX() + margin;
		for(int i=0; i<positionCount; i++){
			if(i==positionCount-1){
				result.add(new Integer(x0+i*w + 1));
			} else{
				result.add(new Integer(x0+i*w));				
			}
		}
		return result;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * Method isCompact.
	 * @return Returns the compact.
	 */
	public boolean isCompact() {
		return compact;
	}


}
