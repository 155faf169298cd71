/*
 * Resamples a model element's series onto its simulation's time grid and answers lookups through a
 * MidStepInterpolator. setData reads the series' x and y arrays. When the series sits under a
 * Model that has a simulation, it builds one x per simulation step, takes the y of an exact x
 * match or 0, and adds these points to the series. The fallback then gets the same series, after
 * the points are added.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.util.DateUtilities;

import java.util.Arrays;

/**
 * Interpolator, der die diskrete Loesung des Systems nachbildet.
 *
 */
public class SimulationResampler extends AbstractInterpolator {

	/**
	 * Answers every interpolate call; both setData and updateFallback hand it its series.
	 */
	private final MidStepInterpolator fallback = new MidStepInterpolator();

	public SimulationResampler() {
	}

	@Override
	public void setData(ChartData series) {
		if (series != null) {
			this.series = series;
			this.xValues = series.getXValues();
			this.yValues = series.getYValues();

			boolean transposition = false;
			if (series instanceof ModelElement) {
				Model model = (Model) ((ModelElement) series).getAncestorByClass(Model.class);
				if (model != null) {
					ISimulation simulation = model.getSimulation();
					if (simulation != null) {
						transposition = "nounit".equals(model.getTimeUnit());

						double startTime = simulation.getStartTime();
						double stepSize = simulation.getStepSize();
						double nextTime = startTime;

						// Both arrays hold one entry per simulation step, so a length of zero adds
						// two empty arrays.
						double[] newXValues = new double[simulation.getSimulationLength()];
						double[] newYValues = new double[simulation.getSimulationLength()];

						for (int time = 0; time < simulation.getSimulationLength(); time++) {
							nextTime += stepSize;

							double interpolationTime;
							// With time unit "nounit", step i is start plus i times the step size,
							// so start 0 and step 0.5 give 1.0 for i = 2. Otherwise addUnits
							// advances the start by i of the model's time units, and getTime gives
							// the x value.
							if (!transposition) {
								interpolationTime = DateUtilities.addUnits(startTime, model.getTimeUnit(), time).getTime();
							} else {
								interpolationTime = startTime + time * stepSize;
							}
							// Zeitpunkte ohne Eintrag in der Datenreihe erhalten den Wert 0
							int iDown = Arrays.binarySearch(xValues, interpolationTime);
							// Arrays.binarySearch needs xValues sorted ascending, and a negative
							// result means no x equals the step time exactly.
							if (iDown < 0) {
								newXValues[time] = interpolationTime;
								newYValues[time] = 0.0;
							} else {

								newXValues[time] = interpolationTime;
								newYValues[time] = series.getYValues()[iDown];
							}
						}
						try {
							series.addValues(newXValues, newYValues);
						} catch (ArrayIndexOutOfBoundsException ex) {
						}
						// Read again so yValues holds the series' values after addValues.
						yValues = series.getYValues();
					}
				}
			}
		} else {
			this.series = null;
			this.xValues = null;
			this.yValues = null;
		}
		// Runs on the null branch too, so the fallback is cleared along with this object's arrays.
		fallback.setData(series);
	}

	/**
	 * Repoints only the fallback, without resampling or touching this object's arrays.
	 */
	public void updateFallback(ChartData series) {
		fallback.setData(series);
	}

	@Override
	public double interpolate(double xValue) {

		return fallback.interpolate(xValue);
	}

	@Override
	public String getKey() {
		return "null";
	}

}
