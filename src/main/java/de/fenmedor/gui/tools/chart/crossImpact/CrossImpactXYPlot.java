/*
 * Keeps the plot's zoom in step with the zoom fractions stored on the Chart element that owns the
 * curve group. A two-fraction zoom on an axis is mapped from the current view to fractions of the
 * unzoomed axis. The result is written to the chart inside an undo transaction, and the primary
 * renderer is then notified. applyZoom replays the stored fractions onto new axes without mapping
 * them a second time. A failed zoom is logged and clears the stored zoom of both axes.
 * Single-argument zooms store the centre in the lower field and zero in the upper field.
 */
package de.fenmedor.gui.tools.chart.crossImpact;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.gui.tools.chart.renderer.CurveGroupRenderer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.plot.XYPlot;

public class CrossImpactXYPlot extends XYPlot {
    private Chart chart;
    private CrossImpactChartControl control;
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    /** True while applyZoom re-applies the stored zoom, which is then stored as it is, not mapped again. */
    private boolean applyingZoom;

    /**
     * Creates a new instance of CrossImpactXYPlot.
     *
     * @param curveGroup the Curvegroup which is displayed in the plot
     * @param control    the ChartControl which controls the presentation of the plot
     */
    public CrossImpactXYPlot(CurveGroup curveGroup, CrossImpactChartControl control) {
        // The plot's chart is the curve group's parent element, cast to Chart.
        this.chart = (Chart) curveGroup.getParentElement();
        this.control = control;
    }

    /**
     * Finds a CurveGroup in the plot that contains the coordinates (x,y)
     *
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @return the CurveGroup if any is found at the coordinates; otherwise
     *         <code>null</code>
     */
    public CurveGroup findCurveGroupAt(int x, int y) {
        // Only the renderer at index 0 is tested, and a hit count above 0 counts as a hit.
        CurveGroupRenderer renderer = (CurveGroupRenderer) getRenderer();
        if (renderer.hitTest(x, y) > 0) {
            return renderer.getCurveGroup();
        }
        return null;
    }

    protected void applyZoom() {
        applyingZoom = true;
        try {
        // An axis is skipped when its stored upper is 0 (no zoom) or when it has not been created
        // yet.
        if (chart.getZoomX1() != 0.0 && getDomainAxis() != null) {
            // The stored zoom is applied only when the axis has a positive width.
            if (getDomainAxis().getLowerBound() < getDomainAxis().getUpperBound()) {
                zoomHorizontalAxes(chart.getZoomX0(), chart.getZoomX1());
            }
        }

        if (chart.getZoomY1() != 0.0 && getRangeAxis() != null) {
            if (getRangeAxis().getLowerBound() < getRangeAxis().getUpperBound()) {
                zoomVerticalAxes(chart.getZoomY0(), chart.getZoomY1());
            }
        }
        } finally {
            // The flag is cleared even when a zoom throws, so later user zooms are mapped again.
            applyingZoom = false;
        }
    }

