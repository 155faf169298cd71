/*
 * A chart sheet that can redraw its curve plot and list the curves flagged as wrong.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.ISheet;

import java.util.ArrayList;

public interface IChartControl extends ISheet {

	void updateCurvePlot();
	
	ArrayList getWrongCurves();
}
