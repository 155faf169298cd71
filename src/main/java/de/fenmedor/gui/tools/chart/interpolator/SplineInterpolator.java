/*
 * Fits a cubic spline to the series and evaluates it at each x. It listens for changes on the
 * current series, detaching from the previous series first, and refits whenever that series
 * reports a change; events from any other series are ignored.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.util.math.CubicSpline;

public class SplineInterpolator extends AbstractInterpolator implements SeriesChangeListener {

	private CubicSpline spline = new CubicSpline(new double[0], new double[0], 0);


	public void setData(ChartData series) {
		// Without removal, a replaced series would keep notifying this interpolator and holding it
		// as a listener.
		if (this.series != null) {
			this.series.removeChangeListener(this);
		}
		super.setData(series);
		if (this.series != null) {
			this.series.addChangeListener(this);
		}

		// With no series, the spline gets empty arrays and length 0.
		if (xValues == null || yValues == null) {
			spline.setData(new double[0], new double[0], 0);
		} else {
			// starte berechnung
			spline.setData(xValues, yValues, series.getLength());
		}
	}

	public double interpolate(double x) {
		return spline.interpolate(x);
	}


	public void seriesChanged(SeriesChangeEvent event) {
		if (event.getSeries() == this.series) {
			spline.setData(this.series.getXValues(), this.series.getYValues(),this.series.getLength());
		}
	}

	public String getKey() {
		return "spline";
	}
}
