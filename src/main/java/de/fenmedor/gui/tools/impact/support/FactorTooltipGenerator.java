package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.tools.impact.FactorImpactToolLabels;
import de.fenmedor.gui.tools.impact.ImpactDataSet;
import de.fenmedor.i18n.I18N;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Tooltip-text-generator for the JFreechart diagrams.
 * <p>
 * This class creates a tooltip for positions in the diagram. If other factors are near the
 * current factor box, the additional factors are included in the text also.
 */
public class FactorTooltipGenerator implements XYToolTipGenerator {

   private ValueAxis domainAxis;

   private ValueAxis rangeAxis;

   private String rangeLabel;

   /**
    * Resolved once when the class loads, so a later change of locale does not update it.
    */
   private static String domainLabel = I18N.get("GUI").getString("FactorImpactTool.DomainAxisLabel");

   /**
    * Shared by all instances and by all threads; NumberFormat is not thread-safe.
    */
   private static NumberFormat valueFormat = NumberFormat.getNumberInstance();
   static {
      valueFormat.setMinimumFractionDigits(0);
      valueFormat.setMaximumFractionDigits(5);
   }

   public FactorTooltipGenerator(ValueAxis domainAxis, NumberAxis rangeAxis, String rangeLabel) {
      super();
      this.domainAxis = domainAxis;
      this.rangeAxis = rangeAxis;
      this.rangeLabel = rangeLabel;
   }

   /**
    * Returns the acceptable distance (as the relative range of the domain axis) between points to
    * have both entries show up in the tooltip.
    *
    * @return one thirtieth of the domain axis range
    */
   private double domainTolerance() {
      return Math.abs((domainAxis.getUpperBound() - domainAxis.getLowerBound()) / 30.0);
   }

   /**
    * Same one-thirtieth rule as domainTolerance, but for the range axis.
    */
   private double rangeTolerance() {
      return Math.abs((rangeAxis.getUpperBound() - rangeAxis.getLowerBound()) / 30.0);
   }

   /**
    * Lists the hovered factor first, then every other series whose point at the same item index
    * lies within both tolerances, one per line as HTML. Returns "" for datasets that are not an
    * ImpactDataSet.
    */
   public String generateToolTip(XYDataset dataset, int series, int item) {
      String tip = "";
      if (dataset instanceof ImpactDataSet) {
         ImpactDataSet ids = (ImpactDataSet) dataset;
         double domainDist = domainTolerance();
         double rangeDist = rangeTolerance();
         String name = ids.getFactor(series).getName();
         double x = dataset.getXValue(series, item);
         double y = dataset.getYValue(series, item);
         StringBuffer all = new StringBuffer("<html>");
         all.append(entryText(series, name, x, y));
         for (int i = 0; i < ids.getSeriesCount(); i++) {
            if (i != series) {
               // Compares only points with the same item index; each series must have at least
               // item+1 items.
               double x2 = dataset.getXValue(i, item);
               double y2 = dataset.getYValue(i, item);

               // Both conditions are needed, so a point is listed only inside the box; e.g. axis
               // 0..30 gives tolerance 1, so 2.0 and 2.9 count as close.
               boolean xClose = Math.abs(x2 - x) <= domainDist;
               boolean yClose = Math.abs(y2 - y) <= rangeDist;
               // if the factors are close in X and in Y, the factor must be
               // part of the next tooltip-entry
               if (xClose && yClose) {

                  name = ids.getFactor(i).getName();
                  all.append("<br>");
                  all.append(entryText(i, name, x2, y2));
               }
            }
         }
         all.append("</html>");
         tip = all.toString();
      }
      return tip;
   }

   /**
    * Generate a tooltip-text for one factor box.
    *
    * @param i factor index (for the series number)
    * @param name name of the factor
    * @param x domain value
    * @param y range value
    * @return the tooltip entry
    */
   private StringBuffer entryText(int i, String name, double x, double y) {
      StringBuffer tip = new StringBuffer();
      tip.append(i + 1);
      tip.append(". ");
      tip.append(name);
      tip.append(", ");
      tip.append(domainLabel);
      tip.append(": ");
      tip.append(valueFormat.format(x));
      tip.append(", ");
      // The range label passed to the constructor is not used; the label comes from
      // FactorImpactToolLabels.
      tip.append(FactorImpactToolLabels.rangeAxisLabel);
      tip.append(": ");
      tip.append(valueFormat.format(y));
      return tip;
   }

}
