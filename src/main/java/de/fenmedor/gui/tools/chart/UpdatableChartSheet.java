/*
 * Sheet tool and scroll pane host that adds a parameterless update method.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetTool;

public interface UpdatableChartSheet extends SheetTool, ScrollPaneHost {

	public void update();

}
