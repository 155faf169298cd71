package de.fenmedor.util.math;

import java.awt.geom.Point2D;

/**
 * Objects of this class represent parametric splines. A parametric spline is a
 * spline function with a monotonic parameter, which, if used as a measure, can
 * be used to traverse the characteristic line.
 */
public class ParametricSpline {

	/** The function that describes the x-values of the spline. */
	private CubicSpline xSpline;

	/** The function that describes the y-values of the spline. */
	private CubicSpline ySpline;

	/** An array of cumulated distances to the individual points. */
	private double[] cumulative;

	/**
	 * Sum of the straight distances between consecutive points, not the arc length of the curve.
	 */
	private double totalLength;

	/**
	 * Creates a new parametric spline using the specified points for control
	 * points, using the cumulated distance between points as a parameter scale.
	 * 
	 * @param points
	 *            The 2D-points to use, cannot be <code>null</code>
	 */
	public ParametricSpline(Point2D[] points) {
		super();
		double[] xs = new double[points.length];
		double[] ys = new double[points.length];
		for (int i = 0; i < points.length; i++) {
			xs[i] = points[i].getX();
			ys[i] = points[i].getY();
		}

		computeParams(xs, ys);
	}

	/**
	 * Creates a new parametric spline using the given x- and y-values, using
	 * the cumulated distance between points as a parameter scale.
	 * 
	 * @param xs
	 *            The x values. Cannot be <code>null</code> and must have the
	 *            same length as <code>ys</code>.
	 * @param ys
	 *            The y values cannot be <code>null</code> and must have the
	 *            same length as <code>xs</code>.
	 * @throws IllegalArgumentException
	 *             If the <code>xs</code> and <code>ys</code> arguments have
	 *             different lengths.
	 */
	public ParametricSpline(double[] xs, double[] ys) {
		super();

		if (xs.length != ys.length) {
			throw new IllegalArgumentException("Both arrays must have"
					+ " the same length");
		}

		computeParams(xs, ys);
	}

	private void computeParams(double[] xs, double[] ys) {
		if (xs.length != ys.length) {
			throw new IllegalArgumentException(
					"Arrays must have the same length.");
		}

		// Example: points (0,0), (3,4), (3,10) have distances 5 and 6, so cumulative is 0, 5, 11
		// and total 11, normalized to 0, 0.4545 and 1.
		cumulative = new double[xs.length];
		totalLength = 0;
		// the first element
		// of our array is the
		// start point.
		for (int i = 0; i < cumulative.length; i++) {
			if (i == 0) {
				cumulative[0] = 0;
			} else {
				double dx = xs[i] - xs[i - 1];
				double dy = ys[i] - ys[i - 1];
				cumulative[i] = Math.sqrt(dx * dx + dy * dy);
				totalLength += cumulative[i];
				cumulative[i] += cumulative[i - 1];
			}
		}

		// normalize the cumulative lengths by dividing them through
		// the total length. The total length is the last element in
		// all arrays.
		for (int i = 0; i < cumulative.length; i++) {
			// If all points coincide, or there is only one point, totalLength is 0 and every
			// parameter becomes NaN.
			cumulative[i] = cumulative[i] / totalLength;
		}

		// Both splines share the parameter array; consecutive duplicate points produce equal
		// parameters for both.
		xSpline = new CubicSpline(cumulative, xs, xs.length);
		ySpline = new CubicSpline(cumulative, ys, ys.length);
	}

	/**
	 * Evaluates the parametric spline function for a specified position.
	 * 
	 * @param t
	 *            The parameter to solve for, must be between <code>0.0</code>
	 *            and <code>1.0</code>.
	 * @return The parametric function values as [x, y] for the specified value
	 *         of the parameter.
	 */
	public double[] evaluate(double t) {
		// A t outside 0..1 is extrapolated by the underlying splines.
		double[] values = new double[2];
		values[0] = xSpline.interpolate(t);
		values[1] = ySpline.interpolate(t);

		return values;
	}

	/**
	 * Returns the x coordinate of the 1st derivative of the vector function at
	 * position <code>t</code>.
	 * 
	 * @param t
	 *            the position on the spline function to use.
	 * @return x' at the given position.
	 */
	public double getDx(double t) {
		return xSpline.derivative(t);
	}

	/**
	 * Returns the y coordinate of the 1st derivative of the vector function at
	 * position <code>t</code>.
	 * 
	 * @param t
	 *            the position on the spline function to use.
	 * @return y' at the given position.
	 */
	public double getDy(double t) {
		return ySpline.derivative(t);
	}

	/**
	 * Returns the total length of the spline, computed as the sum of the
	 * distances between consecutive control points.
	 * 
	 * @return the total length of the spline. This is the value used as
	 *         divisor to get the normalized cumulated values.
	 */
	public double getLength() {
		return totalLength;
	}
}
