/*
 * Abstract base that leaves evaluate to subclasses; matches accepts type 1 at every position from
 * 1 upward.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Base for functions taking one or more number operands.
 */
public abstract  class VarArgTerm extends AbstractTerm {

	@Override
	public abstract double evaluate(ModelState s);

	@Override
	public int arity() {
		return 1;
	}

	@Override
	public boolean matches(int i, int type) {
		if (i >= 1 && type == 1)
			return true;
		return false;
	}

	public boolean allowsType(int argcount) {
		// A count of 0 is rejected; 1 and more pass.
		if (argcount > 0)
			return true;
		else
			return false;
	}

	public int getKind() {
		return 0;
	}

}
