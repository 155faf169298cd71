/*
 * Shows a cross-impact Chart element as a Swing panel with an editable title at the top, an
 * editable subtitle and a JFreeChart plot in the center, and a resize grip at the bottom right.
 * setAbstraction must receive a Chart before any plot exists. It moves the project property
 * listener to the new chart's project, zeroes the stored zoom and builds the plot through
 * createXYPlot. Later project changes refresh that plot in place through handlePlotUpdate. In both
 * paths the first curve feeds the domain axis and the other curves feed the range axis. dispose
 * removes what these steps registered.
 */
package de.fenmedor.gui.tools.chart.crossImpact;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.swing.EditableLabel;
import de.fenmedor.gui.tools.Tool;
import de.fenmedor.gui.tools.chart.ChartControl;
import de.fenmedor.gui.tools.chart.renderer.CurveGroupRenderer;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ColorUtil;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

public class CrossImpactChartControl extends ChartControl {

    /**
     * Hears property changes on the chart's project. Changes to parent index or parent element are
     * skipped; any other property refreshes the existing plot in place instead of rebuilding it.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {

			String propName = e.getPropertyName();
			if ("parentIndex".equals(propName) || "parentElement".equals(propName))
			{
				return;
			}
			else
			{
				doTheUpdate();
			}
		}
	};

    private final CrossImpactChartPopup popupMenu;
    /**
     * Listens on the title, subtitle and chart panel, so a right-click or popup trigger on any of
     * them opens the same chart popup at the click point.
     */
    private MouseAdapter popupListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // The frame is set editable only while the press is handled and is set back to
            // non-editable before returning.
            editorFrame.setEditable(true);
            setChartToFront(chart);
            if (MouseUtilities.isPopupOrRightClick(e)) {
                // The popup is told about the current plot and panel just before it is shown, so
                // it reflects the plot built by the latest createXYPlot.
                popupMenu.updateSelection(xyPlot, freeChartPanel);
                e.consume();
                popupMenu.show(freeChartPanel, e.getX(), e.getY());
            }
            editorFrame.setEditable(false);
        }
    };

    private ResizeListener resizeListener = new ResizeListener();
    private CrossImpactChartPanel freeChartPanel;
    private CrossImpactXYPlot xyPlot;
    private double zoomX0, zoomY0, zoomX1, zoomY1;


    /**
     * createPresentation runs while popupMenu is still null; this is fine because popupListener
     * reads popupMenu only when a press arrives.
     */
    public CrossImpactChartControl(Tool tool, EditorFrame frame) {
        super(tool, frame);
        // createPresentation already assigns mainPanel and returns that same panel, so this
        // assignment stores the same object.
        mainPanel = createPresentation();
        popupMenu = new CrossImpactChartPopup(this, frame);
    }

    @Override
    public void setAbstraction(Object abstraction) {
        // An abstraction that is not a Chart is ignored, and the current chart and plot stay as
        // they were.
        if (abstraction instanceof Chart) {
            Chart c = (Chart) abstraction;
            // The listener must come off the old chart's project before chart is replaced, or the
            // old project would keep triggering updates on this control.
            if (chart != null && chart.getAncestorByClass(Project.class) != null) {
                ((Project) chart.getAncestorByClass(Project.class)).removePropertyChangeListener(propertyListener);
            }
            this.chart = c;
            this.zoomX0 = chart.getZoomX0();
            this.zoomX1 = chart.getZoomX1();
            this.zoomY0 = chart.getZoomY0();
            this.zoomY1 = chart.getZoomY1();
            // Zeroing the stored zoom makes the new plot start unzoomed; applyZoom then finds
            // stored upper bounds of 0 and leaves the new axes as they are set.
            resetZoom();
            if (chart != null && chart.getAncestorByClass(Project.class) != null) {
                ((Project) chart.getAncestorByClass(Project.class)).addPropertyChangeListener(propertyListener);
                // The popup gets the chart only when it has a project ancestor, so a chart without
                // one keeps the popup's previous chart.
                popupMenu.setChart(this.chart);
            }
            createXYPlot();
        }
    }

    /**
     * A stored upper of 0 means "no zoom" for that axis. CrossImpactXYPlot.applyZoom and the chart
     * panel's autoRange methods skip any axis whose stored upper is 0.
     */
    private void resetZoom() {
        this.chart.setZoomX0(0);
        this.chart.setZoomX1(0);
        this.chart.setZoomY0(0);
        this.chart.setZoomY1(0);
    }

    /**
     * Builds the fixed frame around the chart: the title panel goes at NORTH and the resize grip
     * at the EAST of the south panel. CENTER is left free for createXYPlot.
     */
    private JPanel createPresentation() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setSize(100, 100);
        // The border is borrowed from a new JTextField so the chart frame matches the look of a
        // text field.
        mainPanel.setBorder(new JTextField().getBorder());
        mainPanel.addMouseListener(mouseHandler);
        mainPanel.addMouseMotionListener(mouseHandler);
        titleLabel = new EditableLabel(true);
        titleLabel.setBackground(GuiUtilities.BACKGROUND);
        titleLabel.setHorizontalAlignment(JTextField.CENTER);
        titleLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, 16.0f));
        titleLabel.addMouseListener(mouseHandler);
        titleLabel.addMouseMotionListener(mouseHandler);
        titleLabel.addPropertyChangeListener(titleListener);
        titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(titleLabel);
        titleSpacer = new JPanel();
        titlePanel.add(titleSpacer, BorderLayout.NORTH);
        titleFooter = new JPanel();
        titlePanel.add(titleFooter, BorderLayout.SOUTH);
        // The popup listener is added to both the title label and its panel, so a right-click on
        // the label text or on the space around it opens the popup.
        titleLabel.addMouseListener(popupListener);
        titlePanel.addMouseListener(popupListener);
        titlePanel.addMouseListener(mouseHandler);
        titlePanel.addMouseMotionListener(mouseHandler);
        mainPanel.add(titlePanel, BorderLayout.NORTH);
        resizePanel = new JPanel();
        resizePanel.add(new JLabel(Icons.RESIZE_GRIP));
        resizePanel.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
        resizePanel.addMouseMotionListener(resizeListener);
        resizePanel.addMouseListener(resizeListener);
        southPanel = new JPanel(new BorderLayout());
        southPanel.add(resizePanel, BorderLayout.EAST);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        return mainPanel;
    }

    /**
     * Wraps the current xyPlot, so it must run after createXYPlot has built and filled that plot.
     */
    private JFreeChart createFreeChart(Chart chart) {
        JFreeChart c = new JFreeChart(xyPlot);
        setTitle();
        return c;
    }

    /**
     * Refreshes datasets, colours and axes on the plot built by createXYPlot, reusing its
     * renderers; a curve added since gets a new renderer and datasets of removed curves are
     * cleared.
     */
    private void handlePlotUpdate() {
        CurveGroup curveGroup = chart.getCurveGroup();
        // The list order decides the axes: the curve at index 0 drives the domain axis and every
        // later curve drives the range axis.
        List curveList = curveGroup.getRefs();
        for (int i = 0; i < curveList.size(); i++) {
            Curve curve = (Curve) curveList.get(i);
            String displayName = curve.getRefAsIXYSeries().getNameForDisplay();
            java.awt.Color color = ColorUtil.toColor(curve.getColor());
            Range range = null;
            if (curve.getAutoRange()) {
                range = curve.calcMultiSimulationValueRange();
            } else {
                range = curve.getValueRange();
            }
            // A range of zero width would leave the axis with nothing to span, so it is widened by
            // 1 on each side. For example, 5..5 becomes 4..6.
            if (range.getLowerBound() == range.getUpperBound()) {
                range = new Range(range.getLowerBound() - 1, range.getUpperBound() + 1);
            }

            xyPlot.setDataset(i, curve);
            // Renderers are reused across updates; only a dataset index without one gets a new
            // renderer. Colours are reapplied on every update.
            if (xyPlot.getRenderer(i) == null) {
                xyPlot.setRenderer(i, new CurveGroupRenderer(curveGroup));
            }
            xyPlot.getRenderer(i).setSeriesPaint(0, color);

            if (i == 0) {
                NumberAxis domainAxis = new NumberAxis();
                domainAxis.setLabel(displayName);
                domainAxis.setRange(range);
                xyPlot.setDomainAxis(domainAxis);
                xyPlot.mapDatasetToDomainAxis(i, 0);
                domainAxis.setFixedAutoRange(range.getUpperBound() - range.getLowerBound());
                axisChanged(new AxisChangeEvent(xyPlot.getDomainAxis()));
            } else {
                NumberAxis rangeAxis = new NumberAxis();
                rangeAxis.setLabel(displayName);
                rangeAxis.setRange(range);
                xyPlot.setRangeAxis(rangeAxis);
                xyPlot.mapDatasetToRangeAxis(i, 0);
                rangeAxis.setFixedAutoRange(range.getUpperBound() - range.getLowerBound());
                axisChanged(new AxisChangeEvent(xyPlot.getRangeAxis()));
            }
            // The stored zoom is applied again after each axis is replaced, because a new
            // NumberAxis starts at its full range.
            xyPlot.applyZoom();
        }
        // Clears datasets left over from removed curves. For example, a plot with 3 datasets and
        // now 2 curves gets index 2 set to null, while its renderer stays.
        for (int j = curveList.size(); j < xyPlot.getDatasetCount(); j++) {
            xyPlot.setDataset(j, (XYDataset) null);
        }
        setColors();
        refresh(null);
        setTitle();
    }

    /**
     * Builds the plot, chart panel and subtitle from scratch and adds them to mainPanel. Each call
     * replaces the center panel, and mainPanel must already exist from the constructor.
     */
    private void createXYPlot() {
        CurveGroup curveGroup = chart.getCurveGroup();
        // The old plot's renderers are disposed before xyPlot is replaced, because they are lost
        // along with the old plot.
        disposeRenderers();
        xyPlot = new CrossImpactXYPlot(curveGroup, this);
        List curveList = curveGroup.getRefs();
        for (int i = 0; i < curveList.size(); i++) {
            Curve curve = (Curve) curveList.get(i);
            String displayName = curve.getRefAsIXYSeries().getNameForDisplay();
            java.awt.Color color = ColorUtil.toColor(curve.getColor());
            Range range = null;
            if (curve.getAutoRange()) {
                range = curve.calcMultiSimulationValueRange();
            } else {
                range = curve.getValueRange();
            }

            if (range.getLowerBound() == range.getUpperBound()) {
                range = new Range(range.getLowerBound() - 1, range.getUpperBound() + 1);
            }

            xyPlot.setDataset(i, curve);
            // Unlike handlePlotUpdate, every curve gets a new renderer here, and each renderer is
            // given the whole curve group.
            xyPlot.setRenderer(i, new CurveGroupRenderer(curveGroup));
            xyPlot.getRenderer(i).setSeriesPaint(0, color);

            if (i == 0) {
                NumberAxis domainAxis = new NumberAxis();
                domainAxis.setLabel(displayName);
                domainAxis.setRange(range);
                xyPlot.setDomainAxis(domainAxis);
                xyPlot.mapDatasetToDomainAxis(i, 0);
                domainAxis.setFixedAutoRange(range.getUpperBound() - range.getLowerBound());
                axisChanged(new AxisChangeEvent(xyPlot.getDomainAxis()));
            } else {
                NumberAxis rangeAxis = new NumberAxis();
                rangeAxis.setLabel(displayName);
                rangeAxis.setRange(range);
                xyPlot.setRangeAxis(rangeAxis);
                xyPlot.mapDatasetToRangeAxis(i, 0);
                rangeAxis.setFixedAutoRange(range.getUpperBound() - range.getLowerBound());
                axisChanged(new AxisChangeEvent(xyPlot.getRangeAxis()));
            }
        }

        // Applied once after all axes exist, so both the domain zoom and the range zoom find their
        // axes in place.
        xyPlot.applyZoom();
        freeChart = createFreeChart(chart);
        freeChartPanel = new CrossImpactChartPanel(freeChart, chart, editorFrame);
        freeChartPanel.setEnabled(true);
        freeChartPanel.setHorizontalZoom(true);
        freeChartPanel.setVerticalZoom(true);
        // hand freeChartPanel to popupMenu
        popupMenu.setChartPanel(freeChartPanel);

        // ChartPanel ignores right-button presses, so popups on the chart area come only from this
        // listener.
        freeChartPanel.addMouseListener(popupListener);

        subtitleLabel = new EditableLabel(false);
        subtitleLabel.setBackground(GuiUtilities.BACKGROUND);
        subtitleLabel.setHorizontalAlignment(JTextField.CENTER);
        subtitleLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, EditableLabel.fontSize));
        subtitleLabel.addMouseListener(mouseHandler);
        subtitleLabel.addMouseMotionListener(mouseHandler);
        subtitleLabel.addPropertyChangeListener(subtitleListener);
        subtitleLabel.addMouseListener(popupListener);

        // The previous center panel is removed first, so repeated calls replace the chart instead
        // of adding a second one.
        if (centerPanel != null) {
            mainPanel.remove(centerPanel);
        }
        centerPanel = new JPanel(new BorderLayout());

        centerPanel.add(subtitleLabel, BorderLayout.NORTH);
        centerPanel.add(freeChartPanel, BorderLayout.CENTER);

        // add without a constraint places centerPanel in BorderLayout.CENTER.
        mainPanel.add(centerPanel);

        setColors();
        refresh(null);
        setTitle();
    }

    /** Removes the project listeners of the current plot's renderers, which are dropped with it. */
    private void disposeRenderers() {
        // The null check in the loop condition makes this a no-op before the first plot has been
        // built.
        for (int i = 0; xyPlot != null && i < xyPlot.getDatasetCount(); i++) {
            if (xyPlot.getRenderer(i) != null) {
                ((CurveGroupRenderer) xyPlot.getRenderer(i)).dispose();
            }
        }
    }

    /** Also removes the listeners that setAbstraction and createXYPlot put on the project. */
    @Override
    public void dispose() {
        super.dispose();
        if (chart != null && chart.getAncestorByClass(Project.class) != null) {
            ((Project) chart.getAncestorByClass(Project.class)).removePropertyChangeListener(propertyListener);
        }
        disposeRenderers();
    }

    @Override
    public void axisChanged(AxisChangeEvent axisChangeEvent) {
    	/* do nothing */
    }

    /**
     * The plot is refreshed only when the chart refers to a simulation and its curve group has at
     * least one curve. Otherwise the previous plot stays as drawn.
     */
    private void doTheUpdate() {
		Simulation sim = (Simulation) chart.getRef();
		if (sim != null && chart != null && chart.getCurveGroup() != null && chart.getCurveGroup().getRefs().size() > 0) {
			handlePlotUpdate();
		}
	}

    @Override
    public void refresh(Object notifier) {
        // freeChartPanel is null until the first createXYPlot, so a refresh that arrives earlier
        // does nothing.
        if (freeChartPanel != null) {
            freeChartPanel.revalidate();
            freeChartPanel.repaint();
        }
    }

    /**
     * A listener that makes it possible to resize the chart by hand.
     */
    protected class ResizeListener extends MouseAdapter implements MouseMotionListener {

        /**
         * resizing is true only between a press and a release on the grip. pressPoint keeps the
         * press position in the grip's own coordinates.
         */
        protected boolean resizing = false;
        protected Point pressPoint;

        @Override
        public void mouseDragged(MouseEvent mouseEvent) {
            if (resizing) {
                // The offsets are measured from the press point, not from the previous drag event.
                int dx = mouseEvent.getX() - pressPoint.x;
                int dy = mouseEvent.getY() - pressPoint.y;

                int newWidth = chart.getWidth() + dx;
                int newHeight = chart.getHeight() + dy;
                // Each side is held to at least 100. For example, a width of 300 dragged by -250
                // gives 50, which becomes 100.
                if (newWidth < 100) newWidth = 100;
                if (newHeight < 100) newHeight = 100;
                // Each drag event opens its own undo transaction, and the zoom reset and the new
                // size are recorded inside it.
                UndoTransaction transaction = chart.getStorage().b("UndoableEdit.resizeChart", false);
                try {
                	resetZoom();
                    chart.setWidth(newWidth);
                    chart.setHeight(newHeight);

                } catch (Throwable t) {
                    // Any failure rolls back the zoom reset and size change. The finally block
                    // always ends the transaction.
                    transaction.rollback(t, "ChartControl.resizeChart");
                } finally {
                    transaction.end();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            resizing = true;
            pressPoint = e.getPoint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            resizing = false;
        }
    }
}
