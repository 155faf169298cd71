/*
 * Draws each factor of an impact diagram as a 20-pixel circle at its plotted position, with the
 * factor's 1-based series number in the middle. The dataset must be an ImpactDataSet: the series
 * index selects the Factor, and the factor's box supplies the fill and font colours. The selection
 * held by the FactorImpactControl decides the colours: the selected factor gets a black fill and
 * red outline and text. Input factors also get a marker, either an icon or the text "f(x)". When
 * rendering info is present, each circle is registered as a chart entity so tooltips and URLs
 * attach to it.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.impact.FactorImpactControl;
import de.fenmedor.gui.tools.impact.ImpactDataSet;
import de.fenmedor.model.elems.Factor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Renderer for symbols in impact diagrams.
 *
 */
public class FactorItemRenderer extends AbstractXYItemRenderer {

   /**
    * Outline and text colour for the currently selected factor.
    */
   private static final Color selectedColor = new Color(255, 0, 0);
   /**
    * Shared component handed to Icon.paintIcon as its host; it is static, so each constructor call
    * sets the same instance's background again.
    */
   private static final Component transparentHost = new Container();

   FactorImpactControl control;

   private Map icons = new HashMap();

   /**
    * Icons are looked up by formula-type keys; iconFor reads only the two input keys from this
    * map.
    */
   public FactorItemRenderer(FactorImpactControl control) {
      this.control = control;
      icons.put("level", Icons.LEVEL);
      icons.put("auxiliary", Icons.AUXILIARY);
      icons.put("rate", Icons.RATE);
      icons.put("inputSeries", Icons.INPUT_SERIES);
      icons.put("inputFormula", Icons.INPUT_FORMULA);
      Color transparentColor = new Color(0, 0, 0, 0);
      transparentHost.setBackground(transparentColor);
   }

   public void drawItem(Graphics2D g2d, XYItemRendererState state, Rectangle2D dataArea,
      PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
      XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {

      ImpactDataSet ids = (ImpactDataSet) dataset;

      Factor current = ids.getFactor(series);
      
      // The icon is only painted later for input factors whose formula type is "inputSeries".
      Icon f = iconFor(current);

      
      double x = dataset.getXValue(series, item);
      double y = dataset.getYValue(series, item);

      // calculate coordinates
      RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
      RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();

      double transX = domainAxis.valueToJava2D(x, dataArea, domainAxisEdge);
      double transY = rangeAxis.valueToJava2D(y, dataArea, rangeAxisEdge);

      // The circle is centred on the item: its bounding box starts 10 pixels left of and above the
      // point and is 20 by 20. The same shape is reused as the hotspot of the chart entity below.
      Ellipse2D.Double shape = new Ellipse2D.Double(transX - 10, transY - 10,20, 20);
      
      g2d.setPaint(Color.BLACK);
      // Identity comparison: the item counts as selected only when its Factor is the very object
      // the control reports as selected.
      if (control.getSelection()==current) {
          g2d.setPaint(Color.BLACK);
          g2d.fill(shape);
          g2d.setPaint(selectedColor);
      }
      else {
         Color c = ids.getBox(current).getColor();
         // A box colored DiagramUtilities.black gets no fill, so only the outline shows.
         if (!DiagramUtilities.black.equals(c)) {
          g2d.setPaint(c);
          g2d.fill(shape);
         }
         g2d.setPaint(Color.BLACK);
      }
      // The outline width follows the series stroke configured on this renderer.
      g2d.setStroke(getSeriesStroke(series));
      if (current.isInput()) {
      	if ("inputSeries".equals(current.getFormulaType())) {
      		// The icon's left edge sits 10 pixels left of the centre and its top at the circle's
      		// centre line.
      		f.paintIcon(FactorItemRenderer.transparentHost, g2d, ((int)transX) -10, (int) transY);
      	}
      	else { 
      		// Formula inputs get a dark green "f(x)" drawn 15 pixels below the centre; the colour
      		// is then restored so the outline below is black, or red when selected.
      		g2d.setColor(Color.green.darker());
      		g2d.drawString("f(x)", ((int)transX) -10, (int) transY + 15);
          if (control.getSelection() != current) {
            g2d.setColor(Color.BLACK);
          }
          else {
            g2d.setColor(selectedColor);
          }
      	}
      }
      
      // Paint in the end, to avoid overdrawing
      g2d.draw(shape);

      // Series 0 is labelled "1", series 1 is labelled "2", and so on.
      String factorNumber = String.valueOf(series+1);
      int offX = g2d.getFontMetrics().stringWidth(factorNumber);
      int offY = g2d.getFontMetrics().getHeight();
      
      // The selected factor keeps the colour the outline was just drawn with; others use their
      // box's font colour.
      if (control.getSelection() != current) {
        g2d.setColor(ids.getBox(current).getFontcolor());
      }
      // Centres the number: shifted left by half its width and down by half the font height, plus
      // a small 1/−2 pixel nudge.
      g2d.drawString(String.valueOf(series + 1), (float)transX - offX/2 + 1, (float)transY + offY/2 - 2);

      // add an entity carrying the tooltip and url of this item
      EntityCollection entities = null;
      // Entities are only collected when the chart passes rendering info and its owner has an
      // entity collection.
      if (info != null) {
         entities = info.getOwner().getEntityCollection();
      }
      if (entities != null) {

         String tip = null;
         int tipIndex = item;
         XYToolTipGenerator tipGenerator = getToolTipGenerator(series, tipIndex);

         if (tipGenerator != null) {
            tip = tipGenerator.generateToolTip(dataset, series, item);
         }

         String url = null;
         if (getURLGenerator() != null) {
            url = getURLGenerator().generateURL(dataset, series, item);
         }

         entities.addEntity(new XYItemEntity(shape, dataset, series, item, tip, url));
      }

   }

	/**
	 * Input factors map to the series or formula icon by formula type; every other factor uses the
	 * generic factor icon.
	 */
	private Icon iconFor(Factor current) {
    if (current.isInput()) {
      if ("inputSeries".equals(current.getFormulaType())) {
        return (Icon)icons.get("inputSeries");
      }
      else {
        return (Icon)icons.get("inputFormula");
      }
    }
    else
      return Icons.FACTOR;
  
	}


} // class
