package de.fenmedor.gui.tools.chart.axis;

import de.fenmedor.gui.tools.chart.ChartUtils;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.util.ColorText;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.jfree.data.Range;

/**
 * Y axis part of the curve diagram
 *
 */
@SuppressWarnings("serial")
public class CurveAxisComponent extends JComponent {
	/**
	 * Set only by the full constructor; the no-argument constructor leaves it null, so paint needs
	 * the full constructor.
	 */
	private CurvePlot chartPanel;
	private boolean labelsVisible;
	private CurveGroup curveGroup;

	/**
	 * Shared by all instances; the tick positions and the label positions are computed from these
	 * two counts, so both must stay at least 2.
	 */
	private static int tickCount = 5;
	private static int labelCount = 3;
	/**
	 * Base width before widening for large range bounds; updateAxisWidth adds to it once, in the
	 * constructor.
	 */
	private int axisWidth = 45;
	private static final int digitWidth = 6;
	public static Font labelFont = new Font("Lucida Console", Font.PLAIN, 10);

	public CurveAxisComponent(){
	}

	public CurveAxisComponent(final CurvePlot chartPanel, final boolean labelsVisible) {
		this.chartPanel = chartPanel;
		this.labelsVisible = labelsVisible;
		curveGroup = chartPanel.getCurveGroup();
		updateAxisWidth(curveGroup);
	}

	/**
	 * Paint the axis and the tick values of the curve diagram
	 */
	@Override
	public void paint(final Graphics g) {
		super.paint(g);

		//data area of the curve diagram
		final Rectangle2D dataArea = chartPanel.getDataArea();

		g.setFont(labelFont);

		// Both lists hold y positions bottom up, so index 0 is the lowest tick in each list.
		final List ticks = computeTickPositions(dataArea, tickCount);
		final List labelTicks = computeTickPositions(dataArea, labelCount);

		drawAxisLine(g, dataArea, ticks);
		drawCurveLabels(g, dataArea, labelTicks);
	}

	/**
	 * Draw a line representing the axis
	 * 
	 * @param g
	 *           graphics
	 * @param dataArea
	 *           the curve diagram
	 * @param ticks
	 *           the positions of the tick values
	 */
	private void drawAxisLine(final Graphics g, final Rectangle2D dataArea, final List ticks) {
		// The axis sits 4 pixels left of the data area, and the tick marks reach 3 more pixels to
		// the left.
		final int x = (int)(dataArea.getX() - 4.0);

		//main line
		g.setColor(Color.GRAY);
		g.drawLine(x, (int)dataArea.getY(), x, (int)(dataArea.getY() + dataArea.getHeight()));

		//short lines at the ticks
		for (int index = 0; index < ticks.size(); index++) {
			final int y = ((Integer)ticks.get(index)).intValue();
			g.drawLine(x, y, x - 3, y);
		}
	}

	/**
	 * Draw the value of each tick next to the ticks
	 * 
	 * @param g
	 *           graphics
	 * @param dataArea
	 *           the curve diagram
	 * @param ticks
	 *           the positions of the tick values
	 */
	private void drawCurveLabels(final Graphics g, final Rectangle2D dataArea, final List ticks) {

		// Label text ends 10 pixels left of the data area, leaving room for the axis and its tick
		// marks.
		final int xPos = (int)dataArea.getX() - 10;
		final int height = g.getFontMetrics().getHeight();

		//compute and draw the values that correspond to the ticks
		for (int refIndex = 0; refIndex < curveGroup.getRefs().size(); refIndex++) {
			final Curve curve = (Curve)curveGroup.getRefs().get(refIndex);
			final Color color = ColorText.parseColor(curve.getColor());
			g.setColor(color);

			final List values = computeTickValues(curveGroup, curve);
			if (values.isEmpty()) {
				continue;
			}

			// Expects ticks and values to hold labelCount entries each, as computeTickPositions
			// and computeTickValues build them.
			for (int tickIndex = 0; tickIndex < labelCount; tickIndex++) {

				//draw separate tick values per curve
				int yPos;
				if (tickIndex == 0) //bottom tick: labels stacked upwards
				{
					// With 3 curves and a 12 pixel line height, curve 0 sits 24 pixels above the
					// bottom tick, curve 1 sits 12 above and curve 2 sits on the tick.
					yPos = ((Integer)ticks.get(tickIndex)).intValue() - ((curveGroup.getRefs().size() - refIndex - 1) * height);
				}
				else if (tickIndex == labelCount - 1) //top tick: labels stacked downwards
				{
					// Baselines start one line below the top tick so the first label's text stays
					// beneath it.
					yPos = ((Integer)ticks.get(tickIndex)).intValue() + refIndex * height + height;
				}
				else //middle ticks: labels placed around the tick
				{
					yPos = ((Integer)ticks.get(tickIndex)).intValue() + refIndex * height + labelOffset(height);
				}

				final double value = ((Double)values.get(tickIndex)).doubleValue();
				// The English locale fixes the decimal point and the grouping comma, whatever the
				// default locale is.
				String valueString = NumberFormat.getNumberInstance(Locale.ENGLISH).format(value);
				final int charWidth = g.getFontMetrics().charWidth('0');

				// The right-aligned start is estimated from the width of a single character times
				// the text length.
				int xPosEnd = xPos - (valueString.length() * charWidth);

				// Seven characters is the widest value drawn on one line at the right-aligned
				// position.
				if (valueString.length() <= 7) //short values fit in one line
				{
					g.drawString(valueString, xPosEnd, yPos);
				}
				else {
					int beginIndex = 0;
					int endIndex = 7;
					// Split values are drawn from x = 1 at the left edge of the component instead
					// of right-aligned.
					int multilinePosX = 1;
					int multilinePosY = yPos;
					do { //long values are split into lines of 7 characters
						g.drawString(valueString.substring(beginIndex, endIndex), multilinePosX, multilinePosY);
						beginIndex += 7;
						endIndex += 7;
						multilinePosY += 10;
					} while (endIndex < valueString.length());
					g.drawString(valueString.substring(beginIndex, valueString.length()), multilinePosX, multilinePosY);
				}
			}
		}
	}

