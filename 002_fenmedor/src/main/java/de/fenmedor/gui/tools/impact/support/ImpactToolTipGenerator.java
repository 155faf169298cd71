/*
 * Builds the tooltip text for an item in a factor impact chart, such as "3. Name, <domain label>:
 * 1.5, <range label>: -0.25" for the third series. The two axis labels are read once from the
 * "GUI" resource bundle when the class loads. Values use the default locale's number format. Any
 * dataset other than FactorImpactDataset yields an empty string.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.tools.impact.FactorImpactDataset;
import de.fenmedor.i18n.I18N;

import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Creates tooltips from Impact Plus/Impact Times data.
 */
public class ImpactToolTipGenerator implements XYToolTipGenerator
{

  private static String domainAxisLabel;
  private static String rangeAxisLabel;
  private static NumberFormat numberFormat = NumberFormat.getNumberInstance();

  static
  {
    domainAxisLabel = I18N.get("GUI").getString("FactorImpactTool.DomainAxisLabel");
    rangeAxisLabel = I18N.get("GUI").getString("FactorImpactTool.RangeAxisLabel");
    // Caps decimals at two, so 0.12345 is shown as 0.12, with the separator following the default
    // locale.
    numberFormat.setMaximumFractionDigits(2);
  }

  public ImpactToolTipGenerator()
  {
  }

  public String generateToolTip(XYDataset dset, int series, int item)
  {
    if (dset instanceof FactorImpactDataset)
    {
      FactorImpactDataset fid = (FactorImpactDataset) dset;

      String seriesName = fid.getFactor(series).getName();
      double x, y;
      x = dset.getXValue(series, item);
      y = dset.getYValue(series, item);

      //seriesnumber. seriesName, domainAxisLabel: x, rangeAxisLabel: y
      StringBuffer sb = new StringBuffer();
      // One-based, matching the number painted on each node.
      sb.append(series + 1);
      sb.append(". ");
      sb.append(seriesName);
      sb.append(", ");
      sb.append(domainAxisLabel);
      sb.append(": ");
      sb.append(numberFormat.format(x));
      sb.append(", ");
      sb.append(rangeAxisLabel);
      sb.append(": ");
      sb.append(numberFormat.format(y));


      return sb.toString();
    }
    else
    {
      return "";
    }

  }
}