    @Override
    public void zoomHorizontalAxes(double lowerPercent, double upperPercent) {
        Exception e = null;
        try {
            // ChartPanel passes fractions of the current view, and the axis is zoomed relative to
            // its present range.
            super.zoomHorizontalAxes(lowerPercent, upperPercent);
        } catch (Exception ex) {
            e = ex;
            logger.log(Level.SEVERE, I18N.get("Errors").getString("CurvePlot.couldnt_display_zoom_{0}_{1}_{2}", "x", lowerPercent, upperPercent));

            // Clears the stored zoom of both axes in one transaction. The single-argument zoom
            // calls also write 0 to the lower fields and the upper fields.
            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", true);
            try {
                chart.setZoomX0(0);
                chart.setZoomX1(0);
                zoomHorizontalAxes(0d);
                chart.setZoomY0(0);
                chart.setZoomY1(0);
                zoomVerticalAxes(0d);

            } catch (Exception exception) {
                transaction.rollback(e, "zoom");
            } finally {
                transaction.end();
            }
            // Returns without storing, so the percentages that failed are not stored.
            return;
        }

        if (chart != null) {
            double lower = chart.getZoomX0();
            // While applyingZoom is set, upper counts as 0, so the stored fractions passed in are
            // written back unchanged.
            double upper = applyingZoom ? 0 : chart.getZoomX1();
            double zoomStartValue = lowerPercent;
            if (upper != 0) {
                // This reduces to lower + lowerPercent * (upper - lower). With a stored 0.2..0.6
                // and a user zoom of 0.5..1.0, the start becomes 0.2 + 0.5 * 0.4 = 0.4.
                zoomStartValue = ((lower * 100) + (lowerPercent * 100) * ((upper - lower) * 100 / 100)) / 100;
            }
            double zoomEndValue = upperPercent;

            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", true);
            try {
                chart.setZoomX0(zoomStartValue);
                // The end is mapped only when a stored upper exists,
                // and it uses the stored lower read before ZoomX0 was overwritten above.
                if (upper != 0) {
                    zoomEndValue = ((lower * 100) + (upperPercent * 100) * ((upper - lower) * 100 / 100)) / 100;
                }
                // In the same example the end becomes 0.2 + 1.0 * 0.4 = 0.6. With no stored zoom,
                // 0.5 and 1.0 are stored as given.
                chart.setZoomX1(zoomEndValue);

            } catch (Exception ex) {
                transaction.rollback(ex, "zoom");
            } finally {
                transaction.end();
                ((CurveGroupRenderer) getRenderer()).notifyRender(this);
            }
        }
    }

    @Override
    public void zoomHorizontalAxes(double unitCenter) {
        super.zoomHorizontalAxes(unitCenter);
        if (chart != null) {
            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", false);
            try {
                chart.setZoomX0(unitCenter);
                // A zero upper marks the horizontal zoom as unset, so applyZoom and the panel's
                // autoRangeHorizontal skip it.
                chart.setZoomX1(0);

            } catch (Exception e) {
                transaction.rollback(e, "zoom");
            } finally {
                transaction.end();
            }
        }
    }

    @Override
    public void zoomVerticalAxes(double lowerPercent, double upperPercent) {
        Exception e = null;
        try {
            super.zoomVerticalAxes(lowerPercent, upperPercent);
        } catch (Exception ex) {
            e = ex;
            logger.log(Level.SEVERE, I18N.get("Errors").getString("CurvePlot.couldnt_display_zoom_{0}_{1}_{2}", "y", lowerPercent, upperPercent));
            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", true);
            try {
                chart.setZoomX0(0);
                chart.setZoomX1(0);
                zoomHorizontalAxes(0d);
                chart.setZoomY0(0);
                chart.setZoomY1(0);
                zoomVerticalAxes(0d);

            } catch (Exception exception) {
                transaction.rollback(e, "zoom");
            } finally {
                transaction.end();
            }
            return;
        }

        if (chart != null) {
            // Same mapping as the horizontal case, using the stored ZoomY0 and ZoomY1.
            double lower = chart.getZoomY0();
            double upper = applyingZoom ? 0 : chart.getZoomY1();
            double zoomStartValue = lowerPercent;
            if (upper != 0) {
                zoomStartValue = ((lower * 100) + (lowerPercent * 100) * ((upper - lower) * 100 / 100)) / 100;
            }
            double zoomEndValue = upperPercent;

            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", true);
            try {
                chart.setZoomY0(zoomStartValue);
                if (upper != 0) {
                    zoomEndValue = ((lower * 100) + (upperPercent * 100) * ((upper - lower) * 100 / 100)) / 100;
                }
                chart.setZoomY1(zoomEndValue);

            } catch (Exception ex) {
                transaction.rollback(ex, "zoom");
            } finally {
                transaction.end();
                ((CurveGroupRenderer) getRenderer()).notifyRender(this);
            }
        }
    }

    @Override
    public void zoomVerticalAxes(double unitCenter) {
        super.zoomVerticalAxes(unitCenter);
        if (chart != null) {
            UndoTransaction transaction = chart.getStorage().beginTransaction("zoom", false);
            try {
                chart.setZoomY0(unitCenter);
                // A zero upper marks the vertical zoom as unset, so applyZoom and the panel's
                // autoRangeVertical skip it.
                chart.setZoomY1(0);

            } catch (Exception e) {
                transaction.rollback(e, "zoom");
            } finally {
                transaction.end();
            }
        }
    }
}
