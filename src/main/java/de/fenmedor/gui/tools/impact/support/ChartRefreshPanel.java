package de.fenmedor.gui.tools.impact.support;

import java.awt.event.MouseEvent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class ChartRefreshPanel extends ChartPanel {
	/**
	 * Kept alongside the copy held by ChartPanel so the tool tip path can fire a change on the
	 * same chart.
	 */
	private JFreeChart chart;

	public ChartRefreshPanel( JFreeChart chart ) {
		super( chart );
		this.chart = chart;
	}

	/**
	 * Overridden method. We refresh the chart before the tool tip is shown.
	 * @param event MouseEvent
	 * @return String
	 */
	@Override
	public String getToolTipText( MouseEvent event ) {
		// Firing a chart change first makes the tool tip text come from a freshly redrawn chart
		// rather than the last painted state.
		chart.fireChartChanged();
		return super.getToolTipText( event );
	}
}
