package de.fenmedor.util.math;

import java.util.Arrays;

/**
 * Objects of this class represent an interpolation function using cubic
 * splines.
 */
public class CubicSpline {

	/** The known x values. */
	private double[] xs;

	/** The known y values. */
	private double[] ys;

	/**
	 * For segment i the spline is value + linear*dx + quad*dx^2 + cubic*dx^3, with dx = x - xs[i];
	 * each of the four arrays holds one of these terms per segment.
	 */
	private double[] valueCoeffs;

	private double[] linearCoeffs;

	private double[] quadCoeffs;

	private double[] cubicCoeffs;

	/** The number of actual points in the arrays. */
	private int pointCount;

	/**
	 * Creates a new spline with the specified number of known points.
	 * 
	 * @param xs
	 *            The x values.
	 * @param ys
	 *            The y values.
	 * @param points
	 *            The number of valid points in the xs/ys-Arrays.
	 */
	public CubicSpline(double[] xs, double[] ys, int points) {
		super();
		setData(xs, ys, points);
	}

	/**
	 * Set a new set of points for this <code>CubicSpline</code> instance.
	 * This also initializes the cubic splines.
	 * 
	 * @param xs
	 *            the x values to set.
	 * @param ys
	 *            the y values to set.
	 * @param points
	 *            the number of valid points in the xs/ys-Arrays.
	 */
	public void setData(double[] xs, double[] ys, int points) {
		this.xs = xs;
		this.ys = ys;
		this.pointCount = points;
		// With fewer than two points the coefficient arrays are never built, so only the early
		// returns in interpolate and derivative may touch such a spline.
		if (pointCount > 1) {
			computeCoefficients();
		}
	}

	/**
	 * Solves the equation for x and returns the resulting y.
	 * 
	 * @param x
	 *            the x value to interpolate. Must not be NaN.
	 * 
	 * @return the interpolated, or extrapolated y value, or NaN if this
	 *         CubicSpline contains no points, or just one point and the point
	 *         is different from x.
	 */
	public double interpolate(double x) {
		if (pointCount == 0) {
			return Double.NaN;
		}

		if (pointCount == 1) {
			if (xs[0] == x) {
				return ys[0];
			} else {
				return Double.NaN;
			}
		}
		// it seems that our Arrays are sorted in ascending order
		// thus, we can use Array.binarySearch
		int index = Arrays.binarySearch(xs, 0, pointCount, x);
		if (index > 0) {
			// index is the index of y we are looking for
			return ys[index];
		} else {
			// we have to interpolate
			// set index to the next smaller x value
			index = -(index + 1) - 1;
			if (index < 0) {
				// x lies before the first point; continuing would cause an
				// ArrayIndexOutOfBoundsException, so use the first y value.
				return ys[0];
			}

			// set dx to the distance between x and the control point
			double dx = x - xs[index];
			// Horner form of the segment polynomial; it needs three multiplications instead of
			// computing the powers of dx.
			return ((cubicCoeffs[index] * dx + quadCoeffs[index]) * dx
					+ linearCoeffs[index]) * dx + valueCoeffs[index];
		}
	}

	/**
	 * Returns the first derivative of the spline function at position x.
	 * 
	 * @param x
	 *            The position to use.
	 * @return The value of the derivative at x, or 0 if there is no
	 *         derivative for x.
	 */
	public double derivative(double x) {
		if (pointCount == 0 || pointCount == 1) {
			return 0;
		}

		int index = Arrays.binarySearch(xs, 0, pointCount, x);
		if (index == -1) {
			return 0;
		}

		if (index < 0) {
			// we have to interpolate
			// set index to the next smaller x value
			index = -(index + 1) - 1;
		}

		// Derivative of the same segment polynomial: linear + 2*quad*dx + 3*cubic*dx^2.
		double dx = x - xs[index];
		return linearCoeffs[index] + 2 * quadCoeffs[index] * dx + 3
				* cubicCoeffs[index] * dx * dx;
	}

