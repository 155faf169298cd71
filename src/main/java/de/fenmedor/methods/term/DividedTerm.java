package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * This term represents a fraction of its arguments, divided from left to
 * right.
 * 
 */
final class DividedTerm extends PredicateTerm {

	public boolean allowsType(int t) {
		// A sequence needs a type above 1. Otherwise any type above 0 is accepted.
		return t > (isSequence() ? 1 : 0);
	}

	/**
	 * left to right.
	 * <p>
	 * If only one argument is specified, the result is the reciprocal.
	 * </p>
	 * 
	 */
	public double evaluate(ModelState state) {
		double firstArg = args[0].evaluate(state);
		// reciprocal
		if (args.length == 1) {
			// With one argument the result is the reciprocal. For example, 4 gives 0.25, and 0
			// gives Infinity.
			return 1 / firstArg;
		}

		double result = firstArg;
		// Division runs left to right. For example, 12,3,2 gives 2.
		for (int i = 1; i < args.length; i++) {
			result /= args[i].evaluate(state);
		}
		return result;
	}

}
