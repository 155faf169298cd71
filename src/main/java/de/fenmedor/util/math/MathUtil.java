/*
 * Rounding and formatting helpers for doubles, plus one geometry routine that turns an arrow's
 * control points into an outline string. Neither rounding method uses a fixed decimal scale: one
 * rounds to significant digits through powers of ten, and the other rounds to two decimals by
 * editing the plain text form of the number.
 */
package de.fenmedor.util.math;

import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Coord;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Allgemeine Mathematische Funktionen, vor allem für Rundungen
 *
 *
 */
public final class MathUtil {

	private static Logger logger = Logger.getLogger(MathUtil.class.getCanonicalName());

	private MathUtil() {
		// Utility-Klasse
	}

	/**
	 * Rundet einen double-Wert auf eine bestimmte Anzahl von Stellen.<br>
	 *
	 * @param value Wert der gerundet werden soll
	 * @param places
	 *            Anzahl signifikanter Stellen
	 *
	 * @return gerundeter Wert
	 */
	public static double roundToSignificant(double value, int places) {
		// Zero returns early because its logarithm is negative infinity. The sign is removed first
		// so that Math.round, which rounds halves upward, treats negative and positive values
		// alike.
		if (value == 0) return value;

		boolean isPositive = true;
		if (value < 0) {
			value = -value;
			isPositive = false;
		}
		// Example: 1234.5 with two places gives floor(log10) = 3 and shift = 10^(-3+2-1) = 0.01,
		// and round(12.345) / 0.01 = 1200.
		double shift = Math.pow(10, -(int) Math.floor(Math.log(value) / Math.log(10)) + places -1);
		double tmpResult = Math.round(value * shift) / shift;
		return isPositive ? tmpResult : -tmpResult;
	}

	/** Takes square root of sum of squares. */
	public static float hypot(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Rundet einen Wert anhand seiner Textdarstellung auf zwei Nachkommastellen
	 * @param value double
	 * @return double
	 */
	public static double roundDecimal (double value) {
		String trimmer = ".";
		String value_s = BigDecimal.valueOf(value).toPlainString();
		StringTokenizer tok = new StringTokenizer(value_s, trimmer);
		StringBuffer value_new = new StringBuffer();
		String preComma = "";
		String postComma = "";
		BigDecimal prePointValue = BigDecimal.ZERO;
		for (int j = 0; j < 2; j++) {
			if (j == 0) {
				preComma = tok.nextToken();
				prePointValue = new BigDecimal(preComma);
				value_new.append(preComma);
			} else if (j == 1 && tok.hasMoreTokens()) {
				postComma = tok.nextToken();
			}
		}
		// Only the third decimal digit decides the rounding, so 1.2349 becomes 1.23. A carry runs
		// through both digits into the integer part: 2.995 becomes 3.00, and -2.995 becomes -3.00
		// because a leading minus sign makes the carry subtract. Fractions shorter than three
		// digits are appended unchanged.
		if (postComma != null && postComma.length() >= 3) {
			int first = Integer.parseInt(postComma.substring(0,1));
			int second = Integer.parseInt(postComma.substring(1,2));
			int last = Integer.parseInt(postComma.substring(2,3));
			if (last >= 5) {
				if (second == 9) {
					second = 0;
					if (first == 9) {
						first = 0;
						value_new = new StringBuffer();
						prePointValue = preComma.startsWith("-") ? prePointValue.subtract(BigDecimal.ONE) : prePointValue.add(BigDecimal.ONE);
						value_new.append(prePointValue);
					} else {
						first = first + 1;
					}
				} else {
					second = second + 1;
				}
			}
			value_new.append(trimmer);
			value_new.append(first);
			value_new.append(second);
		} else if (postComma != null) {
			value_new.append(trimmer);
			value_new.append(postComma);
		}
		return new Double(value_new.toString()).doubleValue();
	}

	/**
	 * Formatiert einen double-Wert
	 * @param value double-Wert
	 * @return String
	 */
	public static String formatNumber(double value) {
		// This uses the default locale, so grouping and decimal separators differ between systems.
		NumberFormat formatter = NumberFormat.getInstance();
		return formatter.format(value);
	}

	/**
	 * navcoords für den Pfeil berechnen:
	 * Umriss aus Punkten beidseits der Spline im festen Abstand
	 *
	 */
	public static void computeNavigationCoords(Arrow arrow) {
		List coords = arrow.getCoords();
		double[] x = new double[coords.size()];
		double[] y = new double[coords.size()];
		for(int i=0;i<coords.size();i++) {
			x[i] = ((Coord)coords.get(i)).getXpos();
			y[i] = ((Coord)coords.get(i)).getYpos();
		}
		Spline2D spline = new Spline2D(x, y);
		double stepsize = 0.02;
		int border = 20;
		//Hin-Pfad
		StringBuffer result = new StringBuffer();
		int p1x, p1y;
		// Each sample takes the unit normal (dy, -dx)/|d| and moves the spline point 20 units
		// along it. Coordinates are truncated to int and written as x,y, pairs, each followed by a
		// comma, including the last.
		for (double parameter = 0.0; parameter < 1; parameter += stepsize ) {
			double[] point = spline.getPoint(parameter);
			double yy = -spline.getDy(parameter);
			double xx = spline.getDx(parameter);
			double betrag = Math.sqrt(yy*yy + xx*xx);
			yy = yy/betrag;
			xx = xx/betrag;
			p1x = (int)(point[0] - border*yy);
			p1y = (int)(point[1] - border*xx);
			result.append(p1x+","+p1y+",");
		}
		//Rück-Pfad
		double parameter = 1-stepsize;
		// The return path walks back from 1 - stepsize with the opposite offset, so the pairs
		// trace a closed outline around the curve.
		while (parameter > 0) {
			double[] point = spline.getPoint(parameter);
			double yy = -spline.getDy(parameter);
			double xx = spline.getDx(parameter);
			double betrag = Math.sqrt(yy*yy + xx*xx);
			yy = yy/betrag;
			xx = xx/betrag;
			p1x = (int)(point[0] + border*yy);
			p1y = (int)(point[1] + border*xx);
			result.append(p1x+","+p1y+",");
			parameter -= stepsize;
		}
		arrow.setNavcoords(result.toString());
	}

}
