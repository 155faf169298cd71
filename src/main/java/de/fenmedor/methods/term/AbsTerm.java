package de.fenmedor.methods.term;

/**
 * Returns the absolute value of given term.
 * 
 */
final class AbsTerm extends UnaryFunctionTerm {

	/**
	 * Applies Math.abs to the value.
	 */
	protected double applyFunction(double x) {
		return Math.abs(x);
	}
}
