/*
 * Shows one model Chart as a JFreeChart panel with a horizontal scroll bar below it that pans and
 * zooms the domain axis. setChart builds it all: it makes a date or number domain axis, gives each
 * curve of the chart's first curve group its own range axis in a CurvePlot, and swaps the new
 * ChartPanel into the holder's panel. Axis and bar follow each other through listeners:
 * axisChanged copies the axis bounds into the chart and moves the bar, stateChanged moves the
 * axis, and two flags stop each update from echoing back.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.CurvePlot;
import de.fenmedor.gui.tools.chart.SimulationNumberAxis;
import de.fenmedor.gui.tools.chart.axis.AxisTickPanel;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.ColorCodec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;
import java.util.Iterator;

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

public class ChartPanelHolder implements AxisChangeListener, PlotChangeListener, ChangeListener {

    private XYPlot domainPlot;
    // timeline that maps every value to itself
    private Timeline timeline = new Timeline() {
        public boolean containsDomainRange(Date date, Date date1) {
            return true;
        }

        public boolean containsDomainRange(long l, long l1) {
            return true;
        }

        public boolean containsDomainValue(Date date) {
            return true;
        }

        public boolean containsDomainValue(long l) {
            return true;
        }

        public long toMillisecond(long l) {
            return l;
        }

        public long toTimelineValue(Date date) {
            return date.getTime();
        }

        public long toTimelineValue(long l) {
            return l;
        }
    };
    private JPanel panel;
    private ChartPanel chartPanel;
    protected JFreeChart jfreeChart;
    protected JScrollBar scrollBar;
    /**
     * Model of scrollBar, stored by createScrollBar; stateChanged reacts only to events from this
     * exact object.
     */
    protected BoundedRangeModel rangeModel;
    /**
     * True while code writes to rangeModel, so stateChanged does not turn those writes back into
     * axis changes.
     */
    protected boolean updatingScrollBar = false;
    /**
     * True while stateChanged moves the domain axis, so axisChanged stores the bounds but leaves
     * the bar alone.
     */
    protected boolean updatingFromChart = false;
    protected Chart chart;
    private CurveGroup curveGroup;
    protected final ScreenState2 application;
    private ValueAxis domainAxis;
    private org.jfree.chart.axis.AxisSpace axisSpace = new AxisSpace();
    private AxisTickPanel rangeAxisHolder;

    public ChartPanelHolder(ScreenState2 application) {
        this.application = application;
        this.scrollBar = this.createScrollBar(this);
        this.panel = new JPanel(new BorderLayout());
        this.panel.add("South", this.scrollBar);
    }

    /**
     * Makes a horizontal bar at value 0 with extent 1000 over 0..1000, which shows the whole
     * default range, and also stores the bar's model in rangeModel.
     */
    protected JScrollBar createScrollBar(ChangeListener listener) {
        JScrollBar bar = new JScrollBar(0, 0, 1000, 0, 1000);
        this.rangeModel = bar.getModel();
        this.rangeModel.addChangeListener(listener);
        this.rangeModel.setRangeProperties(0, 1000, 0, 1000, false);
        return bar;
    }

    /**
     * Casts without checking. createChart calls it only for a DateAxis, and by then
     * setupDomainAxis has put that axis's own timeline into the field.
     */
    private void applyTimeline() {
        ((DateAxis) this.domainPlot.getDomainAxis()).setTimeline(this.timeline);
    }

    private JFreeChart createChart(Chart chartElement, XYPlot plot) {
        Object dataset;
        ValueAxis axis = plot.getDomainAxis();
        dataset = (Curve) plot.getDataset();
        if (null != dataset) {
            axis.setLabelFont(GuiUtilities.deriveFontSize(10.0F));
            axis.setTickLabelFont(AxisTickPanel.LABEL_FONT);
            // This overrides the model start and end times that setupDomainAxis gave a DateAxis.
            axis.setRange(((Curve) dataset).getDomainRange());
        }

        if (axis instanceof DateAxis) {
            this.applyTimeline();
        }

        return new JFreeChart(plot);
    }

    /**
     * All curves use the renderer type of the group's parent, which must be a Chart. The left and
     * right range-axis space are then fixed to the tick panel's axis width.
     */
    private CurvePlot createCurveChart(CurveGroup group) {
        CurvePlot plot = new CurvePlot(false, this.application, group);
        Iterator iterator = group.getRefs().iterator();
        group.addChangeListener(plot);
        Chart parentChart = (Chart) group.getParentElement();
        String rendererType = parentChart.getRendererType();

        while (iterator.hasNext()) {
            Curve curve = (Curve) iterator.next();
            this.addCurve(curve, plot, rendererType);
        }

        this.rangeAxisHolder = new AxisTickPanel(plot, false);
        this.axisSpace.setLeft(this.rangeAxisHolder.getAxisWidth());
        this.axisSpace.setRight(this.rangeAxisHolder.getAxisWidth());
        plot.setFixedRangeAxisSpace(this.axisSpace);
        plot.setAxisOffset(new Spacer(1, 0.0D, 0.0D, 0.0D, 4.0D));
        return plot;
    }

    private void addCurve(Curve curve, CurvePlot plot, String rendererType) {
        boolean stacked = ChartUtilities.isStackedAreaRenderer(rendererType);
        Color color = ColorCodec.parseColor(curve.getColor());
        SimulationNumberAxis axis = null;
        if (null == axis) {
            // Index 1 marks a per-curve range axis, and axisChanged returns at once for it, so
            // zooming a curve axis never changes the chart's x bounds or the bar.
            axis = new SimulationNumberAxis(1);
            axis.addChangeListener(this);
        }

        Range range;
        // For stacked areas every curve gets one range computed from this.chart; otherwise each
        // curve gets its own range. A null range leaves the curve out of the plot.
        if (stacked) {
            range = ChartUtilities.calculateYAxisRange(this.chart);
        }
        else {
            range = ChartUtilities.calculateCurveRange(curve);
        }

        if (range == null) {
            return;
        }

        axis.setRange(range);
        // Aims at about four ticks; the cast truncates, so a span of 10 gives a unit of 2, and a
        // span below 4 is divided without truncation.
        double span = range.getUpperBound() - range.getLowerBound();
        axis.setTickUnit(new NumberTickUnit(span >= 4 ? (int) span / 4 : span / 4));
        StandardXYItemRenderer renderer = ChartUtilities.createRenderer(rendererType);
        // The first added curve takes slot 0 with the plot's default axis mapping. Each later
        // curve takes the next free slot and is mapped to the range axis of that index, so the
        // third added curve uses slot 2 and range axis 2.
        if (plot.getDataset() == null) {
            plot.setRangeAxis(0, axis);
            plot.setDataset(0, curve);
            plot.setRenderer(0, renderer);
            plot.getRenderer(0).setSeriesPaint(0, color);
        }
        else {
            int index = plot.getDatasetCount();
            plot.setRangeAxis(index, axis);
            plot.setDataset(index, curve);
            plot.setRenderer(index, renderer);
            plot.getRenderer(index).setSeriesPaint(0, color);
            plot.mapDatasetToRangeAxis(index, index);
        }

    }

    /**
     * Uses a DateAxis over the model's start and end time unless the model's time unit is "nounit"
     * or the chart is of the dependent type. In those cases it uses a number axis with index 0,
     * which axisChanged treats as the domain axis.
     */
    private void setupDomainAxis(Chart chartElement) {
        Model model = this.application.getModel().getScenario().getModel();
        if (!"nounit".equals(model.getTimeUnit()) && !"dependentChartType".equals(chartElement.getType())) {
            this.domainAxis = new DateAxis(chartElement.getDomainAxisLabel());
            this.timeline = ((DateAxis) this.domainAxis).getTimeline();
            ((DateAxis) this.domainAxis).setRange(model.getStartTime(), model.getEndTime());
        }
        else {
            this.domainAxis = new SimulationNumberAxis(chartElement.getDomainAxisLabel(), 0);
            ((NumberAxis) this.domainAxis).setAutoRangeIncludesZero(false);
        }

        this.domainAxis.addChangeListener(this);
        // Without a curve group, domainPlot is an empty plot on the new domain axis.
        if (chartElement.getElementsByClass(CurveGroup.class).size() > 0) {
            this.curveGroup = (CurveGroup) chartElement.getElementsByClass(CurveGroup.class).get(0);
            this.domainPlot = this.createCurveChart(this.curveGroup);
            this.domainPlot.setDomainAxis(this.domainAxis);
        }
        else {
            this.domainPlot = new XYPlot(null, this.domainAxis, new NumberAxis(), null);
        }

    }

    /**
     * When the popup has more than one entry, the first two are dropped. Index 0 is removed twice
     * because the second entry moves to index 0 after the first removal.
     */
    private ChartPanel createChartPanel(JFreeChart freeChart) {
        ChartPanel result = new ChartPanel(freeChart);
        if (result.getPopupMenu().getComponentCount() > 1) {
            result.getPopupMenu().remove(0);
            result.getPopupMenu().remove(0);
        }

        result.setMouseZoomable(true);
        return result;
    }

    public void axisChanged(AxisChangeEvent event) {
        ValueAxis axis = (ValueAxis) event.getAxis();
        Range range = axis.getRange();
        if (axis instanceof SimulationNumberAxis && 1 == ((SimulationNumberAxis) axis).getAxisIndex()) {
            return;
        }

        // Domain axis changes overwrite the chart's stored x bounds.
        this.chart.setMaxXAxisValue(range.getUpperBound());
        this.chart.setMinXAxisValue(range.getLowerBound());

        if (!this.updatingFromChart) {
            Range defaultRange = this.chart.getDefaultDomainRange();
            // Example: a default range of 0..200 and an axis range of 50..100 give extent
            // 50/200*1000 = 250 and value 5*75 - 250/2 = 250. The bar then shows positions
            // 250..500, which is 50..100; both casts truncate.
            int extent = (int) (range.getLength() / defaultRange.getLength() * 1000.0D);
            int value = (int) (1000.0D / defaultRange.getLength() * (range.getCentralValue() - defaultRange.getLowerBound()) - (double) (extent / 2));
            this.updatingScrollBar = true;
            // The value goes to 0 first because the model clamps an extent so that value plus
            // extent stays within 1000. The final value is then clamped so that the new extent
            // still fits.
            this.rangeModel.setValue(0);
            this.rangeModel.setExtent(extent);
            this.rangeModel.setValue(value);
            this.scrollBar.setBlockIncrement(extent);
            this.scrollBar.setUnitIncrement(extent / 10);
            this.updatingScrollBar = false;
            this.refresh((Object) null);
        }

    }

    /**
     * These two writes are not guarded by updatingScrollBar, so unless the bar already showed
     * everything, they run stateChanged. That sets the domain axis, and through axisChanged the
     * chart's stored bounds, to the full default range, which syncScrollBar then reads back.
     */
    public void plotChanged(PlotChangeEvent event) {
        this.rangeModel.setValue(0);
        this.rangeModel.setExtent(1000);
        this.syncScrollBar();
    }

    /**
     * Reverses axisChanged's mapping: with a default range of 0..200, value 250 and extent 250
     * give lower 50 and upper 100.
     */
    public void stateChanged(ChangeEvent event) {
        if (this.rangeModel == event.getSource() && !this.updatingScrollBar) {
            Range defaultRange = this.chart.getDefaultDomainRange();
            double start = (double) this.rangeModel.getValue();
            double end = start + (double) this.rangeModel.getExtent();
            double lower = defaultRange.getLowerBound() + defaultRange.getLength() / 1000.0D * start;
            double upper = defaultRange.getLowerBound() + defaultRange.getLength() / 1000.0D * end;
            this.updatingFromChart = true;
            // A zero extent would make lower equal upper; the axis is then left as it was.
            if (lower < upper) {
                this.domainPlot.getDomainAxis().setRange(lower, upper);
            }

            this.updatingFromChart = false;
            this.refresh((Object) null);
        }

    }

    // the scroll bar works on a 0..1000 scale of the default domain range
    protected void syncScrollBar() {
        // Uses the same mapping and clamping order as axisChanged, but starts from the chart's
        // stored x bounds and does not refresh.
        Range defaultRange = this.chart.getDefaultDomainRange();
        Range range = new Range(this.chart.getMinXAxisValue(), this.chart.getMaxXAxisValue());
        int extent = (int) (range.getLength() / defaultRange.getLength() * 1000.0D);
        int value = (int) (1000.0D / defaultRange.getLength() * (range.getCentralValue() - defaultRange.getLowerBound()) - (double) (extent / 2));
        this.updatingScrollBar = true;
        this.rangeModel.setValue(0);
        this.rangeModel.setExtent(extent);
        this.rangeModel.setValue(value);
        this.scrollBar.setBlockIncrement(extent);
        this.scrollBar.setUnitIncrement(extent / 10);
        this.updatingScrollBar = false;
    }

    public Object getChart() {
        return this.chart;
    }

    /**
     * Only a Chart has any effect; null or any other value leaves the holder as it is. The chart
     * is stored before setupDomainAxis because addCurve and the axis listeners read it.
     */
    public void setChart(Object value) {
        if (value instanceof Chart) {
            Chart newChart = (Chart) value;
            if (null != this.chartPanel) {
                this.panel.remove(this.chartPanel);
            }

            this.chart = newChart;
            if (null != this.chart) {
                if (null != this.chart.getRef()) {
                    this.chart.refresh();
                }

                this.setupDomainAxis(this.chart);
                this.jfreeChart = this.createChart(this.chart, this.domainPlot);
                if (null != this.chartPanel) {
                    this.chartPanel = null;
                }

                this.chartPanel = this.createChartPanel(this.jfreeChart);
                this.panel.add(this.chartPanel);
                this.chartPanel.repaint();
            }

            this.refresh((Object) null);
        }

    }

    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Ignores the argument. It re-reads the chart's first CurveGroup and, once a chart panel
     * exists, revalidates and repaints it.
     */
    public void refresh(Object value) {
        if (null != this.chart && this.chart.getElementsByClass(CurveGroup.class).size() > 0) {
            this.curveGroup = (CurveGroup) this.chart.getElementsByClass(CurveGroup.class).get(0);
        }

        if (null != this.chartPanel) {
            this.chartPanel.revalidate();
            this.chartPanel.repaint();
        }

    }
}
