/*
 * Draws each data item of a factor impact chart as a numbered node and registers a tooltip hotspot
 * for it. drawItem casts the dataset to FactorImpactDataset to find the factor behind the series
 * and maps the item's values to screen coordinates. It then draws an icon, an "f(x)" mark or a
 * circle depending on the factor, followed by the series number (series + 1). The tooltip text and
 * the label list use the same numbering. The shared backgroundHost container serves only as the
 * component argument when an icon is painted.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.impact.FactorImpactDataset;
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
 * Paints a node for each plotted item.
 */
public class FactorItemRenderer extends AbstractXYItemRenderer
{


  /**
   * Shared by all instances. Each constructor sets its background to fully transparent (alpha 0).
   */
  private static final Component backgroundHost = new Container();
  /**
   * Keys are formula type names; iconFor reads only the "inputSeries" and "inputFormula" entries.
   */
  private Map iconMap;

  public FactorItemRenderer()
  {
    super();
    iconMap = new HashMap();
    iconMap.put("level", Icons.LEVEL);
    iconMap.put("auxiliary", Icons.AUXILIARY);
    iconMap.put("rate", Icons.RATE);
    iconMap.put("inputSeries", Icons.INPUT_SERIES);
    iconMap.put("inputFormula", Icons.INPUT_FORMULA);

    //make transparent
    Color color = new Color(0, 0, 0, 0);
    backgroundHost.setBackground(color);
  }

  public void drawItem(Graphics2D g2, XYItemRendererState xyItemRendererState,
                       Rectangle2D dataArea, PlotRenderingInfo plotRenderingInfo,
                       XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
                       XYDataset xyDataset, int series, int item,
                       CrosshairState crosshairState, int pass)
  {

    //find factor for data series
    FactorImpactDataset dataModel = (FactorImpactDataset) xyDataset;
    // The cast requires the plot to hold a FactorImpactDataset; any other dataset throws
    // ClassCastException here.
    Factor factor = dataModel.getFactor(series);
    Icon icon = iconFor(factor);

    double x, y;

    x = xyDataset.getXValue(series, item);
    y = xyDataset.getYValue(series, item);

    RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();

    double transX = domainAxis.valueToJava2D(x, dataArea, domainAxisEdge);
    double transY = rangeAxis.valueToJava2D(y, dataArea, rangeAxisEdge);

    // Used as both width and height of the circle's bounding box, so the node reaches 10 pixels on
    // each side of the item's screen position.
    int radius = 20;

    Ellipse2D.Double ellipseNode = new Ellipse2D.Double(transX - (radius / 2d),
            transY - (radius / 2d),
            radius,
            radius);

    g2.setPaint(Color.BLACK);
    g2.setStroke(getSeriesStroke(series));
    // Input factors get no circle: series-type inputs show their icon, and other inputs show a
    // green "f(x)" below the centre. All remaining factors get the circle.
    if (factor.isInput())
    {
      if ("inputSeries".equals(factor.getFormulaType()))
      {
        //paint icon
        icon.paintIcon(backgroundHost, g2, (int) transX - 10, (int) transY);
      }
      else
      {
        //paint f(x)
        g2.setColor(Color.green.darker());
        g2.drawString("f(x)", (int) transX - 10, (int) transY + 15);
        g2.setColor(Color.BLACK);
      }
    }
    else
    {
      g2.draw(ellipseNode);
    }

    //paint number
    String label = String.valueOf(series + 1);

    //calculate font width for centering
    int fontWidth = g2.getFontMetrics().stringWidth(label);
    int fontHeight = g2.getFontMetrics().getHeight();

    // Centres the number on the node. For example, a text width of 14 and height of 16 give
    // integer halves of 7 and 8, which put the text at transX - 6 with its baseline at transY + 6.
    g2.drawString(String.valueOf(series + 1), (float) transX - fontWidth / 2 + 1, (float) transY + fontHeight / 2 - 2);

    //add tooltip
    EntityCollection entities = null;
    // Entities are collected only when the plot is drawn with rendering info. The circle serves as
    // the hotspot even when only an icon or text was drawn.
    if (plotRenderingInfo != null)
    {
      entities = plotRenderingInfo.getOwner().getEntityCollection();
    }

    if (entities != null)
    {
      String tip = null;
      XYToolTipGenerator generator =
              getToolTipGenerator(series, item);
      if (generator != null)
      {
        tip = generator.generateToolTip(xyDataset, series, item);
      }
      String url = null;
      if (getURLGenerator() != null)
      {
        url = getURLGenerator().generateURL(xyDataset, series, item);
      }

      XYItemEntity entity = new XYItemEntity(ellipseNode, xyDataset, series, item, tip, url);
      entities.addEntity(entity);
    }
  }

  /**
   * Non-input factors get Icons.FACTOR. Input factors get their icon from iconMap, chosen by
   * whether the formula type is "inputSeries".
   */
  private Icon iconFor(Factor factor)
  {
    Icon icon;

    if (factor.isInput())
    {
      //decide between series and formula
      if ("inputSeries".equals(factor.getFormulaType()))
      {
        icon = (Icon) iconMap.get("inputSeries");
      }
      else
      {
        icon = (Icon) iconMap.get("inputFormula");
      }
    }
    else
    {
      icon = Icons.FACTOR;
    }

    return icon;
  }
}
