/*
 * Draws a custom y-axis beside a CurvePlot's data area: a gray vertical line with tick marks, plus
 * value labels for each curve drawn in that curve's colour. paint computes pixel positions for 5
 * plain and 3 labelled ticks from the view's data area. drawLabels then asks computeTicks, once
 * per curve, for the values at the labelled ticks. computeTicks takes the curve's range, or the
 * whole chart's for stacked-area and traces charts, and applies the chart's y-zoom fractions. It
 * caches the zoomed bounds per chart or per curve, and these caches persist between paints. Charts
 * drawn with one combined range get a single black label set; otherwise each curve's labels are
 * stacked line by line. updateAxisSpace widens the plot's reserved axis space once upper bounds
 * reach seven digits.
 */
package de.fenmedor.gui.tools.chart.axis;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.gui.tools.table.NumberCellRenderer;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.util.ColorCodec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.data.Range;
import org.jfree.ui.Spacer;

/**
 * Panel for displaying axis ticks of a concrete curve group.
 */

public class AxisTickPanel extends JComponent {

  /**
   * view
   */
  private CurvePlot view;

  /**
   * visible
   */
  private boolean visible;
  
  /**
   * 'net' reference to the curves in the view
   */
  private CurveGroup curveGroup;
         
  /**
   * number of tick marks drawn on the axis line
   */
  private static int primaryTicks = 5;

  /**
   * number of labelled ticks
   */
  private static int secondaryTicks = 3;

  /**
   * stores the current y-axis width
   */
  private int axisWidth = 45;
  
  /**
   * zoomPending
   */
  private boolean zoomPending = false;

  /**
   * range
   */
  private Range range;

  // Zoom-fähigkeit
  private double zoomStart = 1, zoomEnd = 1;

  /**
   * lowerCache
   */
  private final Map lowerCache = new HashMap();

  /**
   * upperCache
   */
  private final Map upperCache = new HashMap();

  /**
   * label font
   */
  public static Font LABEL_FONT = new Font("Lucida Console", Font.PLAIN, 10);

  /**
   * Class constructor.
   * 
   * @param view view
   * @param visible visible
   */
  public AxisTickPanel(CurvePlot view, boolean visible) {
    this.view = view;
    this.visible = visible;
    // The view must already hold its curve group, because updateAxisSpace sizes the axis from it
    // straight away.
    this.curveGroup = view.getCurveGroup();
    updateAxisSpace(curveGroup);
  }
  
  /**
   * @see java.awt.Component#paint(java.awt.Graphics)
   */
  public void paint(Graphics g) {
    super.paint(g);
    
    // Ticks are laid out against the view's data area, so they line up with the plotted curves.
    Rectangle2D space = view.getDataArea();
    g.setFont(LABEL_FONT);
 
    // These local lists shadow the static counts of the same names and hold pixel positions, with
    // the bottom position first.
    List primaryTicks = computeTickPositions(space, AxisTickPanel.primaryTicks);
    List secondaryTicks = computeTickPositions(space, AxisTickPanel.secondaryTicks);

    drawAxisLine(g, space, primaryTicks);
    drawLabels(g, space, secondaryTicks);
  }

  /**
   * Display the axis itself with its tick marks.
   * 
   * @param g graphics
   * @param space space
   * @param primaryTicks primaryTicks
   */
  private void drawAxisLine(Graphics g, Rectangle2D space, List primaryTicks) {
    // The axis line sits 4 px left of the data area, and each tick mark extends 3 px further left.
    int x = (int) (space.getX() - 4);
    
    g.setColor(Color.GRAY);
    
    // Main axis
    g.drawLine(x, (int) space.getY(), x, (int) (space.getY()  +  space.getHeight()));

    // Tick marks
    for (int i = 0; i < primaryTicks.size(); i++) {
      int y = ((Integer) primaryTicks.get(i)).intValue();
      g.drawLine(x, y, x - 3, y);
    }
  }

