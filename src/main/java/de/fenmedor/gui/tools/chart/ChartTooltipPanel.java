package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.chart.renderer.TooltipBarRenderer;
import de.fenmedor.model.elems.Chart;

import java.awt.event.MouseEvent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class ChartTooltipPanel extends ChartPanel {

    private Chart chart;

    /**
     * Creates a panel for the given chart.
     *
     * @param chart jfreechart
     */
    public ChartTooltipPanel(JFreeChart chart) {
        super(chart);
    }

    /**
     * Sets the chart.
     *
     * @param chart The chart to set
     */
    public void setChart(Chart chart) {
        this.chart = chart;
    }

    /* (non-Javadoc)
     * @see org.jfree.chart.ChartPanel#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public String getToolTipText(MouseEvent me) {
        // This overrides the standard
        // ChartPanel.getToolTipText() method
        // and is called by the tooltip handling methods of JComponent.
        // This implementation asks the renderer
        // for a tooltip at the mouse position and
        // falls back to the chart's description.
        int mouseX = me.getX();
        int mouseY = me.getY();

        // The plot is dereferenced for the axis conversions before the null check below, so that
        // check cannot prevent a failure here.
        final XYPlot plot = getChart().getXYPlot();

        // Mouse pixel coordinates are converted into data values on the domain and range axes,
        // using the scaled data area so the result matches the zoomed drawing.
        double xx = plot.getDomainAxis().java2DToValue(mouseX,
                getScaledDataArea(), plot.getDomainAxisEdge());
        double yy = plot.getRangeAxis().java2DToValue(mouseY,
                getScaledDataArea(), plot.getRangeAxisEdge());

        if (plot == null) {
            return null;
        }

        // Without a model chart set through setChart no tooltip is shown at all.
        if (chart != null) {
            // Assumes the plot's renderer is a TooltipBarRenderer; any other renderer makes this
            // cast throw.
            TooltipBarRenderer renderer = (TooltipBarRenderer) plot.getRenderer();
            String tooltip = renderer.findTooltip(xx, yy);
            // No renderer tooltip at this point, so the chart description is shown instead; an
            // empty or null description yields no tooltip.
            if (tooltip == null) {
                String descr = chart.getDescription();
                if (descr != null && descr.length() != 0) {
                    StringBuffer html = new StringBuffer("<html>");
                    // Newlines become line breaks because the tooltip is rendered as HTML.
                    html.append(descr.replace("\n", "<br>"));
                    html.append("</html>");
                    return html.toString();
                } else {
                    return null;
                }
            } else {
                StringBuffer html = new StringBuffer("<html>");
                html.append(tooltip);
                html.append("</html>");
                return html.toString();
            }
        } else {
            return null;
        }
    }
}
