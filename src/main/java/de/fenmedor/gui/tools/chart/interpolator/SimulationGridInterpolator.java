/*
 * Pads a series that belongs to a model with a simulation, then interpolates it. For each
 * simulation step whose time is not yet an x value, it adds the point (time, 0) to the series. The
 * padded series then goes to a MidStepInterpolator, which does all the interpolation. A series
 * outside a model, or in a model without a simulation, passes through unchanged; a null series
 * clears the fields and is also passed to the delegate.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;

import java.util.Arrays;

/**
 * Ergänzt die Datenreihe um fehlende Simulations-Zeitpunkte (mit dem Wert 0) und
 * interpoliert anschließend mit einem MidStepInterpolator.
 */
public class SimulationGridInterpolator extends AbstractInterpolator {

	private final MidStepInterpolator midStepDelegate = new MidStepInterpolator();

	/**
	 * Index of the step after the last point added; each setData scans the grid from the start.
	 */
	private int lastFilledIndex = 0;

	public void setData(ChartData series) {
		if (series != null) {
			this.series = series;
			this.xValues = series.getXValues();
			this.yValues = series.getYValues();
			if (series instanceof Element2) {
				Model model = (Model) (((Element2) series).getAncestorByClass(Model.class));
				if (model != null) {
					ISimulation simulation = model.getSimulation();
					if (simulation != null) {
						// Any time unit other than "nounit" counts as calendar mode. Step i is
						// then startTime plus i of that unit, taken as a date's milliseconds;
						// otherwise it is startTime+i*step. For example, start 0, step 0.5 and i=3
						// give 1.5.
						boolean calendarMode = !"nounit".equals(model.getTimeUnit());
						double startTime = simulation.getStartTime();
						double step = simulation.getStepSize();

						double nextTime = startTime;
						for (int i = 0; i<simulation.getSimulationLength();i++){
							nextTime = nextTime + step;
							double currentTime;
							if (calendarMode) {
								currentTime = DateUtilities.addUnits(startTime, model.getTimeUnit(), i).getTime();
							} else {
								currentTime = startTime + i * step;
							}
							// The binary search needs xValues sorted and searches the array as it
							// was fetched before any padding.
							if (Arrays.binarySearch(xValues, currentTime) < 0) {
								lastFilledIndex = i + 1;
								series.addValue(currentTime, 0);
							}

						}
						this.yValues = series.getYValues();
					}
				}
			}
		} else {
			this.series = null;
			this.xValues = null;
			this.yValues = null;
		}
		// The delegate receives the series after padding, so its own x and y arrays come from the
		// padded series.
		midStepDelegate.setData(series);
	}


	public double interpolate(double x) {
		return midStepDelegate.interpolate(x);
	}


	public String getKey() {
		return "null";
	}

}
