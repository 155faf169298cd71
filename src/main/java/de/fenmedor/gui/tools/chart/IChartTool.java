package de.fenmedor.gui.tools.chart;

/**
 * Type of the chart tool as the composition names it; the tool's members are reached through
 * ChartTool itself.
 */
public interface IChartTool {
}
