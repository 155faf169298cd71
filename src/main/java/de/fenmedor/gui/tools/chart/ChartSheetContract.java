package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetTool;

/**
 * Chart sheet tools also expose a chart-to-curve-group map that can be rebuilt on demand.
 */
public interface ChartSheetContract extends SheetTool, ScrollPaneHost {

  /**
   * rebuilds the map of charts to their curve groups
   */
  public void refreshChartGroups();
}
