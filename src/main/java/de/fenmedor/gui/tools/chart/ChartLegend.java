/*
 * Draws a chart legend box for a JFreeChart plot and maps mouse points back to legend items. draw
 * lays out each legend item through layoutItem, wrapping rows when horizontal or stacking them
 * when vertical. It then fills the box, paints markers and labels, registers LegendItemEntity hit
 * areas and returns the area left for the plot. Painted marker bounds are kept in markerBounds, so
 * indexAt only answers for the legend as last drawn; before any draw, or when markers are skipped,
 * it returns -1.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.model.elems.Chart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.DrawableLegendItem;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.Plot;
import org.jfree.ui.RefineryUtilities;
import org.jfree.ui.TextAnchor;

public class ChartLegend extends StandardLegend {
	
	/**
	 * Horizontal inset in pixels, applied on both sides of a horizontal legend box; the
	 * two-argument constructor replaces the default of 45.
	 */
	private int margin = 45;
	/**
	 * Extra horizontal inset added inside margin on each side of a horizontal legend box.
	 */
	private int padding = 7;
	private Font font = GuiUtilities.deriveFontSize(10.0F);
	
	/**
	 * Stays null with the no-argument constructor, and then draw paints no markers.
	 */
	private Chart chart;
	
	public ChartLegend() {
		super();
	}
	
	public ChartLegend(Chart chart, int margin) {
		this.chart = chart;
		this.margin = margin;
	}
	
    /**
     * Bounds of each painted marker, in legend-local coordinates before the translation to the
     * draw position; cleared at the start of each draw and read by indexAt.
     */
    private final List markerBounds = new ArrayList();
	
    /**
     * Draws the legend and updates the chart entities.
     *
     * @param g2  the graphics device.
     * @param drawArea  the area that we can draw the legend in.
     * @param horizontal  draw horizontal?
     * @param atEnd  draw at end of plot?
     * @param info  object storing chart rendering information (<code>null</code> if not required).
     *
     * @return The legend area.
     */
    protected Rectangle2D draw(Graphics2D g2, 
    		                   Rectangle2D drawArea,
                               boolean horizontal,
                               boolean atEnd,
                               ChartRenderingInfo info) {

		this.markerBounds.clear();
	
		// The items come from the plot of the JFreeChart returned by getChart, not from the chart
		// field.
		Plot p = getChart().getPlot();

        LegendItemCollection items = p.getLegendItems();
        
        // With no legend items nothing is drawn, and the full draw area is returned for the plot.
        if ((items == null) || (items.getItemCount() <= 0)) {
           return drawArea;
        }
       
        // we need to know the shape length before we can do any real drawing...
        Rectangle2D shapeLength = new Rectangle2D.Double();
        double width = drawArea.getWidth();
        double height = drawArea.getHeight();
        
        Rectangle2D drawBounds = null;
        Point2D drawPosition = new Point2D.Double();      
        int itemCount = items.getItemCount();
        DrawableLegendItem[] shapes = new DrawableLegendItem[itemCount];

        if (horizontal) {
           // Rows wrap when an item's right edge would pass this limit, which lies 100 pixels left
           // of the right outer gap's edge.
           double wrapLimit = drawArea.getMaxX() + getOuterGap()
                    .getRightSpace(width) - 100;
           
            double itemWidth = 0.0;
            double rowWidth = 0.0;
            double rowHeight = 0.0;
            double rowY = 0.0;
            boolean firstOnRow = true;
            
            g2.setFont(this.font);
            
            for (int i = 0; i < itemCount; i++) {
               // Each item is laid out at the current row's running width and y, so its x and
               // width are relative to the legend origin.
               shapes[i] = this.layoutItem(g2, items.get(i), rowWidth, rowY);
               
               // The firstOnRow test keeps an item wider than the limit from wrapping forever:
               // such an item is placed alone on its own row.
               if (!firstOnRow && (shapes[i].getX() + shapes[i].getWidth() + drawArea.getX() + 
            		               getOuterGap().getLeftSpace(width) > wrapLimit)) {
                  itemWidth = Math.max(itemWidth, rowWidth);
                  rowWidth = 0.0;
                  rowY += rowHeight;
                  // Decrementing i makes the loop lay out the same item again at the start of the
                  // new row.
                  i = i - 1;
                  firstOnRow = true;
               }
               else {
                  rowHeight = Math.max(rowHeight, shapes[i].getHeight());
                  rowWidth += shapes[i].getWidth();
                  firstOnRow = false;
               }
            }
            
            // The width is the widest row and the height is the sum of the row heights.
            shapeLength.setRect(0.0, 0.0, Math.max(itemWidth, rowWidth), rowY + rowHeight);
            double heightNeeded = shapeLength.getHeight() + getOuterGap().getBottomSpace(height);
 
            double startY;
            if (atEnd) { 
                 // At the end the box sits above the bottom outer gap; otherwise it sits below the
                 // top gap.
                 startY = drawArea.getMaxY() - heightNeeded;
            }
			else { 
               	 startY = drawArea.getY() + getOuterGap().getTopSpace(height); 
			}
			double startX = drawArea.getX() + margin + padding;
            
            // The horizontal box spans the area width minus margin and padding on both sides; e.g.
            // width 600 with the defaults gives 600 - 90 - 14 = 496.
            drawBounds = new Rectangle2D.Double(0.0, 0.0, (width - 2 * (double)margin) - 2 * padding, shapeLength.getHeight() + 1);
            drawPosition = new Point2D.Double(startX, startY);
         }
         else { 
            double maxWidth = 0;
            double rowY = 0;
            g2.setFont(this.font);
            
            for (int i = 0; i < shapes.length; i++) {
               // Vertical layout stacks the items at x 0, one row per item.
               shapes[i] = this.layoutItem(g2, items.get(i), 0.0f, rowY);
               rowY += shapes[i].getHeight();
               maxWidth = Math.max(maxWidth, shapes[i].getWidth());
            }
            
            shapeLength.setRect(0.0, 0.0, maxWidth, rowY);
 
            double startX;
            if (atEnd) { 
                startX = drawArea.getMaxX() - shapeLength.getWidth() 
                		 - getOuterGap().getRightSpace(width); 
            }
            else {
               startX = drawArea.getX() + getOuterGap().getLeftSpace(width);
            }
            // The vertical box is centred on the draw area's vertical midpoint.
            double startY = drawArea.getY() + (drawArea.getHeight() / 2) - shapeLength.getHeight() / 2;
            
            // The vertical box width follows maxWidth, the widest item.
            drawBounds = new Rectangle2D.Double(0.0, 0.0, shapeLength.getWidth(), shapeLength.getHeight() + 1);
            drawPosition = new Point2D.Double(startX, startY);
         } 

         // Everything up to the matching translate back is drawn in legend-local coordinates, the
         // same ones layoutItem used.
         g2.translate(drawPosition.getX(), drawPosition.getY());

         g2.setPaint(super.getBackgroundPaint());
         g2.fill(drawBounds);
		
         g2.setPaint(super.getOutlinePaint());
         g2.setStroke(super.getOutlineStroke());
         g2.draw(drawBounds);
         
         EntityCollection ec = null;
         if (info != null) {
            ec = info.getEntityCollection();
         }
 
         for (int i = 0; i < shapes.length; i++) {
        	// Markers are painted and recorded only when a chart is set and its type is not
        	// mcTracesChartType; otherwise markerBounds stays empty and only labels are drawn.
        	if(chart != null && "mcTracesChartType".equals(chart.getType()) == false) {
	            g2.setPaint(shapes[i].getItem().getPaint());
	            Shape aShape = shapes[i].getMarker();
	            this.markerBounds.add(aShape.getBounds());
	            g2.fill(aShape);
	            
	            if (getOutlineShapes()) {
	               g2.setPaint(super.getShapeOutlinePaint());
	               g2.setStroke(super.getShapeOutlineStroke());
	               g2.draw(aShape);
	            }
        	}

			g2.setPaint(super.getItemPaint());
			g2.setFont(this.font);
			
			// length of Label;
            FontMetrics fontMetrics = g2.getFontMetrics();
            Rectangle2D test = fontMetrics.getStringBounds(shapes[i].getItem().getLabel(), g2);
            
            // Labels wider than the box minus 13 pixels are cut and followed by an ellipsis.
            if (((int)test.getWidth()) > (drawBounds.getWidth()-13)) {
            	// Get size of currentdevices chars
            	Rectangle2D rct = fontMetrics.getMaxCharBounds(g2);
				   
            	// approximate width of an average character
				int stringSize = (int) (rct.getWidth() * 0.35f);
				   
				// number of characters that fit into the legend width
				int maxLength = (int) (drawBounds.getWidth() / stringSize) - 13;
				// The character budget is the box width over an estimated average character width
				// (35% of the widest char), less 13, capped at 100 and clamped to the label
				// length. For example, width 496 and widest char 20 give 496 / 7 - 13 = 57
				// characters. A zero estimate divides to infinity, which the cap reduces to 100.
				if (maxLength>100){
            		maxLength=100;
				}
				maxLength = Math.max(0, Math.min(maxLength, shapes[i].getItem().getLabel().length()));
            
				RefineryUtilities.drawAlignedString(shapes[i].getItem().getLabel().substring(0, maxLength) + "...", g2, 
						(float)(shapes[i].getLabelPosition().getX()), (float) shapes[i].getLabelPosition().getY(),
						TextAnchor.CENTER_LEFT);
            }else{
            	RefineryUtilities.drawAlignedString(shapes[i].getItem().getLabel(), g2, 
						(float)(shapes[i].getLabelPosition().getX()), (float) shapes[i].getLabelPosition().getY(),
						TextAnchor.CENTER_LEFT);
            }
            
            if (ec != null) {
            
              
               // The entity bounds add the draw position back, so hit areas share the draw area's
               // coordinates rather than the legend-local ones.
               Rectangle2D.Double bounds = new Rectangle2D.Double(
                     drawPosition.getX() + shapes[i].getX(),
                     drawPosition.getY() + shapes[i].getY(),
                     shapes[i].getWidth(), shapes[i].getHeight());
               LegendItemEntity e = new LegendItemEntity(bounds);
               
               // The series index is the item's position in the plot's legend item collection.
               e.setSeriesIndex(i);
               ec.addEntity(e);
            }
         }
         
         // now calculate the returnable drawArea..
         g2.translate(-drawPosition.getX(), -drawPosition.getY());
         
         // A horizontal legend takes its box height plus the top and bottom gaps from the
         // remaining area; when it is not at the end, that area starts below the box and the
         // bottom gap.
         if (horizontal) {
        	
           	 double startY;
           	 double areaY = drawArea.getY();
           	 
        	 if (atEnd) { 
        	         startY = areaY;
        	 } else { 
        	         startY = areaY + drawBounds.getHeight() + getOuterGap().getBottomSpace(height); 
        	 }
        	            
             return new Rectangle2D.Double(drawArea.getX(), startY, width,
              		 height - drawBounds.getHeight() - getOuterGap().getTopSpace(height) 
                                           - getOuterGap().getBottomSpace(height));
        }
         else {
        	 double startX;
        	 double areaX = drawArea.getX();
        	 
              // A vertical legend takes its box width plus the left and right gaps from the width;
              // when it is not at the end, the remaining area starts to its right.
              if (atEnd) { 
            	  startX = areaX;
              }
              else { 
                  startX = areaX + drawBounds.getWidth() + getOuterGap().getLeftSpace(width) 
                		   + getOuterGap().getRightSpace(width);
              }
              return new Rectangle2D.Double(startX, drawArea.getY(),
            		  width - drawBounds.getWidth() - getOuterGap().getLeftSpace(width) 
                            - getOuterGap().getRightSpace(width), height);
           }
    }
    
    /**
     * Performs the layout for a legend item.
     *
     * @param g2  the graphics device.
     * @param item  the legend item.
     * @param x  the x-coordinate for the upper left corner of the item.
     * @param y  the y-coordinate for the upper left corner of the item.
     *
     * @return A drawable representation of the legend item.
     */
    private DrawableLegendItem layoutItem(Graphics2D g2, LegendItem item, 
            double x, double y) {

       final int xchange = 1;
       FontMetrics fm = g2.getFontMetrics();
       LineMetrics lm = fm.getLineMetrics(item.getLabel(), g2);
       // All sizes scale with the text height; e.g. a height of 12 puts the label at (x + 14.8, y
       // + 5.2) and the 7.2-pixel marker square at (x + 2.8, y + 2.8), and gives the item a height
       // of 14.
       float textheight = lm.getAscent() + lm.getDescent() + lm.getLeading();
       DrawableLegendItem result = new DrawableLegendItem(item);
 
       Point2D labelposition = new Point2D.Float((float)(x + xchange + textheight * 1.15f),(float)(y + xchange + textheight * 0.35f));
       result.setLabelPosition(labelposition);
               
       float p1 = textheight * 0.6f;
       float p2 = (float)(x + xchange + textheight * 0.15f);
       float p3 = (float)(y + xchange + textheight * 0.15f);
  
       if (super.getDisplaySeriesShapes()) {
          Shape extShape = item.getShape();
          
          // The series shape is only translated, so it keeps its own size and is centred on the
          // marker square's centre.
          AffineTransform at = AffineTransform.getTranslateInstance(
        		  p2 + p1 / 2.0f, p3 + p1 / 2.0f);
          
          Shape scaledShape = at.createTransformedShape(extShape);
          result.setMarker(scaledShape);
       }
       else {
          Shape extShape = new Rectangle2D.Float(p2, p3, p1, p1);
          result.setMarker(extShape);
       }
       
       double h = 2 * xchange + textheight;
       Rectangle2D bounds = fm.getStringBounds(item.getLabel(), g2);
       // The item width runs from x to the label's end, plus half the ascent as trailing space.
       result.setBounds(x, y, 
               (float) (result.getLabelPosition().getX() - x + bounds.getWidth() + 0.5 * (lm.getAscent()) ), h);
       
      return result;
    }
    
    /**
     * Returns the index of the item at the given point, or <code>-1</code>
     * if no item is found.
     *
     * @param x  the x coordinate.
     * @param y  the y coordinate.
     *
     * @return int index of item at (x,y).
     */
    public int indexAt(int x, int y) {
       int result = -1;
       
       // x is shifted 50 pixels left before it is compared with the marker bounds; y is used as
       // given.
       x -= 50;
       
       for (int i = 0; i < this.markerBounds.size(); i++) {
            Rectangle b = (Rectangle) this.markerBounds.get(i);
            // lowerx and upperx are the marker's top and bottom; the first marker in list order
            // whose span contains y picks the row.
            int lowerx = b.y;
            int upperx = b.y + b.height;
            if ((lowerx <= y) && (y <= upperx)) {
	            int j = i;	            	            
	            b = (Rectangle) this.markerBounds.get(j);
	                       
	            // From that row's first match, step right while the next marker shares its top y
	            // and starts left of x, giving the last marker at or before x on that row.
	            while (j < this.markerBounds.size() - 1 && 
	            	   ((Rectangle) this.markerBounds.get(j+1)).y == b.y 
	            	   && ((Rectangle) this.markerBounds.get(j+1)).x < x) {
	            	j++;
	            	b = (Rectangle) this.markerBounds.get(j);
	            }
	                    
	            result = j;	            
	            break;
            }
       }
  
       // The result is -1 when no marker's vertical span contains y.
       return result;
    }
}