  /**
   * Display the values at the labelled ticks.
   * 
   * @param g graphics
   * @param space space
   * @param secondaryTicks secondaryTicks
   */
  private void drawLabels(Graphics g, Rectangle2D space, List secondaryTicks) {
    // Labels are right-aligned to end 10 px left of the data area. Their width is estimated as
    // character count times the width of '0', so "1500" with a 6 px '0' starts 24 px further left.
    int x = (int) space.getX() - 10;
    int charHeight = g.getFontMetrics().getHeight();

    Chart chart = (Chart) curveGroup.getParentElement();
    // allSelectedRange is true for stacked-area charts or when the chart's all-selected-range flag
    // is set, which AxisRangeTool sets from the range dialog.
    boolean allSelectedRange = ChartUtilities.isStackedAreaRenderer(chart
        .getRendererType());
    if (chart != null) {
      allSelectedRange = allSelectedRange || chart.getAllSelectedRange();
    }

    int iterations = 0;
    if (allSelectedRange) {
      // In combined mode only the first curve's values are drawn, in black.
      iterations = 1;
    } else {
      iterations = curveGroup.getRefs().size();
    }
    // All curves in a view
    for (int iter = 0; iter < iterations; iter++) {
      Curve curve = (Curve) curveGroup.getRefs().get(iter);

      // Get color from curve
      Color color = (allSelectedRange ? Color.BLACK : ColorCodec
          .parseColor(curve.getColor()));
      g.setColor(color);
      // computeTicks also overwrites the shared range field and the zoom caches on each call.
      List values = computeTicks(curveGroup, curve);

      // Display the number strings
      for (int i = 0; i < AxisTickPanel.secondaryTicks; i++) {
        int y;
        // Index 0 is the bottom tick, which holds the lower bound. There the curves are stacked
        // upward: with 4 curves, curve 0 is raised 3 lines and curve 3 sits on the tick.
        if (i == 0) {
          int size;
          if (allSelectedRange) {
            size = 1;
          } else {
            size = curveGroup.getRefs().size();
          }
          y = ((Integer) secondaryTicks.get(i)).intValue() - (size - iter - 1)
              * charHeight;
          // 1 2 3 4 --> 3 2 1 0 charHeight * (size-iter->1)
        } else if (i == AxisTickPanel.secondaryTicks - 1) {
          // At the top tick the stack grows downward, with curve 0's baseline one line below the
          // tick.
          y = ((Integer) secondaryTicks.get(i)).intValue() + iter * charHeight
              + charHeight;
        } else {
          // Middle labels are stacked downward from an offset that centres the block on the tick.
          y = ((Integer) secondaryTicks.get(i)).intValue() + iter * charHeight
              + labelOffset(charHeight);
        }
        // Format the value
        double value = ((Double) values.get(i)).doubleValue();
        NumberCellRenderer format = new NumberCellRenderer(true);
        String text = format.format(value);
        int width = g.getFontMetrics().charWidth('0');
        g.drawString(text, x - text.length() * width, y);

      }
    }

    // Cleared only after all curves have been drawn, because the non-stacked branch of
    // computeTicks leaves the flag set.
    zoomPending = false;
  }

	/**
	 * Computes some offsets for label positioning, depending on the number of curves.
	 * @param charHeight
	 * @return the vertical offset
	 */
	private int labelOffset(int charHeight) {
		// With a charHeight of 12, the offsets are -18, -12, -6, 0 and 6 for 5, 4, 3, 2 and 1
		// curves; any other count gives 0. For 3 curves, the baselines -6, 6 and 18 place the text
		// block between -18 and 18, centred on the tick. The count always comes from all refs,
		// even in combined mode.
		int size = curveGroup.getRefs().size();
		int y = 0;
		switch (size) {
			case 5 : 
				y = (-charHeight) + (-(charHeight / 2));
				break;
			case 4 : 
				y = -charHeight;
				break;
			case 3 : 
				y = -(charHeight / 2);
				break;
			case 2 : 
				y = 0;
				break;
			case 1 : 
				y = charHeight / 2;
				break;
		}
		
		return y;
	}


