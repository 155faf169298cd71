/*
 * A JFreeChart panel that lets the user draw values into the chart's editable series with the
 * mouse, and shows tooltips and an axis tick legend over the chart. A press records the starting x
 * and opens an undo edit. Drags and single clicks pass the pointer through updateSeries, which
 * turns pixels into data values, rounds them and replaces points. The release writes the last
 * point and closes the edit. The handlers share lastX/lastY, dragging and pointRecorded. The
 * series is only assigned by setPlot, so until it is called with a dataset no edits happen.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.chart.axis.AxisTickPanel;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.math.MathUtil;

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
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

public class EditableChartPanel extends ChartPanel implements PlotChangeListener {

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	private XYPlot plot=null;
	/**
	 * The edited data, taken from the plot's Curve in setPlot; while null, clicks and drags change
	 * nothing and no undo edit is opened.
	 */
	private ChartData series=null;

	private AxisTickPanel legend;

	private ScreenState2 appContext;
	/**
	 * Previous point in data units, NaN until the first press or edit; a drag clears points from
	 * here to the new x.
	 */
	private double lastX=Double.NaN;
	private double lastY=Double.NaN;
	private boolean dragging = false;
	/**
	 * Set when mouseReleased wrote a point, so the click event that follows the same press adds
	 * nothing again.
	 */
	private boolean pointRecorded = false;

	/**
	 * Open only between a left press with a series and the release; null otherwise.
	 */
	private UndoTransaction undoEdit;
	private boolean panEnabled;

	/**
	 * Performs the same as original but also allows edit on {@link XYSeries}s which are {@link ChartData}.
	 * @param chart the chart.
	 * @param legend the legend painted over the chart.
	 * @param appContext the application context.
	 * @param enablePan whether panning is enabled.
	 */
	public EditableChartPanel(JFreeChart chart,AxisTickPanel legend, ScreenState2 appContext, boolean enablePan) {
		super(chart);
		this.legend=legend;
		this.appContext=appContext;
		// Larger panels draw the chart at this size and scale it, which is why unscaleX/unscaleY
		// divide by the scale factors.
		this.setMaximumDrawHeight(1200);
		this.setMaximumDrawWidth(1920);
		this.plot=chart.getXYPlot();
		// With panning, this panel listens to plot changes and repaints the parent itself, because
		// chartChanged then skips ChartPanel's own handling.
		if(enablePan && plot instanceof CurvePlot) {
			((CurvePlot)plot).setAxisPanel(this.legend);
			plot.addChangeListener(this);
		}
		this.panEnabled=enablePan;
	}

	@Override
	public void mouseClicked(MouseEvent mouseEvent) {
		dragging=false;
		XYPlot localPlot = getChart().getXYPlot(); // get a fresh copy

		Rectangle2D plotarea = getScaledDataArea();
		// Only single clicks, and not when the release of the same press already recorded the
		// point.
		if (mouseEvent.getClickCount() == 1 && !pointRecorded) {

			if (SwingUtilities.isLeftMouseButton(mouseEvent)) {

				updateSeries(mouseEvent, localPlot, plotarea);

		}

		}
	}

	@Override
	public void mousePressed(MouseEvent mouseEvent) {
		dragging=true;
		pointRecorded = false;
		XYPlot localPlot = getChart().getXYPlot(); // get a fresh copy
		if(localPlot==null || localPlot.getDataset()==null){
			return;
		}
		Rectangle2D plotarea = getScaledDataArea();
		if (plotarea.contains(mouseEvent.getX(), mouseEvent.getY())) {
			double xvalD = localPlot.getDomainAxis()
					.java2DToValue(mouseEvent.getX(), plotarea,
							localPlot.getDomainAxisEdge());

			String unit = appContext.getModel().getScenario()
					.getModel().getTimeUnit();
			// Plain numbers and time values are rounded the same way as in updateSeries, so lastX
			// compares with the values later set by updateSeries.
			if ("nounit".equals(unit)||(series != null && "dependent".equals(series.getType()))) {
				// no unit
				int n = 3;
				// Significant digits grow with magnitude: xvalD 250 gives log10 ≈ 2.39, cast to 2,
				// plus 3, so 5 digits; values up to 10 keep 3.
				if (xvalD > 10) {
					n = (int) (Math.log(xvalD) / Math.log(10));
					n = n + 3;
				}
				lastX=MathUtil.roundToSignificant(xvalD, n);
			} else {
				// With a time unit, the millisecond value is truncated by DateUtilities to that
				// unit.
				lastX =  DateUtilities.truncateTo((long) xvalD, unit);
			}
		}
		// Popup or right presses start no drag and no undo edit, and the base class does not see
		// them.
		if (MouseUtilities.isPopupOrRightClick(mouseEvent)) {

			dragging = false;
		} else {
			super.mousePressed(mouseEvent);
		}

		if (!MouseUtilities.isPopupOrRightClick(mouseEvent) && dragging) {
			if (series != null) {
				// make changes to the series undoable
				undoEdit = ((XYSeries) series).getStorage().createEdit(
						I18N.get("Undo").getString("UndoableEdit.change_properties_{0}",
								localPlot.getDataset().getSeriesName(0)), false);
			}
		}

	}

	@Override
	public void mouseReleased(MouseEvent mouseEvent) {
		// Without an open edit (no series, or a right press) only the base behaviour runs.
		if (undoEdit == null) {
			super.mouseReleased(mouseEvent);
			return;
		}
		if (!MouseUtilities.isPopupOrRightClick(mouseEvent) && dragging) {
			if (series != null) {

				try {
					// The final write runs inside the edit; on any failure the edit is rolled
					// back, end is still called, and the field is cleared so the next press opens
					// a new one.
					XYPlot plot = getChart().getXYPlot();
					Rectangle2D plotarea = getScaledDataArea();
					updateSeries(mouseEvent, plot, plotarea);
					pointRecorded = true;
				} catch (Throwable t) {
					undoEdit.rollback(t,
							"InputManipGraphControl.change_properties");
				} finally {

					undoEdit.end();
				}
				undoEdit=null;
			}
		}
		super.mouseReleased(mouseEvent);
		dragging = false;
	}

	@Override
	public void mouseDragged(MouseEvent mouseEvent) {
		if (MouseUtilities.isPopupOrRightClick(mouseEvent)) {
			return;
		}
		if (panEnabled) {
			super.mouseDragged(mouseEvent);
		}
		// Drag editing only runs when the tick legend is absent or hidden.
		if (legend == null || !legend.isVisible()) {
			dragging = true;
			XYPlot localPlot = getChart().getXYPlot(); // get a fresh copy

			if (localPlot.getRangeAxis() == null) {
				return;
			}

			Rectangle2D plotarea = getScaledDataArea();
			if (MouseUtilities.isPopupOrRightClick(mouseEvent)) {
				dragging=false;
				return;
			} else {
				// Zooming is switched off so the drag edits points instead of drawing a zoom
				// rectangle.
				super.setMouseZoomable(false);
				super.mouseDragged(mouseEvent);
				updateSeries(mouseEvent, localPlot, plotarea);
			}
		}

	}

	/**
	 * Converts the pointer to data values; points outside the data area are ignored, and a NaN
	 * conversion stores (domain lower bound, 0) instead.
	 */
	private void updateSeries(MouseEvent mouseEvent, XYPlot plot, Rectangle2D plotarea) {
		if (series != null && plotarea.contains(mouseEvent.getX(), mouseEvent.getY())) {
			double xvalD = plot.getDomainAxis().java2DToValue(mouseEvent.getX(), plotarea, plot.getDomainAxisEdge());

			double yvalD = plot.getRangeAxis().java2DToValue(mouseEvent.getY(), plotarea, plot.getRangeAxisEdge());
			if (Double.isNaN(xvalD) || Double.isNaN(yvalD)) {
				logger.fine("No value found, setting pair (min,0)");
				series.addValue(plot.getDomainAxis().getLowerBound(), 0d);
				return;
			}
			String unit = appContext.getModel().getScenario().getModel().getTimeUnit();
			double xval;
			double yval;

			if ("nounit".equals(unit)||"dependent".equals(series.getType())) {
				// no unit
				int n = 3;
				if (xvalD > 10) {
					n = (int) (Math.log(xvalD) / Math.log(10));
					n = n + 3;
				}
				double roundedX = MathUtil.roundToSignificant(xvalD, n);
				double roundedY = MathUtil.roundToSignificant(yvalD, 3);
				// If the rounded value equals the previous point's, MathUtil.roundDecimal of the
				// raw value is used instead of the significant-digit rounding.
				if (lastX == roundedX) {
					xval = MathUtil.roundDecimal(xvalD);
				} else {
					xval = roundedX;
				}
				if (lastY == roundedY) {
					yval = MathUtil.roundDecimal(yvalD);
				} else {
					yval = roundedY;
				}
			} else {
				// For time units only x is truncated; y stays unrounded.
				xval = DateUtilities.truncateTo((long) xvalD, unit);
				yval = yvalD;
			}

			double maxX = series.getMaxX();
			double minX = series.getMinX();
			double maxY = series.getMaxY();
			double minY = series.getMinY();
			double quote = 0.01;// 1percent
			double valueReduction = maxX * 0.001;
			double negValueQuoteXdrag = maxY * 0.001;
			// true when all values lie on one side of zero
			boolean fixeNegativeValues = (maxX>0&&minX>=0)||(maxX<=0&&minX<0) ;
			boolean fixeNegativeYValues = (maxY>0&&minY>=0)||(maxY<=0&&minY<0) ;
			if(fixeNegativeValues &&((Math.abs(xval) < quote * maxX)&&(Math.abs(lastX) < quote * maxX))
					|| ((Math.abs(xval) < valueReduction))) {
				if(xval!=0.0) {
					xval=-xval;
				}
			}
			// The same rule for y, with thresholds taken from maxY.
			if(fixeNegativeYValues&&((Math.abs(yval) < quote * maxY)&&(Math.abs(lastY) < quote * maxY))
					|| ((Math.abs(yval) < negValueQuoteXdrag))) {
				yval=-yval;
			}

			// While dragging, points between the previous and the new x are removed first, so a
			// fast stroke replaces the old curve there; a click only inserts strictly inside the
			// current x range.
			if (dragging) {
				series.removeValuesBetween(lastX, xval);
				series.addValue(xval, yval);
			} else {
				if (xval > series.getMinX() && xval < series.getMaxX()) {
					series.addValue(xval, yval);
				}
			}

			lastX = xval;
			lastY = yval;
		}
	}

	@Override
	public void mouseMoved(MouseEvent mouseEvent) {
		super.mouseMoved(mouseEvent);

		XYPlot localPlot = getChart().getXYPlot(); // get a fresh copy
		if (localPlot == null || localPlot.getRangeAxis() == null) {
			return;
		}
		Rectangle2D plotarea = getScaledDataArea();
		// A y value below the range axis lower bound means the pointer lies past the data area's
		// lower edge, where the resize cursor is shown.
		double yval = localPlot.getRangeAxis().java2DToValue(mouseEvent.getY(), plotarea, localPlot.getRangeAxisEdge());

		if (yval < localPlot.getRangeAxis().getLowerBound()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}

	Line2D pressLine = null;
	Line2D dragLine = null;

	@Override
	public String getToolTipText(MouseEvent ev) {

		// Hit testing uses unscaled pixels because the chart may be drawn at a scale.
		int xlo = unscaleX(ev.getX());
		int ylo = unscaleY(ev.getY());
		XYPlot localPlot = getChart().getXYPlot(); // get a fresh copy
		if (localPlot == null) {
			return null;
		}


		Rectangle2D plotarea = getScaledDataArea();

		// Element 0 is the curve under the pointer or null; element 1 is an index that is checked
		// against the Monte Carlo amount, and is -1 when there is no plot.
		Object[] isVal = hitTest(xlo,ylo);
		Curve ds_sel=(Curve)isVal[0];
		int mc=(int)isVal[1];

        ValueAxis xAxis = localPlot.getDomainAxis();
        RectangleEdge edge = localPlot.getDomainAxisEdge();
        double xVal=xAxis.java2DToValue(ev.getX(),
                plotarea, edge);
        logger.log(Level.FINE,"-------------- xVal before = "+new Date((long)xVal));

        Timeline tl=null;
        if (xAxis instanceof DateAxis) {
            if(((DateAxis)xAxis).getTimeline() instanceof Timeline) {
                tl=(Timeline)((DateAxis)xAxis).getTimeline();
            }
        }
        float minX=(float)plotarea.getMinX();
        float maxX=(float)plotarea.getMaxX();

        double minXVal=xAxis.java2DToValue( minX , plotarea,edge);
        double maxXVal=xAxis.java2DToValue( maxX , plotarea,edge);

        // value span of one pixel
        double width=1.0*(maxXVal-minXVal)/(maxX-minX);
        // On a Timeline the x one pixel ahead is checked, and if it falls outside the timeline,
        // xVal jumps to the next valid value.
        if(tl!=null && !tl.containsDomainValue((long)(xVal+width))) {
            xVal=tl.getNextValidValue((long)(xVal+width));
        }
        logger.log(Level.FINE,"xVal after = "+new Date((long)xVal));
            if (ds_sel != null) {
				StringBuffer sb = new StringBuffer();
				sb.append("x:");
				ChartData data = ds_sel.getRefAsIXYSeries();
				Model model = appContext.getModel().getScenario().getModel();
				// An index not below the Monte Carlo amount falls back to run 0.
				mc = mc < model.getSimulation().getMonteCarloAmount() ? mc : 0;
				double yVal;
				if ("nounit".equals(model.getTimeUnit())||"dependent".equals(data.getType())) {
					yVal = data.getValue(xVal, mc);
					sb.append(MathUtil.roundToSignificant(xVal, 5));
				} else {

					Date date = new Date();
					date.setTime((long) xVal);
					// The date format is looked up by the model's time unit name.
					DateFormat df = (DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit());
					yVal = data.getValue(xVal, mc);
					sb.append(df.format(date));
				}
				sb.append(", y:");
				sb.append(MathUtil.roundToSignificant(yVal,
				        5));
				return sb.toString();
			}
			else {
				// With no curve under the pointer, the tooltip is the chart description, with
				// newlines turned into HTML line breaks; it is null if the description is empty or
				// there is no parent element.
				CurveGroup grp=((CurvePlot)localPlot).getCurveGroup();
				if(grp.getParentElement()!=null) {
					String descr = ((Chart)grp.getParentElement()).getDescription();
					if(descr==null|| descr.length()==0) {
						return null;
					}
					StringBuffer sb=new StringBuffer("<html>");
					sb.append(descr.replace("\n", "<br>"));
					sb.append("</html>");
					return sb.toString();
				}
				return null;
			}

	}


	/**
	 * The only place series is assigned; the plot's dataset must be a Curve.
	 */
	public void setPlot(XYPlot plot) {
		this.plot = plot;
		if (this.plot != null) {
			Curve dataset = ((Curve) this.plot.getDataset());
			if (dataset != null)
				this.series = dataset.getRefAsIXYSeries();
			else
				this.series = null;
		} else
			this.series = null;
	}

	public CurvePlot getCurvePlot(){
		return (CurvePlot)getChart().getXYPlot();

	}


	public Object[] hitTest(int pixX,int pixY) {
		CurvePlot pl = getCurvePlot(); // get a fresh copy
		if(pl!=null) {
			return pl.findCurveAt(pixX, pixY);
		}
		return new Object[]{null,-1};
	}

	/**
	 * Converts panel pixels into the chart's own drawing coordinates.
	 */
	public int unscaleX(int x) {
		return (int) (x / this.getScaleX());
	}

	public int unscaleY(int y) {
		return (int) (y / this.getScaleY());
	}

	@Override
	public void paintComponent(Graphics g) {
		// A painting exception is logged, and the legend is skipped for that frame.
		try {

			super.paintComponent(g);
		}catch(Exception e) {
			logger.log(Level.INFO,I18N.get("Errors").getString("EditableChartPanel.paintException{0}"), this.getClass());
			return;
		}
		// The legend needs at least 296 pixels of width plus the height test in legendFits.
		if(legend!=null && legend.isVisible()
				// check if there is atleast space for a legend field
				&& getWidth()>=296 && legendFits()
				) {
			legend.paint(g);

		}
	}

	@Override
	public void chartChanged(ChartChangeEvent event) {
		// With panning, chart change events skip ChartPanel's refresh; plotChanged repaints
		// instead.
		if(!panEnabled) {
			super.chartChanged(event);
		}
	}

	// checks whether the panel is high enough to show the legend
	private boolean legendFits() {
		// Example: 3 refs with a tick count of 5 need 3*5*22 = 330 pixels; panels of 200 pixels or
		// less never show the legend.
		int minHeight = 0;
		int numFlds = legend.getCurveGroup().getRefs().size();
			minHeight = numFlds * AxisTickPanel.getTickCount() * 22;
		if(this.getHeight()<=200){
			return false;
		}
		return minHeight<=this.getHeight();
	}

	@Override
	public void autoRangeHorizontal() {
	    super.autoRangeHorizontal();
	}
	@Override
	public void plotChanged(PlotChangeEvent event) {
		// The parent is repainted rather than only this panel, so anything drawn over the chart
		// refreshes as well.
		if(this.getParent()!=null) {
			this.getParent().repaint();
		}
	}




}
