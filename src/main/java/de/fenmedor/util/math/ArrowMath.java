package de.fenmedor.util.math;

/**
 * Rounds and formats the values shown beside diagrams and charts.
 */
public final class ArrowMath {

	private ArrowMath() {
	}

	/**
	 * Rounds value to the given number of significant places.
	 */
	public static double round(double value, int places) {
		return MathUtil.roundToSignificant(value, places);
	}

	/**
	 * The value rounded to the given number of significant places, as text.
	 */
	public static String format(double value, int places) {
		// String.valueOf keeps the double form: 1200 prints as "1200.0", and magnitudes from 10^7
		// up or below 10^-3 use E notation.
		return String.valueOf(round(value, places));
	}
}