	/**
   * @param curveGroup curve group
   * @param curve curve
   * @return list of values (double)
   */
  private List computeTicks(CurveGroup curveGroup, Curve curve) {
    Chart chart;
    // The chart is taken from the curve's own parent when that is a Chart, otherwise from the
    // group's parent.
    if (curve.getParentElement() instanceof Chart) {
      chart = (Chart) curve.getParentElement();
    } else {
      chart = (Chart) curveGroup.getParentElement();
    }

    if (ChartUtilities.isStackedAreaRenderer(chart.getRendererType())) {
      // Stacked-area charts use the whole y-axis range and cache the result under the chart.
      range = ChartUtilities.calculateYAxisRange(chart);

      double newZoomStart = chart.getZoomY0();
      double newZoomEnd = chart.getZoomY1();

      // Nonzero zoom fractions select a slice of the range. For example, a range of 0..200 with
      // zoom 0.25..0.75 becomes 50..150, which is then cached.
      if (newZoomStart != 0 || newZoomEnd != 0) {

        this.zoomEnd = newZoomEnd;
        this.zoomStart = newZoomStart;

        // intern 1 % - 100 % zoomStart is 0 - 1
        double length = range.getLength();
        double lower = range.getLowerBound();

        double newLower = lower + (length * zoomStart);
        double newUpper = lower + (length * zoomEnd);

        // Building a JFreeChart Range rejects a lower bound above the upper bound.
        Range newRange = new Range(newLower, newUpper);

        newLower = newRange.getLowerBound();
        newUpper = newRange.getUpperBound();

        lowerCache.put(chart, new Double(newLower));
        upperCache.put(chart, new Double(newUpper));

      }

      // A zoom of 1..1, which is also the initial value, clears the caches for every key, so the
      // unzoomed range is used again.
      if (zoomStart == 1 && zoomEnd == 1) {
        lowerCache.clear();
        upperCache.clear();
      }

      Double minZoom = (Double) lowerCache.get(chart);
      Double maxZoom = (Double) upperCache.get(chart);

      // A cached bound takes precedence over the freshly calculated range.
      double newLower = (minZoom == null ? range.getLowerBound()
          : minZoom.doubleValue());
      double newUpper = (minZoom == null ? range.getUpperBound()
          : maxZoom.doubleValue());

      // A pending zoom recomputes the slice from the fresh range using the stored fractions, which
      // setZoom may have set, and overrides the cache.
      if (this.zoomPending && newZoomStart != 0 && newZoomEnd != 0) {

        double length = range.getLength();
        double lower = range.getLowerBound();

        newLower = lower + (length * zoomStart);
        newUpper = lower + (length * zoomEnd);

        Range newRange = new Range(newLower, newUpper);
        newLower = newRange.getLowerBound();
        newUpper = newRange.getUpperBound();

        zoomPending = false;
      }

      this.range = new Range(newLower, newUpper);
      lowerCache.put(chart, new Double(newLower));
      upperCache.put(chart, new Double(newUpper));
    } else {
      // Non-stacked charts use the curve's own range, or the whole chart's for the traces type,
      // and cache it under the curve.
      range = ChartUtilities.calculateCurveRange(curve);

      // traces charts use the range of the whole chart
      if ("mcTracesChartType".equals(chart.getType())) {
        range = ChartUtilities.calculateChartRange(chart);
      }

      double newZoomStart = chart.getZoomY0();
      double newZoomEnd = chart.getZoomY1();

      if (newZoomStart != 0 || newZoomEnd != 0) {

        this.zoomEnd = newZoomEnd;
        this.zoomStart = newZoomStart;

        // intern 1 % - 100 % zoomStart is 0 - 1
        double length = range.getLength();
        double lower = range.getLowerBound();

        double newLower = lower + (length * zoomStart);
        double newUpper = lower + (length * zoomEnd);

        Range newRange = new Range(newLower, newUpper);

        newLower = newRange.getLowerBound();
        newUpper = newRange.getUpperBound();

        lowerCache.put(curve, new Double(newLower));
        upperCache.put(curve, new Double(newUpper));

      }

      if (zoomStart == 1 && zoomEnd == 1) {
        lowerCache.clear();
        upperCache.clear();
      }

      Double minZoom = (Double) lowerCache.get(curve);
      Double maxZoom = (Double) upperCache.get(curve);

      double newLower = (minZoom == null ? range.getLowerBound()
          : minZoom.doubleValue());
      double newUpper = (minZoom == null ? range.getUpperBound()
          : maxZoom.doubleValue());

      // Unlike the stacked branch, the pending flag is not reset here.
      if (this.zoomPending && newZoomStart != 0 && newZoomEnd != 0) {

        double length = range.getLength();
        double lower = range.getLowerBound();

        newLower = lower + (length * zoomStart);
        newUpper = lower + (length * zoomEnd);

        Range newRange = new Range(newLower, newUpper);
        newLower = newRange.getLowerBound();
        newUpper = newRange.getUpperBound();

      }
      this.range = new Range(newLower, newUpper);
      lowerCache.put(curve, new Double(newLower));
      upperCache.put(curve, new Double(newUpper));
    }

    if (this.range == null) {
      this.curveGroup.removeRefs(curve);
    }

    List result = new ArrayList();
    double lower = range.getLowerBound();
    // Produces evenly spaced values from bottom to top. For example, 50..150 with 3 labels gives
    // an increment of 50 and the values 50, 100, 150. The last value is forced to the upper bound
    // if rounding leaves it short.
    double incr = (range.getUpperBound() - range.getLowerBound())
        / (AxisTickPanel.secondaryTicks - 1);
    for (int i = 0; i <= AxisTickPanel.secondaryTicks - 1; i++) {
      if (i == AxisTickPanel.secondaryTicks - 1
          && (lower + (i * incr)) < range.getUpperBound()) {
        result.add(new Double(range.getUpperBound()));
      } else {
        result.add(new Double(lower + (i * incr)));
      }
    }
    // The axis width is recomputed on every call, once per curve drawn.
    updateAxisSpace(curveGroup);
    return result;
  }

