package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.tools.chart.axis.ChartOverlay;
import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.gui.util.MouseUtil;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.TimeUtil;
import de.fenmedor.undo.UndoSession;
import de.fenmedor.util.math.GeometryUtil;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.plot.XYPlot;

/**
 * Feature: Render and manipulate curves based on the model element.
 *
 * Input manipulation for a time series is triggered with mouse click or drag.
 */
public class EditableChartPanel extends ChartPanel {

    private Logger logger = Logger.getLogger(
	    this.getClass().getPackage().getName());

    private XYPlot plot = null;
    /** Current data series to edit */
    private DataSeries series = null;

    /** Overlay drawn over the chart; while it is shown, dragging does not
     * edit values. */
    private ChartOverlay overlay;

    private GuiContext guiContext;

    /** X point of previous press action */
    private double pressValue = Double.NaN;
    /** Y value at last mouse press in dragging */
    private double pressRangeValue = Double.NaN;
    private boolean dragging = false;
    /** Whether the last release already recorded its point */
    private boolean pointRecorded = false;
    /** Start undoable action while dragging over chart to edit values */
    private UndoSession undoEdit;

    private boolean readOnly;
    /**
     * Constructor
     */
    public EditableChartPanel(final JFreeChart chart,
	final ChartOverlay overlay,
	final GuiContext guiContext,
	final boolean readOnly) {
	super(chart);
	this.overlay = overlay;
	this.guiContext = guiContext;

	// This raises the draw-size limits so larger panels are rendered directly instead of scaling a
	// smaller image.
	setMaximumDrawHeight(1200);
	setMaximumDrawWidth(1920);

	plot = chart.getXYPlot();
	this.readOnly = readOnly;
    }

    @Override
    public void mouseClicked(final MouseEvent event) {
	dragging = false;
	final XYPlot p = getChart().getXYPlot();
	final Rectangle2D dataArea = getScaledDataArea();

	//only handle single left clicks
	if ((event.getClickCount() == 1) && !pointRecorded
	    && SwingUtilities.isLeftMouseButton(event)) {
	    recordPoint(event, p, dataArea);
	}
    }

    /**
     * Record mouse press event.
     */
    @Override
    public void mousePressed(final MouseEvent event) {
	dragging = true;
	pointRecorded = false;

	final XYPlot p = getChart().getXYPlot();
	if ((p == null) || (p.getDataset() == null)) {
	    return;
	}

	final Rectangle2D dataArea = getScaledDataArea();
	if (dataArea.contains(event.getX(), event.getY())) {
	    final double xx = p.getDomainAxis().java2DToValue(
		    event.getX(), dataArea, p.getDomainAxisEdge());

	    final String timeUnit = guiContext.getContext().getScenario().
		getModel().getTimeUnit();

	    // Unitless or dependent axes round x to 3 decimals; time axes snap x to the time unit.
	    if ("nounit".equals(timeUnit) || (series != null) &&
		    "dependent".equals(series.getType())) {
		pressValue = GeometryUtil.round(xx, 3);
	    }
	    else {
		pressValue = TimeUtil.roundTime((long) xx, timeUnit);
	    }
	}

	//decide which action shall be invoked
	if (MouseUtil.isPopupTrigger(event)) {
	    // A popup press must not start a drag edit or undo session.
	    dragging = false;       //no dragging for popups
	} else {
	    super.mousePressed(event);
	}

	if (!MouseUtil.isPopupTrigger(event) && dragging && (series != null)) {
	    // One undo session covers the whole press-drag-release gesture, and mouseReleased closes
	    // it.
	    undoEdit = ((XYSeries) series).getStorage().beginEdit(
		I18N.get("Undo").
		    getString("UndoableEdit.change_properties_{0}",
		    p.getDataset().getSeriesName(0)), false);
	}
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
	// Without an open session, the release is not passed to the superclass either.
	if (this.undoEdit == null) {
	    return;
	}
	if (!MouseUtil.isPopupTrigger(event) && dragging && (series != null)) {
	    try {
		    //register final mouse position
		recordPoint(event, getChart().getXYPlot(), getScaledDataArea());
		pointRecorded = true;
	    } catch (final Throwable ex) {
		undoEdit.reportError(ex, "InputManipGraphControl.change_properties");
	    } finally {
		// The session is disposed even if recording fails, so no edit stays open.
		undoEdit.dispose();
	    }
	    undoEdit = null;
	} else {
	    undoEdit.dispose();
	    undoEdit = null;
	}
	super.mouseReleased(event);
	dragging = false;
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
	if ((overlay != null) && overlay.isShown()) {
	    return;     //no editing while the overlay is shown
	}
	dragging = true;

	final XYPlot p = getChart().getXYPlot();
	final ValueAxis ra = p.getRangeAxis();
	if (ra == null) {
	    return;
	}

	final Rectangle2D dataArea = getScaledDataArea();
	if (MouseUtil.isPopupTrigger(event)) {
	    dragging = false;
	} else {
	    // Zooming is turned off so the drag edits values instead of drawing a zoom rectangle.
	    super.setMouseZoomable(false);
	    super.mouseDragged(event);
	    recordPoint(event, p, dataArea);
	}
    }

