/*
 * Abstract base for time-unit terms: evaluate returns 1.0 whatever the model state, matches
 * accepts only position 0, and subclasses give their scale through getUnitFactor.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract  class TimeUnitTerm extends AbstractTerm {

	public abstract int getUnitFactor();

	@Override
	public double evaluate(ModelState s) {
		return 1.0;
	}

	@Override
	public int arity() {
		return 4;
	}

	@Override
	public boolean matches(int i, int type) {
		if (i != 0)
			return false;
		return true;
	}

	public boolean allowsType(int length) {
		switch (length) {
		case 0:
			return true;
		default:
			return false;
		}
	}

	public int getKind() {
		return 0;
	}
}