	private void computeCoefficients() {
		valueCoeffs = new double[pointCount];
		linearCoeffs = new double[pointCount];
		quadCoeffs = new double[pointCount];
		cubicCoeffs = new double[pointCount];

		// With two points only segment 0 exists and quad and cubic stay 0, giving a straight line;
		// for (0,0) and (2,4), linear is 2.
		if (pointCount == 2) {
			// linear interpolation
			valueCoeffs[0] = ys[0];
			linearCoeffs[0] = (ys[1] - ys[0]) / (xs[1] - xs[0]);
			valueCoeffs[1] = ys[1];
			return;
		}
		// xs must be strictly increasing; equal neighbours give h = 0 and a division by zero
		// below.
		double[] h = new double[pointCount - 1];

		// initialize delta(x) -> h = xi+1 - xi, and i, where i = 1 ... n-1
		// and trivial a Values
		// a(0) -> a(n-1) = y0 -> yn-1
		for (int i = 0; i < pointCount - 1; i++) {
			valueCoeffs[i] = ys[i];
			h[i] = xs[i + 1] - xs[i];
		}
		valueCoeffs[pointCount - 1] = ys[pointCount - 1];

		// initialize Matrix and rng. Now, we have to
		// solve the following equation:
		// Ax = B
		//
		// The Matrix is specially arranged:
		// e.g. for 5 points:
		// [hn 2*(hn+h n+1) 0 0 0 3(a n+2 - a n+1)/(h n+1 -(a n+1 - an)/hn]
		// [0 0 hn+1 2*(hn+1+hn+2) 0 3(a n+3 - a n+2)/(h n+2 -(a n+2 - a
		// n+1)/hn+1]
		//
		// we use a tridiagonal matrix.
		double[][] A = new double[pointCount - 2][pointCount - 2];
		double[] rhs = new double[pointCount - 2];
		for (int i = 0; i < pointCount - 2; i++) {
			rhs[i] = 3 * ((ys[i + 2] - ys[i + 1]) / h[i + 1] - (ys[i + 1] - ys[i])
					/ h[i]);
			A[i][i] = 2 * (h[i] + h[i + 1]);
			if (i > 0)
				A[i][i - 1] = h[i];
			if (i < pointCount - 3)
				A[i][i + 1] = h[i + 1];
		}
		// Solved in place: afterwards rhs holds the solution and A has been overwritten.
		solveTridiagonal(A, rhs);

		// Finally, get the coeffs. The quadratic coefficients come from the
		// solved equation, the linear and cubic ones are derived from them.
		for (int i = 0; i < pointCount - 2; i++) {
			quadCoeffs[i + 1] = rhs[i];
			linearCoeffs[i] = (valueCoeffs[i + 1] - valueCoeffs[i]) / h[i]
					- (2 * quadCoeffs[i] + quadCoeffs[i + 1]) / 3 * h[i];
			cubicCoeffs[i] = (quadCoeffs[i + 1] - quadCoeffs[i]) / (3 * h[i]);
		}

		// The last segment is handled here because the loop above covers only indices up to
		// pointCount-3.
		linearCoeffs[pointCount - 2] = (valueCoeffs[pointCount - 1] - valueCoeffs[pointCount - 2])
				/ h[pointCount - 2]
				- (2 * quadCoeffs[pointCount - 2] + quadCoeffs[pointCount - 1])
				/ 3 * h[pointCount - 2];
		cubicCoeffs[pointCount - 2] = (quadCoeffs[pointCount - 1] - quadCoeffs[pointCount - 2])
				/ (3 * h[pointCount - 2]);
	}

	/**
	 * Solves a tridiagonal Matrix A. The algorithm is a Gaussian elimination
	 * specialized for tridiagonal matrices; the solution is stored in rhs.
	 */
	private void solveTridiagonal(double A[][], double[] rhs) {
		// Elimination without pivoting; this needs nonzero diagonal entries, which 2*(h[i]+h[i+1])
		// provides when all h are positive.
		int n = rhs.length;

		int i;
		// OBEN-RECHTS-DREIECK-MATRIX ERZEUGEN
		for (i = 1; i < n; i++) {
			A[i][i - 1] = A[i][i - 1] / A[i - 1][i - 1];
			A[i][i] = A[i][i] - A[i - 1][i] * A[i][i - 1];
			rhs[i] -= A[i][i - 1] * rhs[i - 1];
		}

		// Ab hier nur Rückwärtseinsetzen
		rhs[n - 1] = rhs[n - 1] / A[n - 1][n - 1];
		// bearbeite von rechts -> links im Vektor b
		// -> löst Gleichungssystem von unten nach oben auf.
		for (i = rhs.length - 2; i >= 0; i--) {
			rhs[i] = (rhs[i] - A[i][i + 1] * rhs[i + 1]) / A[i][i];
		}
	}

}