    /**
     * Save the mouse pointer as series data value
     */
    private void recordPoint(
	final MouseEvent event,
	final XYPlot p,
	final  Rectangle2D dataArea
    ) {
	if (series == null) {
	    return;
	}
	if (!dataArea.contains(event.getX(), event.getY())) {
	    return;
	}

	    //the tolerant interpretation: get the x value at the mouse position
	double xx = p.getDomainAxis().java2DToValue(
	    event.getX(), dataArea, p.getDomainAxisEdge());

	double a = p.getRangeAxis().java2DToValue(event.getY(),
	    dataArea, p.getRangeAxisEdge());

	if (Double.isNaN(xx) || Double.isNaN(a)) {
	    logger.fine("No value found, setting pair (min,0)");
	    // An unmappable position still records a point at the domain minimum with value 0.
	    series.addValue(p.getDomainAxis().getLowerBound(), 0.0);
	    return;
	}

	final String timeUnit = guiContext.getContext().getScenario().
		getModel().getTimeUnit();

	double xFull = xx;
	double aFull = a;
	if ("nounit".equals(timeUnit) || (series != null) &&
		"dependent".equals(series.getType())) {
	    //round values when no time unit is used
	    int xDigits = 3;
	    if (xx > 10) {
		// This keeps roughly three significant decimals above 10, e.g. x=250 gives floor(log10
		// 250)=2 plus 3, so 5 digits.
		xDigits = (int) ((Math.log(xx)) / (Math.log(10)));
		xDigits += 3;
	    }
	    xx = GeometryUtil.round(xx, xDigits);
	    a = GeometryUtil.round(a, 3);
	    // If rounding maps onto the previous press value, the unrounded value is refined instead,
	    // so the point is not a duplicate.
	    if (pressValue == xx) {
		xx = GeometryUtil.refine(xFull);
	    }
	    if (pressRangeValue == a) {
		a = GeometryUtil.refine(aFull);
	    }
	}
	else {
	    xx = TimeUtil.alignTime((long) xx, timeUnit);
	}

	final double lastX = series.getMaxX();
	final double cacheMinX = series.getMinX();
	final double lastZ = series.getMaxY();
	final double cacheMinY = series.getMinY();
	final double nt = 0.010;
	final double eps = lastX * 0.001;
	final double zeps = lastZ * 0.001;
	final boolean seriesPositivX =
	    ((lastX > 0) && (cacheMinX >= 0))
	    || ((lastX <= 0) && (cacheMinX < 0));
	final boolean seriesPositivY =
	    ((lastZ > 0) && (cacheMinY >= 0))
	    || ((lastZ <= 0) && (cacheMinY < 0));
	// Near zero, relative to the series' extent, a nonzero x has its sign flipped.
	if ((seriesPositivX && ((Math.abs(xx) < nt * lastX)
	    && (Math.abs(this.pressValue) < nt * lastX))
	    || (Math.abs(xx) < eps)) && (xx != 0)) {
		//invert value sign near zero
	    xx = -xx;
	}
	if ((seriesPositivY && ((Math.abs(a) < nt * lastZ)
	    && Math.abs(this.pressRangeValue) < nt * lastZ)
	    || (Math.abs(a) < zeps))) {
	    // Unlike x, y is flipped even when it is zero; -0.0 still equals 0.
	    a = -a;
	}


	if (dragging) {
		//remove any value between cache min and click
	    series.removeValuesBetween(pressValue, xx);
	    series.addValue(xx, a);
	} else {
		//only add points within the series' x range
	    if (xx > series.getMinX() && xx < series.getMaxX()) {
		series.addValue(xx, a);
	    }
	}
	// The current point becomes the reference for the next drag segment.
	this.pressValue = xx;
	this.pressRangeValue = a;
    }


