/*
 * Static numeric helpers: rounding to significant digits or to two decimals, a float vector
 * length, locale number formatting, and building an arrow's outline from its coordinates.
 * computeArrowCoords fits a ParametricSpline through the arrow's points. It walks the spline
 * forward on one side and backward on the other at a fixed offset, then stores the integer points
 * as one comma-separated string on the arrow. The private constructor keeps the class from being
 * instantiated.
 */
package de.fenmedor.util.math;

import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Coord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public final class MathUtils {

	private static Logger LOG = Logger.getLogger(MathUtils.class
	        .getCanonicalName());
	private static DecimalFormat INTEGER_FORMAT = new DecimalFormat("0");
	private static DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("00.0");
	private static DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");
	private static DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat("0.000");
	private static DecimalFormat FLEXIBLE_FORMAT = new DecimalFormat("0.0####");
	private static DecimalFormat SCIENTIFIC_FORMAT = new DecimalFormat("0.0##E0");

	private MathUtils() {
		super();
		// do not construct this class
	}

	/**
	 * Removes the sign, scales by a power of ten so the wanted digits sit left of the decimal
	 * point, rounds, scales back and restores the sign. Example: 1234.5 with 2 digits gives
	 * floor(log10) = 3, c = -3 + 2 - 1 = -2, 1234.5 * 0.01 = 12.345, rounded 12, divided by 0.01
	 * gives 1200.
	 */
	public static double roundSignificant(double expr, int signDigits) {
		double tmp;

		// Zero returns early because its logarithm is negative infinity.
		if (expr == 0) {
			return expr;
		}

		boolean positive = true;
		if (expr < 0) {
			expr = -expr;
			positive = false;
		}

		tmp = Math.log(expr);

		// c is the count of decimal places to keep; a negative c rounds to the left of the decimal
		// point.
		int c = -(int) Math.floor(tmp / Math.log(10.0)) + signDigits - 1;

		tmp = Math.pow(10.0, (double) c);

		tmp = Math.round(expr * tmp) / tmp;

		if (positive) {
			return tmp;
		} else {
			return -tmp;
		}

	}

	/**
	 * Squares are summed in float and only the square root is taken in double.
	 */
	public static float hypot(float x1, float y1) {
		float length;

		length = (x1 * x1) + (y1 * y1);
		length = (float) Math.sqrt(length);
		return length;
	}

	/**
	 * Adds half a hundredth and truncates through the int cast: 2.346 becomes 235.1, then 235,
	 * then 2.35.
	 */
	public static double roundTwoDecimals(double d) {
		return ((int) ((d + 0.005) * 100.0)) / 100.0;
	}

	/**
	 * Rounds in place; null or empty arrays are left alone.
	 */
	public static void roundAll(double[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = roundTwoDecimals(values[i]);
		}
	}

	/**
	 * Works on the plain decimal string. It keeps the integer part and rounds the fraction to two
	 * digits by looking only at its third digit, carrying into the second digit, the first digit
	 * and the integer part. Example: 3.996 gives fraction "996"; 6 >= 5, so 9 becomes 0, then 9
	 * becomes 0 and 3 becomes 4, giving "4.00". A fraction shorter than three digits is appended
	 * unchanged.
	 */
	public static double roundForDisplay(double value) {
		final String DOT = ".";
		String dbl = BigDecimal.valueOf(value).toPlainString();
		StringTokenizer st = new StringTokenizer(dbl, DOT);
		StringBuffer sb = new StringBuffer();
		long x = 0;
		String tmp = "";
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				String intPart = st.nextToken();
				x = Long.parseLong(intPart);
				sb.append(intPart);
			} else if (i == 1) {
				if (st.hasMoreTokens()) {
					tmp = st.nextToken();
				}
			}
		}
		int first = 0;
		int second = 0;
		int last = 0;
		if (tmp != null && tmp.length() >= 3) {
			first = Integer.parseInt(tmp.substring(0, 1));
			second = Integer.parseInt(tmp.substring(1, 2));
			last = Integer.parseInt(tmp.substring(2, 3));
			if (last >= 5) {
				// here, we are going to change something
				if (second == 9) {
					second = 0;
					if (first == 9) {
						first = 0;
						sb = new StringBuffer();
						// For a negative value the carry moves the integer part away from zero:
						// -2.996 gives -3.00.
						if (dbl.startsWith("-")) {
							x--;
						} else {
							x++;
						}
						sb.append(x);
					} else {
						first++;
					}
				} else {
					second++;
				}
			}
			sb.append(DOT);
			sb.append(first);
			sb.append(second);
		} else if (tmp != null) {
			sb.append(DOT);
			sb.append(tmp);
		}

		return new Double(sb.toString()).doubleValue();
	}

	/**
	 * Formats with the default locale's number format, a new instance per call.
	 */
	public static String formatNumber(double dbl) {
		NumberFormat s_zahlenDecimalFormat = NumberFormat.getInstance();
		return s_zahlenDecimalFormat.format(dbl);
	}

	public static void computeArrowCoords(Arrow arrow) {
		// set up our spline function
		List coords = arrow.getCoords();
		double[] X0 = new double[coords.size()];
		double[] Y0 = new double[coords.size()];
		for (int i = 0; i < coords.size(); i++) {
			X0[i] = ((Coord) coords.get(i)).getXpos();
			Y0[i] = ((Coord) coords.get(i)).getYpos();
		}
		ParametricSpline spline = new ParametricSpline(X0, Y0);
		StringBuffer navcoords = new StringBuffer();
		// 20 ist der projektionsfaktor -> 20 Pixel weit rechts und links von
		// der Spline-Funkton zeichnen...
		double projFactor = 20d;

		double p = 0d;
		// First pass runs t from 0 in steps of 0.02 while below 1, placing points on one side of
		// the curve.
		while (p < 1d) {
			double[] xy = spline.evaluate(p);
			// die normale auf die 1. Ableitung aufsuchen, rechts oder links -
			// egal ;-)
			double nx = -spline.getDy(p);
			// (-dy, dx) is the tangent turned by 90 degrees; dividing by its length makes it a
			// unit vector, so projFactor alone sets the offset distance.
			double ny = spline.getDx(p);
			// mache daraus einen 'echten' normalenvektor 'n'->Betrag=1
			double d = Math.sqrt(nx * nx + ny * ny);
			// und skaliere mit dem faktor auf die gewünschte länge
			nx /= d;
			ny /= d;

			int x1 = (int) (xy[0] - projFactor * nx);
			int y1 = (int) (xy[1] - projFactor * ny);

			// Every pair, including the last, is followed by a comma.
			navcoords.append(x1 + "," + y1 + ",");

			p += 2d / 100d;
		}
		// Second pass runs back from 0.98 on the opposite side, so the point list goes around the
		// curve as a closed outline.
		p = 98d / 100d;
		while (p > 0d) {
			double[] xy = spline.evaluate(p);
			// die normale auf die 1. Ableitung aufsuchen, rechts oder links -
			// egal ;-)
			double nx = -spline.getDy(p);
			double ny = spline.getDx(p);
			// mache daraus einen 'echten' normalenvektor 'n'->Betrag=1
			double d = Math.sqrt(nx * nx + ny * ny);
			// und skaliere mit dem faktor auf die gewünschte länge
			nx /= d;
			ny /= d;

			int x1 = (int) (xy[0] + projFactor * nx);
			int y1 = (int) (xy[1] + projFactor * ny);

			navcoords.append(x1 + "," + y1 + ",");

			p -= 2d / 100d;
		}

		arrow.setNavcoords(navcoords.toString());
	}
}
