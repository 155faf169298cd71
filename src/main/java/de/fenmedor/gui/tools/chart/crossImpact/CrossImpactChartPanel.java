/*
 * Displays the cross-impact JFreeChart and changes three ChartPanel behaviours: tooltips,
 * right-button handling and auto-ranging. A tooltip appears only when the plot's primary renderer
 * hits something at the unscaled cursor position. It then lists the cursor's data coordinates and
 * the sorted, de-duplicated times of the curve points whose rectangles contain the cursor.
 * Right-button and popup presses, drags and releases are kept away from ChartPanel. Auto-range
 * runs only when the Chart element holds a stored zoom for that axis.
 */
package de.fenmedor.gui.tools.chart.crossImpact;

import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.tools.chart.renderer.CurveGroupRenderer;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.math.ArrowMath;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.ui.RectangleEdge;

/**
 * Chart panel for a cross-impact chart.
 */
public class CrossImpactChartPanel extends ChartPanel {

    /**
     * Used to read the project's model time unit when tooltip times are formatted.
     */
    private EditorFrame app;
    /**
     * The model Chart, read only for its stored zoom upper bounds.
     */
    private Chart chart;

    public CrossImpactChartPanel(JFreeChart chart, Chart clickedChart, EditorFrame editorFrame) {
        super(chart);
        app = editorFrame;
        this.chart = clickedChart;
    }

    /**
     * Converts a panel x-coordinate into an unscaled one.
     */
    public int toUnscaledX(int x) {
        // Divides by the panel's draw scale, and the cast truncates toward zero. At scale 0.5, x
        // 100 gives 200; at scale 2, x 101 gives 50.
        return ((int) (x / getScaleX()));
    }

    public int toUnscaledY(int y) {
        return ((int) (y / getScaleY()));
    }

    /**
     * Returns the string that is used as "ToolTipText" for a certain point.
     */
    @Override
    public String getToolTipText(MouseEvent mouseEvent) {

        // The hit test uses unscaled coordinates. The data values below use the raw mouse position
        // against the scaled data area.
        int invX = toUnscaledX(mouseEvent.getX());
        int invY = toUnscaledY(mouseEvent.getY());

        CrossImpactXYPlot plot = (CrossImpactXYPlot) getChart().getXYPlot();
        CurveGroup curveGroup = plot.findCurveGroupAt(invX, invY);
        // With no hit, the method returns null and no tooltip is shown.
        if (curveGroup != null) {
        	Rectangle2D dataArea = getScaledDataArea();
            ValueAxis domainAxis = plot.getDomainAxis();
            RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
            // java2DToValue turns the pixel position into a value on the domain axis, using the
            // axis edge to know its direction.
            double x = domainAxis.java2DToValue(mouseEvent.getX(), dataArea, domainAxisEdge);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("x:");
            stringBuffer.append(ArrowMath.round(x, 5));
            ValueAxis yAxis = plot.getRangeAxis();
            RectangleEdge yAxisEdge = plot.getRangeAxisEdge();
            double y = yAxis.java2DToValue(mouseEvent.getY(), dataArea, yAxisEdge);
            stringBuffer.append(", y:");
            stringBuffer.append(ArrowMath.round(y, 5));

            // collect the times of all curve points whose rectangle contains the mouse position
            CurveGroupRenderer curveGroupRenderer = (CurveGroupRenderer) plot.getRenderer();
            // The keys are Rectangle2D areas around drawn points. Each key maps to a List of
            // Double times.
            Map pointTimes = curveGroupRenderer.getPointTimes();
            Iterator keyset = pointTimes.keySet().iterator();
            List displayArray = new ArrayList();
            while (keyset.hasNext()) {
                Rectangle2D rect = (Rectangle2D) keyset.next();
                if (rect.contains(mouseEvent.getX(), mouseEvent.getY())) {
                    List tList = (List) pointTimes.get(rect);
                    for (int i = 0;
                         i < tList.size(); i++) {
                        Double time = (Double) tList.get(i);
                        Model model = app.getModel().getProject().getModel();
                        // Without "nounit", a time is read as milliseconds since the epoch and
                        // formatted by the DateFormat stored under the unit's name. Otherwise the
                        // number is rounded with ArrowMath.round.
                        if (!"nounit".equals(model.getTimeUnit())) {
							Date d = new Date();
							d.setTime((long) time.doubleValue());
							String suggestion = ((DateFormat) DateUtilities.formatsByName.get(model.getTimeUnit())).format(d);
							// Duplicates are dropped, so two rectangles at the same time add one
							// entry.
							if (!displayArray.contains(suggestion)) {
								displayArray.add(suggestion);
							}
						} else {
                            time = ArrowMath.round(time.doubleValue(), 5);
                            if (!displayArray.contains(time)) {
                                displayArray.add(time);
                            }
                        }
                    }
                }
            }
            Object[] timeString = displayArray.toArray();
            // The times are sorted so they appear in ascending order whatever the map's iteration
            // order.
            Arrays.sort(timeString);
            // For example, this gives "x:1.5, y:2.0, t:3.0, 4.0". When no rectangle contains the
            // cursor, the " t:" part is left out entirely.
            for (int i = 0; i < timeString.length; i++) {
           		if (i == 0) {
					stringBuffer.append(", t:");
                }
                stringBuffer.append(timeString[i]);
				if (i < displayArray.size() - 1) {
					stringBuffer.append(", ");
                }
            }
            return stringBuffer.toString();
        }
        return null;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        // Right-button and popup presses never reach ChartPanel, so they cannot start its zoom
        // rectangle; the control's popup listener handles them instead.
        if (!MouseUtilities.isPopupOrRightClick(mouseEvent)) {
            super.mousePressed(mouseEvent);
        }
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
        if (MouseUtilities.isPopupOrRightClick(mouseEvent)) return;
        super.mouseDragged(mouseEvent);
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        if (MouseUtilities.isPopupOrRightClick(mouseEvent)) return;
        super.mouseReleased(mouseEvent);
    }

    @Override
    public void autoRangeHorizontal() {
        // A stored ZoomX1 of 0 means no stored horizontal zoom, and the auto-range request is then
        // ignored.
        if (chart.getZoomX1() != 0.0) {
            super.autoRangeHorizontal();
        }
    }

    @Override
    public void autoRangeVertical() {
        // The same rule applies to the vertical axis, using the stored ZoomY1.
        if (chart.getZoomY1() != 0.0) {
            super.autoRangeVertical();
        }
    }
}
