package de.fenmedor.methods.term;

/**
 * The inverse tangent function.
 * 
 */
final class ArctanTerm extends UnaryFunctionTerm {

	/**
	 * Applies Math.atan to the value.
	 */
	protected double applyFunction(double x) {
		return Math.atan(x);
	}

}