  /**
   * @param space space
   * @param numTicks number of ticks
   * @return list of integers
   */
  private List computeTickPositions(Rectangle2D space, int numTicks) {
    List result = new ArrayList();

    // The spacing is truncated to an int. For a height of 203 and 5 ticks, sep is 50 and the
    // offsets from the top are 201, 150, 100, 50 and 0. The bottom tick gets an extra 1 px.
    int sep = (int) (space.getHeight() / (numTicks - 1));
    int topY = (int) space.getY();

    for (int i = numTicks - 1; i >= 0; i--) {
      if (i == numTicks - 1) {
        result.add(new Integer(topY + i * sep + 1));
      } else {
        result.add(new Integer(topY + i * sep));
      }
    }

    return result;
  }

  /**
   * Adjust the y-axis width so the y-labels have enough room.
   * 
   * @param curveGroup curveGroup
   */
  private void updateAxisSpace(CurveGroup curveGroup) {
    // The width is 45 plus 6 px for each digit beyond 4 in the largest upper bound of at least
    // 1,000,000. For example, 2,500,000 has 7 digits, giving 45 + 3 × 6 = 63. Smaller bounds give
    // 45.
    int maxUpper = 0;
    int newWidth = 45;
    int arg = 0;
    int step = 6;
    Chart chart = (Chart) curveGroup.getParentElement();

    boolean allSelectedRange = ChartUtilities.isStackedAreaRenderer(chart
        .getRendererType());

    for (Iterator iterCurves = curveGroup.getRefs().iterator(); iterCurves
        .hasNext();) {
      Curve curve = (Curve) iterCurves.next();
      Range curveRange = null;
      // traces charts use the range of the whole chart
      if ("mcTracesChartType".equals(chart.getType())) {
        curveRange = ChartUtilities.calculateChartRange(chart);
      } else {
        curveRange = (allSelectedRange ? ChartUtilities
            .calculateYAxisRange(chart) : ChartUtilities
            .calculateCurveRange(curve));
      }
      Double maxDouble = new Double(curveRange.getUpperBound());
      int max = maxDouble.intValue();
      if (max >= 1000000) {
        if (max > maxUpper) {
          maxUpper = max;
          Integer maxInteger = new Integer(max);
          String maxString = maxInteger.toString();
          int currWidth = maxString.length();
          arg = currWidth - 4;
        }
      }
    }
    int old = axisWidth;
    newWidth = newWidth + arg * step;
    axisWidth = newWidth;
    // The view is updated only when the width changes, by setting a fixed range-axis space of that
    // width on both sides plus a fixed axis offset.
    if (old != axisWidth) {
      AxisSpace xAxis = new AxisSpace();
      xAxis.setLeft(axisWidth);
      xAxis.setRight(axisWidth);
      view.setFixedRangeAxisSpace(xAxis);
      Spacer spacer = new Spacer(Spacer.ABSOLUTE, 0.00, 0.00, 0.00, 4.00);
      view.setAxisOffset(spacer);
    }
  }

  /**
   * @return visible
   */
  public boolean isAxisVisible() {
    return visible;
  }

  /**
   * @return curveGroup
   */
  public CurveGroup getCurveGroup() {
    return curveGroup;
  }

  /**
   * @return the number of labelled ticks.
   */
  public static int getTickCount() {
    // Returns the number of labelled ticks, which is also the number of values computeTicks
    // returns.
    return secondaryTicks;
  }
  
  /**
   * @return the current axis width.
   */
  public int getAxisWidth() {
    return axisWidth;
  }

  /**
   * Method setZoom.
   * 
   * @param zoomStart zoomStart
   * @param zoomEnd zoomEnd
   */
  public void setZoom(double zoomStart, double zoomEnd) {
    // Stored zoom fractions are used by computeTicks when a zoom is pending. computeTicks
    // overwrites them whenever the chart reports a nonzero y-zoom.
    this.zoomStart = zoomStart;
    this.zoomEnd = zoomEnd;
  }

  /**
   * @param zoomPending zoomPending
   */
  public void setZoomPending(boolean zoomPending) {
    // When set, the next computeTicks recomputes the zoomed range from the stored fractions
    // instead of the cache.
    this.zoomPending = zoomPending;

  }

}
