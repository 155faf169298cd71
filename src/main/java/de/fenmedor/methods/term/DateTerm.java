package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 *
 * Returns a term that consists of a certain number interpreted as a date/time.
 */
public class DateTerm extends AbstractTerm {
	
	public String toString() {
		// The string form and the value both come from the single argument.
		return args[0] + "";
	}
	
	public int arity() {
		return 1;
	}
	
	public boolean matches(int q, int r) {
		return q == 1;
	}

	public double evaluate(ModelState state) {
		// The argument is evaluated without context, so the state is ignored.
		return args[0].evaluateWithoutContext();
	}
	
	
	/**
	 * Allows only type 1.
	 */
	public boolean allowsType(int t) {
		return t == 1;
	}
	
	public int getKind(){
		return 1;
	}
}