	/**
	 * Shifts the middle labels so the stack of curve labels is roughly centred on its tick; groups
	 * larger than 5 get no shift.
	 */
	private int labelOffset(final int height) {
		int labelOffset;
		switch (curveGroup.getRefs().size())
			{
				case 1:
				labelOffset = height / 2;
				break;
				case 2:
				labelOffset = 0;
				break;
				case 3:
				labelOffset = -height / 2;
				break;
				case 4:
				labelOffset = -height;
				break;
				case 5:
				labelOffset = -height - height / 2;
				break;
				default:
				labelOffset = 0;
			}
		return (labelOffset);
	}

	/**
	 * Compute the values of the ticks from the curve diagram
	 * 
	 * @param curve
	 *           for which the tick values are computed
	 * @return list of Double values with the tick values, bottom up
	 */
	private List computeTickValues(final CurveGroup curveGroup, final Curve curve) {
		//the chart the curve belongs to
		Chart curveChart;
		// A curve placed directly in a chart takes that chart; otherwise the chart is the parent
		// of the group.
		if (curve.getParentElement() instanceof Chart) {
			curveChart = (Chart)curve.getParentElement();
		}
		else {
			curveChart = (Chart)curveGroup.getParentElement();
		}

		Range range;
		// Shared-range renderers label every curve with the chart range, other renderers use the
		// curve's own range.
		if (ChartUtils.isStackedAreaRenderer(curveChart.getRendererType())) {
			range = ChartUtils.getTotalRange(curveChart);
		}
		else {
			range = ChartUtils.getPaddedRange(curve);
		}

		//a curve without range is removed from the group
		if (range == null) {
			this.curveGroup.removeRefs(curve);
			return new ArrayList();
		}

		final List result = new ArrayList();
		final double lowerBound = range.getLowerBound();
		final double spanY = range.getUpperBound() - range.getLowerBound();
		// With labelCount 3 and a range of 0 to 100, deltaY is 50 and the values are 0, 50 and
		// 100.
		final double deltaY = spanY / (labelCount - 1);

		for (int index = 0; index <= labelCount - 1; index++) {
			//the last value is the exact upper bound
			if ((index == labelCount - 1) && (lowerBound + index * deltaY < range.getUpperBound())) {
				result.add(new Double(range.getUpperBound()));
			}
			else {
				result.add(new Double(lowerBound + index * deltaY));
			}
		}

		return result;
	}

	/**
	 * Compute the coordinates of the ticks from the dimensions of the curve diagram
	 * 
	 * @param dataArea 
	 * 									the curve diagram
	 * @param anzahl
	 *           the number of ticks
	 * @return list of Integer y positions of the ticks, bottom up
	 */
	private List computeTickPositions(final Rectangle2D dataArea, final int anzahl) {
		final List result = new ArrayList();

		//distance between the ticks
		final int tickDistance = (int)(dataArea.getHeight() / (anzahl - 1));

		//start at the bottom and go up
		final int yStart = (int)dataArea.getY();
		for (int index = anzahl - 1; index >= 0; index--) {
			if (index == anzahl - 1) {
				// The bottom tick is placed one pixel lower than the others.
				result.add(new Integer(yStart + index * tickDistance + 1));
			}
			else {
				result.add(new Integer(yStart + index * tickDistance));
			}
		}

		return result;
	}

	/**
	 * Depending on the length of the curve group numbers that are
	 * used to label the y-axis, calculate the horizontal width that
	 * the axis needs.
	 * 
	 * @param curveGroup
	 *           the curve group whose axis is drawn
	 */
	private void updateAxisWidth(final CurveGroup curveGroup) {
		final Chart curveChart = (Chart)curveGroup.getParentElement();
		final boolean b = ChartUtils.isStackedAreaRenderer(curveChart.getRendererType());
		int width = axisWidth;
		int maxDigits = 0;
		int maxValue = 0;
		for (final Object element : curveGroup.getRefs()) {
			final Curve curve = (Curve)element;
			int upperRange;
			Range range;
			if (b) {
				range = ChartUtils.getTotalRange(curveChart);
			}
			else {
				range = ChartUtils.getPaddedRange(curve);
			}
			if (range == null) {
				continue;
			}
			upperRange = (int)range.getUpperBound();

			// Only bounds of a million or more widen the axis, by one digitWidth for each digit
			// beyond six.
			if ((upperRange >= 1000000) && (upperRange > maxValue)) {
				maxValue = upperRange;
				// For example an upper bound of 12,345,678 has 8 digits, adding 2 x 6 = 12 pixels
				// to the base width.
				maxDigits = new Integer(maxValue).toString().length() - 6;
			}
		}
		width += maxDigits * digitWidth;
		axisWidth = width;
	}

	public boolean isLabelsVisible() {
		return labelsVisible;
	}

	public CurveGroup getCurveGroup() {
		return this.curveGroup;
	}

	public static int getLabelCount() {
		return labelCount;
	}

	public int getAxisWidth() {
		return this.axisWidth;
	}

}
