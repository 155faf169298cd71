/*
 * Keeps a registry with one prototype interpolator per key, and hands out interpolators by key.
 * create never returns a registered prototype: it builds a new instance of the prototype's class
 * by reflection, so callers never share interpolator state. A null or blank key becomes "none",
 * and an unknown key gives a NoneInterpolator. setData caches the series and its x and y arrays
 * for the interpolate methods of subclasses; a null series clears all three. getLocalizedName
 * looks up "Interpolator." followed by the key in the GUI bundle.
 */
package de.fenmedor.gui.tools.chart.interpolator;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * En fact: Some abstract factory pattern introduced ;-)
 */
public abstract class AbstractInterpolator implements Interpolator {

	protected ChartData series;

	protected double[] xValues;
	protected double[] yValues;

	/**
	 * Maps each key to a prototype; create only reads the class of the prototype.
	 */
	private static HashMap interpolators = new HashMap();
	static {
		interpolators.put("none", new NoneInterpolator());
		interpolators.put("leftStep", new LeftStepInterpolator());
		interpolators.put("midStep", new MidStepInterpolator());
		interpolators.put("rightStep", new RightStepInterpolator());
		interpolators.put("linear", new LinearInterpolator());
		interpolators.put("constant", new ConstantInterpolator());
		interpolators.put("spline", new SplineInterpolator());
		// The key is the four-letter string "null", not a null reference; a null key resolves to
		// "none".
		interpolators.put("null", new SimulationGridInterpolator());
	}


	public void setData(ChartData series) {
		if (series != null) {
			this.series = series;
			this.xValues = series.getXValues();
			this.yValues = series.getYValues();
		} else {
			this.series = null;
			this.xValues = null;
			this.yValues = null;
		}
	}


	public abstract String getKey();

	public static List getKeys() {
		ArrayList results = new ArrayList(interpolators.keySet());
		Collections.sort(results);
		return results;
	}


	public static Interpolator create(String key) {
		if (key == null || "".equals(key.trim())) {
			key = "none";
		}

		Interpolator result = (Interpolator) interpolators.get(key);
		if (result == null) {
			result = new NoneInterpolator();
		}
		Class clazz=null;
		try {
			// Needs an accessible no-argument constructor; if that fails, the error becomes an
			// IllegalArgumentException that names the key.
			return (Interpolator) result.getClass().newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(I18N.get("Errors").getString("AbstractInterpolator.illegal.interpolator.{0}", key));
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(I18N.get("Errors").getString("AbstractInterpolator.illegal.interpolator.{0}", key));
		}
	}

	public String getLocalizedName() {
		return I18N.get("GUI").getString("Interpolator." + getKey());
	}

}
