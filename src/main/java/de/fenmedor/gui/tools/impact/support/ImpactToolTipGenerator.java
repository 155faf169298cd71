/*
 * Produces the HTML tooltip for a point in the factor-impact chart. It describes the hovered
 * factor first. It then adds a line for each other series whose point at the same item index lies
 * within one thirtieth of the current axis span in both directions, so factors whose circles
 * overlap are all named. Datasets that are not a FactorImpactDataSet get an empty string.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.tools.impact.FactorImpactDataSet;
import de.fenmedor.gui.tools.impact.FactorImpactLabels;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class ImpactToolTipGenerator implements XYToolTipGenerator {

	private ValueAxis domainAxis;

	private ValueAxis rangeAxis;

	/**
	 * Only compared against FactorImpactDataSet.MODE_EFFECT_LOOPS to pick the label of the y
	 * value.
	 */
	private String formulaType;

	private static String domainAxisLabel =
		I18N.get("GUI").getString("FactorImpactTool.DomainAxisLabel");

	/**
	 * One formatter in the default locale is shared by all instances; 0 to 5 fraction digits make
	 * 2.0 print as "2" and 0.1234567 as "0.12346".
	 */
	private static NumberFormat numberFormat =
		NumberFormat.getNumberInstance();

	static {
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(5);
	}

	public ImpactToolTipGenerator(ValueAxis domainAxis,
								  NumberAxis rangeAxis,
								  String formulaType) {
		this.domainAxis = domainAxis;
		this.rangeAxis = rangeAxis;
		this.formulaType = formulaType;
	}

	/**
	 * The tolerance is recomputed on each call, so it follows zooming: an axis from 0 to 60 gives
	 * 2. Math.abs keeps it positive if the bounds are reversed.
	 */
	private double getDomainTolerance() {
		return Math.abs(
			(domainAxis.getUpperBound() - domainAxis.getLowerBound()) / 30);
	}

	private double getRangeTolerance() {
		return Math.abs(
			(rangeAxis.getUpperBound() - rangeAxis.getLowerBound()) / 30);
	}

	public String generateToolTip(XYDataset iDataset, int series, int item) {
		if (iDataset instanceof FactorImpactDataSet) {
			FactorImpactDataSet dataset = (FactorImpactDataSet)iDataset;
			double dTolerance = getDomainTolerance();
			double rTolerance = getRangeTolerance();

			Factor factor = dataset.getFactor(series);
			String label = factor.getName();

			double currentX = dataset.getXValue(series, item);
			double currentY = dataset.getYValue(series, item);

			StringBuffer tooltip = new StringBuffer("<html>");
			tooltip.append(describeItem(series, label, currentX, currentY));

			// Only the same item index is compared in each other series, and both axes must be
			// within tolerance (a box test, not a distance test). For example, (11, 6) against
			// (10, 5) with tolerances 2 and 0.5 is left out.
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				if (i != series) {
					double comparedX = dataset.getXValue(i, item);
					double comparedY = dataset.getYValue(i, item);

					boolean xInTolerance = Math.abs(comparedX - currentX) <= dTolerance;
					boolean yInTolerance = Math.abs(comparedY - currentY) <= rTolerance;

					if (xInTolerance && yInTolerance) {
						Factor comparedFactor = dataset.getFactor(i);
						String comparedLabel = comparedFactor.getName();
						tooltip.append("<br>");
						tooltip.append(describeItem(i, comparedLabel, comparedX, comparedY));
					}
				}
			}
			tooltip.append("</html>");
			return tooltip.toString();
		}
		return "";
	}

	private StringBuffer describeItem(int series, String label,
									  double xValue, double yValue) {
		StringBuffer tooltip = new StringBuffer();
		// The number is the series index plus one, the same number the renderer draws inside the
		// circle.
		tooltip.append(series+1);
		tooltip.append(". ");
		tooltip.append(label);
		tooltip.append(", ");
		tooltip.append(domainAxisLabel);
		tooltip.append(": ");
		tooltip.append(numberFormat.format(xValue));
		tooltip.append(", ");

		String yAxisLabel = FactorImpactLabels.rangeAxisLabel;
		// Effect-loops mode swaps in its own range label; every other formulaType, including null,
		// keeps the default label.
		if (FactorImpactDataSet.MODE_EFFECT_LOOPS.equals(formulaType)) {
			yAxisLabel = FactorImpactLabels.effectModeRangeAxisLabel;
		}
		tooltip.append(yAxisLabel);
		tooltip.append(": ");
		tooltip.append(numberFormat.format(yValue));
		return tooltip;
	}

}
