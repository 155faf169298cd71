/*
 * Shows one model chart as a JFreeChart with a horizontal scroll bar under it that pans the domain
 * axis. setChart builds everything in this order: the domain axis (setupDomainAxis), a plot with
 * one value axis per curve of the chart's first CurveGroup (buildCurveAxes, addCurveAxis), the
 * JFreeChart, and finally the ChartPanel inside the outer panel. The scroll model works in units
 * from 0 to 1000 that map linearly onto the chart's default domain range. axisChanged turns a
 * domain range into scroll bar settings, and stateChanged turns scroll bar settings into a domain
 * range. The two flags suppressScrollEvents and syncingDomain stop these two paths from
 * re-triggering each other.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.tools.chart.ChartNumberAxis;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.gui.tools.chart.axis.ReferenceOverlay;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.ColorUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.Timeline;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.Range;
import org.jfree.ui.Spacer;

public class ChartViewer implements AxisChangeListener, PlotChangeListener, ChangeListener {

    private XYPlot plot;

    /**
     * Treats every date and range as inside the timeline and maps milliseconds one to one, so a
     * DateAxis that uses it shows a continuous span without gaps.
     */
    private Timeline timeline = new Timeline() {
        public boolean containsDomainRange(Date fromDate, Date toDate) {
            return true;
        }

        public boolean containsDomainRange(long fromDate, long toDate) {
            return true;
        }

        public boolean containsDomainValue(Date toDate) {
            return true;
        }

        public boolean containsDomainValue(long millisecond) {
            return true;
        }

        public long toMillisecond(long timelineValue) {
            return timelineValue;
        }

        public long toTimelineValue(Date date) {
            return date.getTime();
        }

        public long toTimelineValue(long millisecond) {
            return millisecond;
        }
    };

    private JPanel panel;

    private ChartPanel chartPanel;

    protected JFreeChart freeChart;

    protected JScrollBar scrollBar;

    protected BoundedRangeModel rangeModel;

    /**
     * True only while this class moves the scroll model itself, so stateChanged ignores the change
     * events those moves fire.
     */
    protected boolean suppressScrollEvents = false;

    /**
     * True only while stateChanged moves the domain axis, so axisChanged still stores the new X
     * bounds but does not set the scroll bar again.
     */
    protected boolean syncingDomain = false;

    protected Chart chart;

    private CurveGroup curveGroup;

    protected final EditorFrame owner;

    private ValueAxis domainAxis;

    /**
     * Reserved space on the left and right of the plot, sized from the reference overlay in
     * buildCurveAxes.
     */
    private AxisSpace axisSpace = new AxisSpace();

    private ReferenceOverlay axisHelper;

    public ChartViewer(EditorFrame owner) {
        this.owner = owner;
        scrollBar = createScrollBar(this);
        panel = new JPanel(new BorderLayout());

        panel.add("South", scrollBar);
    }

    /**
     * Creates the horizontal scroll bar used to shift the domain axis.
     *
     * @param listener the listener to add
     * @return a scroll bar in the desired position
     */
    protected JScrollBar createScrollBar(ChangeListener listener) {
        // The scroll range 0..1000 stands for the whole default domain range, so an extent of 1000
        // means everything is visible.
        JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1000, 0, 1000);
        this.rangeModel = scrollBar.getModel();
        this.rangeModel.addChangeListener(listener);
        // The listener is already attached here, so this call fires a change event to it; the last
        // argument marks the model as not adjusting.
        this.rangeModel.setRangeProperties(0, 1000, 0, 1000, false);
        return scrollBar;
    }

    private void applyDomainTimeline() {
        // The cast needs a DateAxis, which createFreeChart checks before it calls this method.
        DateAxis domAxis = (DateAxis) plot.getDomainAxis();
        domAxis.setTimeline(timeline);
    }

    private JFreeChart createFreeChart(Chart chartModel, XYPlot plot) {
        ValueAxis da = plot.getDomainAxis();
        // The plot's dataset must be a Curve or null; the empty plot built for a chart without a
        // CurveGroup skips the font and range setup.
        Curve curve = (Curve) plot.getDataset();

        if (curve != null) {
            da.setLabelFont(GuiUtilities.deriveFontSize(10f));
            da.setTickLabelFont(ReferenceOverlay.tickLabelFont);
            Range x = curve.getDomainRange();
            da.setRange(x);
        }

        if (da instanceof DateAxis) {
            applyDomainTimeline();
        }

        JFreeChart chart = new JFreeChart(plot);

        return chart;
    }

    private CurvePlot buildCurveAxes(CurveGroup curveGroup) {
        // The plot listens to the curve group, so changes to the group reach it.
        CurvePlot z1 = new CurvePlot(false, owner, curveGroup);
        Iterator curves = curveGroup.getRefs().iterator();
        curveGroup.addChangeListener(z1);
        // The group's parent is cast to Chart, and its renderer type is shared by every curve
        // axis.
        String strRenderer = ((Chart) curveGroup.getParentElement()).getRendererType();

        while (curves.hasNext()) {
            addCurveAxis((Curve) curves.next(), z1, strRenderer);
        }

        // The overlay is created only after every curve axis exists, and its space is used on both
        // sides so the fixed axis area is symmetric.
        this.axisHelper = new ReferenceOverlay(z1, false);
        axisSpace.setLeft(this.axisHelper.getSpace());
        axisSpace.setRight(this.axisHelper.getSpace());
        z1.setFixedRangeAxisSpace(this.axisSpace);
        // Abstand zur ersten Achse in Pixel
        z1.setAxisOffset(new Spacer(Spacer.ABSOLUTE, 0, 0, 0, 4));

        return z1;
    }

    /**
     * Setup a axis for each curve.
     *
     * @param curve
     * @param z1
     * @param strRenderer
     */
    private void addCurveAxis(Curve curve,
            CurvePlot z1,
            String strRenderer) {
        // With stacked areas every value axis gets the range of the whole chart instead of the
        // range of its own curve.
        boolean stacked = ChartUtilities.isStackedAreaRenderer(strRenderer);
        java.awt.Color color = ColorUtil.convert(curve.getColor());

        NumberAxis axis = null;
        // Value axes are built with 1; axisChanged tests for that type to skip them, while the
        // domain number axis is built with 0.
        axis = new ChartNumberAxis(1);
        axis.addChangeListener(this);

        // Bei stacked areas bekommen alle Wertachsen den gemeinsamen Bereich
        // des Charts, sonst werden die Flächen abgeschnitten.
        Range range = null;

        if (stacked) {
            range = ChartUtilities.calculateYAxisRange(this.chart);
        } else {
            range = ChartUtilities.calculateCurveRange(curve);
        }

        // A null range returns before the axis, dataset and renderer are added, so that curve does
        // not appear in the plot.
        if (range == null) {
            return;
        }

        axis.setRange(range);
        // vier Teilstriche über den Bereich
        double ticks = (range.getUpperBound() - range.getLowerBound()) / 4;
        // Example: a range from 0 to 200 gives a tick unit of 50, with ticks at 0, 50, 100, 150
        // and 200.
        NumberTickUnit tickUnit = new NumberTickUnit(ticks);
        axis.setTickUnit(tickUnit);

        StandardXYItemRenderer renderer = ChartUtilities.createRenderer(strRenderer);

        // The first curve fills slot 0. Each later curve is appended at the current dataset count
        // (slot 1 for the second curve) with its own axis, renderer and colour.
        if (z1.getDataset() == null) {
            z1.setRangeAxis(0, axis);

            z1.setDataset(0, curve);
            z1.setRenderer(0, renderer);
            // The curve's colour goes on series 0 of its own renderer.
            z1.getRenderer(0).setSeriesPaint(0, color);
        } else {
            // jede weitere Kurve bekommt eine eigene Wertachse
            int rangeIndex = z1.getDatasetCount();

            z1.setRangeAxis(rangeIndex, axis);
            z1.setDataset(rangeIndex, curve);
            z1.setRenderer(rangeIndex, renderer);
            z1.getRenderer(rangeIndex).setSeriesPaint(0, color);
            // Dataset auf die eigene Wertachse abbilden
            z1.mapDatasetToRangeAxis(rangeIndex, rangeIndex);
        }
    }

    private void setupDomainAxis(Chart chart) {
        // Create domain axis
        Model rootModel = owner.getModel().getDocument().getModel();

        // A number axis is used when the model has no time unit or the chart is dependent; it does
        // not force zero into its auto range.
        if ("nounit".equals(rootModel.getTimeUnit()) || "dependentChartType".equals(chart.getType())) {
            this.domainAxis = new ChartNumberAxis(chart.getDomainAxisLabel(), 0);

            ((NumberAxis) this.domainAxis).setAutoRangeIncludesZero(false);
        } else {
            this.domainAxis = new DateAxis(chart.getDomainAxisLabel());
            // Timeline der Achse übernehmen
            this.timeline = ((DateAxis) this.domainAxis).getTimeline();

            ((DateAxis) this.domainAxis).setRange(rootModel.getStartTime(), rootModel.getEndTime());
        }

        // Zooming or shifting the domain axis reaches axisChanged through this listener.
        this.domainAxis.addChangeListener(this);

        List curves = chart.getElementsByClass(CurveGroup.class);

        // A chart without a CurveGroup gets an empty plot on the new domain axis.
        if (curves.size() > 0) {
            // Only the first CurveGroup of the chart is plotted.
            curveGroup = (CurveGroup) chart.getElementsByClass(CurveGroup.class).get(0);
            plot = buildCurveAxes(curveGroup);
            // set the domain axis
            plot.setDomainAxis(this.domainAxis);
        } else {
            plot = new XYPlot(null, this.domainAxis, new NumberAxis(), null);
        }
    }

    private ChartPanel createChartPanel(JFreeChart chart) {
        ChartPanel panel = new ChartPanel(chart);

        // The first two popup entries are removed only when the menu has more than one item.
        if (panel.getPopupMenu().getComponentCount() > 1) {
            panel.getPopupMenu().remove(0); // Properties ...
            panel.getPopupMenu().remove(0); // Copy,....
        }

        // Mouse zooming changes the domain range, which reaches axisChanged and moves the scroll
        // bar to match.
        panel.setMouseZoomable(true);

        return panel;
    }

    public void axisChanged(AxisChangeEvent event) {
        ValueAxis axis = (ValueAxis) event.getAxis();
        Range range = axis.getRange();
        // Änderungen an den Wertachsen der Kurven betreffen die Scrollbar nicht
        if (axis instanceof ChartNumberAxis && 1 == ((ChartNumberAxis) axis).getAxisType()) {
            return;
        }

        // Only domain axis changes overwrite the chart's stored X bounds.
        this.chart.setMaxXAxisValue(range.getUpperBound());
        this.chart.setMinXAxisValue(range.getLowerBound());

        if (!this.syncingDomain) {
            Range defRange = chart.getDefaultDomainRange();
            // Example: with a default range 0..100 and a visible range 25..75, extent =
            // 50/100*1000 = 500 and start = 10*50 - 250 = 250.
            int extent = (int) (range.getLength() / defRange.getLength() * 1000.0);
            int start = (int) ((1000.0 / defRange.getLength()) * (range.getCentralValue() - defRange.getLowerBound()) - extent / 2);
            // erst auf 0 setzen, damit der Extent eingestellt werden kann
            this.suppressScrollEvents = true;
            rangeModel.setValue(0);
            // BoundedRangeModel keeps value plus extent within the maximum, so the extent is set
            // while the value is 0 to stop it from being clipped by the old position.
            rangeModel.setExtent(extent);
            rangeModel.setValue(start);
            int blockinc = extent;
            // The unit increment is a tenth of the extent, for example 50 for an extent of 500.
            int unitinc = extent / 10;
            scrollBar.setBlockIncrement(blockinc);
            // das macht den Slider etwas feiner steuerbar:
            scrollBar.setUnitIncrement(unitinc);
            this.suppressScrollEvents = false;
            // The panel is revalidated and repainted once the scroll bar matches the axis.
            this.refreshCurves(null);
        }
    }

    // Scrollbar bei Änderungen des Plots zurücksetzen
    public void plotChanged(PlotChangeEvent event) {
        rangeModel.setValue(0);
        rangeModel.setExtent(1000);
        syncScrollBarToRange();
    }

    public void stateChanged(ChangeEvent event) {
        // Events from any source other than this viewer's scroll model are ignored.
        if (this.rangeModel != event.getSource()) {
            return;
        }

        if (this.suppressScrollEvents) {
            return;
        }

        // This reverses axisChanged: with a default range 0..100, a value of 250 and an extent of
        // 500 give the range 25..75.
        Range defRange = this.chart.getDefaultDomainRange();
        double fromPosition = this.rangeModel.getValue();
        double toPosition = fromPosition + this.rangeModel.getExtent();
        double newFrom = defRange.getLowerBound() + (defRange.getLength() / 1000.0f) * fromPosition;
        double newTo = defRange.getLowerBound() + (defRange.getLength() / 1000.0f) * toPosition;
        // verhindert, dass axisChanged die Scrollbar erneut einstellt
        this.syncingDomain = true;

        // An extent of 0 gives newFrom equal to newTo, and the axis then keeps its range.
        if (newFrom < newTo) {
            // SHIFT AXIS
            this.plot.getDomainAxis().setRange(newFrom, newTo);
        }

        this.syncingDomain = false;
        this.refreshCurves(null);
    }

    protected void syncScrollBarToRange() {
        Range defRange = chart.getDefaultDomainRange();
        // The bounds are the ones axisChanged last stored from the domain axis.
        Range range = new Range(chart.getMinXAxisValue(), chart.getMaxXAxisValue());
        int extent = (int) (range.getLength() / defRange.getLength() * 1000.0);
        int start = (int) ((1000.0 / defRange.getLength()) * (range.getCentralValue() - defRange.getLowerBound()) - extent / 2);
        // erst auf 0 setzen, damit der Extent eingestellt werden kann
        this.suppressScrollEvents = true;
        rangeModel.setValue(0);
        rangeModel.setExtent(extent);
        rangeModel.setValue(start);
        int blockinc = extent;
        int unitinc = extent / 10;
        scrollBar.setBlockIncrement(blockinc);
        // das macht den Slider etwas feiner steuerbar:
        scrollBar.setUnitIncrement(unitinc);
        this.suppressScrollEvents = false;
    }

    /**
     * Returns the displayed chart.
     *
     * @return Object <BR>
     */
    public Object getChart() {
        return this.chart;
    }

    /**
     * Sets the chart to display; anything but a {@link Chart} is ignored. <br>
     *
     * @param obj Object <br>
     */
    public void setChart(Object obj) {
        // Non-Chart arguments, including null, return without changing anything.
        if (!(obj instanceof Chart)) {
            return;
        }

        Chart ch = (Chart) obj;

        //
        // remove the old chart, if existing
        //
        if (this.chartPanel != null) {
            // The old chart panel is taken out before the new one is built, so the outer panel
            // never holds two.
            this.panel.remove(this.chartPanel);
        }

        this.chart = ch;

        if (this.chart != null) {
            // The chart is refreshed only when it has a reference.
            if (this.chart.getRef() != null) {
                this.chart.refresh();
            }

            // setupDomainAxis must run first because it assigns the plot that createFreeChart
            // wraps.
            setupDomainAxis(chart);
            //
            // Create the FreeChart
            //
            this.freeChart = createFreeChart(chart, plot);

            if (this.chartPanel != null) {
                chartPanel = null;
            }

            //
            // Create ChartPanel
            //
            this.chartPanel = createChartPanel(freeChart);
            // Added without a constraint, the panel goes into the BorderLayout centre, above the
            // scroll bar in the south.
            this.panel.add(this.chartPanel);
            this.chartPanel.repaint();
        }

        // notify
        this.refreshCurves(null);
    }

    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Takes the first CurveGroup of the current chart again, then revalidates and repaints the
     * chart panel if there is one.
     */
    public void refreshCurves(Object activePlot) {
        if (this.chart != null) {
            List aList = chart.getElementsByClass(CurveGroup.class);

            if (aList.size() > 0) {
                this.curveGroup = (CurveGroup) chart.getElementsByClass(CurveGroup.class).get(0);
            }
        }

        if (this.chartPanel != null) {
            this.chartPanel.revalidate();
            this.chartPanel.repaint();
        }
    }

}