    /**
     * Change the cursor depending on position. If the cursor is below the
     * lower bound of the range axis, a resize cursor is shown.
     */
    @Override
    public void mouseMoved(final MouseEvent event) {
	super.mouseMoved(event);

	final XYPlot p = getChart().getXYPlot();
	if ((p == null) || (p.getRangeAxis() == null)) {
	    return;
	}
	final Rectangle2D dataArea = getScaledDataArea();
	final double a = p.getRangeAxis().java2DToValue(
	    event.getY(), dataArea, p.getRangeAxisEdge());

	// Below the range axis minimum, i.e. over the axis area, the cursor indicates resizing.
	if (a < p.getRangeAxis().getLowerBound()) {
	    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
	} else {
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    }

	Line2D horizontalLine = null;
	Line2D verticalLine = null;


    @Override
    public String getToolTipText(final MouseEvent event) {
	// Hit testing of curves uses unscaled image coordinates, but the axis conversion below uses
	// the raw event coordinates.
	final int iX = toUnscaledX(event.getX());
	final int iY = toUnscaledY(event.getY());

	final XYPlot plot = getChart().getXYPlot();
	if (plot == null) {
		return null;
	}
	final Rectangle2D dataArea = this.getScaledDataArea();
	Curve curve = curveAt(iX, iY);

	if (curve != null) {
	    double xx = plot.getDomainAxis().java2DToValue(
		event.getX(), dataArea, plot.getDomainAxisEdge());
	    double yy;

	    final StringBuffer sb = new StringBuffer();
	    sb.append("x:");

	    final DataSeries ds = curve.getRefAsIXYSeries();
	    final Model model = guiContext.getContext().getScenario().getModel();

	    if ("nounit".equals(model.getTimeUnit())
		|| ("dependent".equals(ds.getType()))) {
		yy = ds.getValue(xx);
		sb.append(GeometryUtil.round(xx, 5));
	    }
	    else {
		final Date date = new Date();
		date.setTime((long) xx);
		final DateFormat df = (DateFormat)
		    TimeUtil.dateFormats.get(model.getTimeUnit());
		yy = ds.getValue(xx);
		sb.append(df.format(date));
	    }

	    sb.append(", y:");
	    sb.append(GeometryUtil.round(yy, 5));
	    return sb.toString();
	} else {
	    // With no curve under the mouse, the chart description is shown as HTML with line breaks
	    // kept.
	    final CurveGroup g = ((ChartPlot) plot).getCurveGroup();
	    if (g.getParentElement() != null) {
		final String descrip = ((Chart) g.getParentElement()).getDescription();
		if ((descrip != null) && (descrip.length() != 0)) {
		    final StringBuffer sb = new StringBuffer("<html>");
		    sb.append(descrip.replace("\n", "<br>"));
		    sb.append("</html>");
		    return sb.toString();
		}
	    }
	}
	return null;
    }


    /**
     * Set the current plot and chart to draw in
     */
    public void setPlot(final XYPlot p) {
	this.plot = p;
	if (p != null) {
	    // The dataset is assumed to be a Curve; the editable series becomes its referenced series.
	    final Curve c = (Curve) p.getDataset();
	    if (c != null) {
		series = c.getRefAsIXYSeries();
	    } else {
		series = null;
	    }
	} else {
	    series = null;
	}
    }


    /**
     * @return
     */
    public ChartPlot getEditablePlot() {
	return (ChartPlot) getChart().getXYPlot();
    }


    /**
     * Get the curve near the given position.
     */
    public Curve curveAt(final int x, final int y) {
	final ChartPlot plot = this.getEditablePlot();
	if (plot != null) {
	    return plot.curveAt(x, y);
	} else {
	    return null;
	}
    }

    /**
     * Convert a x coordinate on the drawing panel to a x coordinate on the
     * original image that is used to render the chart.
     *
     * @param x the x-coordinate on the chart panel's surface.
     * @return The corresponding x-coordinate on the original image.
     */
    public int toUnscaledX(final int x) {
	return (int) (x / this.getScaleX());
    }

    /**
     * Convert a y coordinate on the drawing panel to a y coordinate on the
     * original image that is used to render the chart.
     *
     * @param y the y-coordinate on the chart panel's surface.
     * @return The corresponding y-coordinate on the original image.
     */
    public int toUnscaledY(final int y) {
	return (int) (y / this.getScaleY());
    }



    /**
     * Paint the chart and, if there is room, the overlay.
     */
    @Override
    public void paintComponent(final Graphics g) {
	try {
	    super.paintComponent(g);
	} catch (Exception e) {
	    logger.log(Level.INFO,
		I18N.get("Errors")
		    .getString("EditableChartPanel.paintException{0}"),
		this.getClass());
	    // A failed paint is logged and the overlay is skipped, so one bad frame does not
	    // propagate.
	    return;
	}

	if (overlay != null) {
	    // The overlay is drawn only at widths of 296 pixels or more and when the legend fits.
	    if (overlay.isShown() &&
		this.getWidth() >= 296) {
		if (hasRoomForLegend()) {
		    overlay.paint(g);
		}
	    }
	}
    }

    @Override
    public void chartChanged(ChartChangeEvent cce) {
        // A read-only panel ignores chart change events, so it is not redrawn on model updates.
        if (!readOnly) {
            super.chartChanged(cce);
        }
    }

    private boolean hasRoomForLegend()
    {
	// About 22 pixels per legend line, e.g. 3 curves at 2 lines each need 132 pixels.
	final int i = overlay.getCurveGroup().getRefs().size() *
	    ChartOverlay.getLinesPerCurve() * 22;

	final boolean bDisplayEnoughSpace =
	    (getHeight() > 200)
	    && (i <= getHeight());

	return bDisplayEnoughSpace;
    }

    @Override
    public void autoRangeHorizontal()
    {
	super.autoRangeHorizontal();
    }


}
