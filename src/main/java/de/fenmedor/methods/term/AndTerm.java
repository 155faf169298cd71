package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Boolean 'and': Result is<br>
 * <ul>
 * <li>the second argument if the first argument equals 1, and
 * <li>0 otherwise.
 * </ul>
 * 
 */
public final class AndTerm extends AbstractTerm {

	/**
	 * The second argument if the first argument equals 1, otherwise 0.
	 * 
	 */
	public double evaluate(ModelState state) {
		double a = args[0].evaluate(state);
		// Only an exact 1 counts as true, and the second argument is evaluated only then. For
		// example, 0.999 gives 0.
		if (a == 1) {
			// second arg only if a=1
			return args[1].evaluate(state);
		} else {
			return 0d;
		}
	}

	public int arity() {
		return 4;
	}

	public boolean matches(int q, int r) {
		// The pairs (1,4) and (2,4) are accepted.
		return (q == 1 && r == 4) || (q == 2 && r == 4);
	}
	
   public int getKind() {
      return 2;
   }
   
   public boolean allowsType(int ofType) {
      return ofType == 2;
   }
}
