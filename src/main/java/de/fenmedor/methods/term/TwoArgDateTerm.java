/*
 * Abstract base that leaves evaluate to subclasses; allowsType accepts a count of exactly two.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Base for functions taking exactly two arguments of type 1.
 */
public abstract  class TwoArgDateTerm extends AbstractTerm {

	@Override
	public abstract double evaluate(ModelState s);

	@Override
	public int arity() {
		return 4;
	}

	@Override
	public boolean matches(int i, int type) {
		// Only positions 1 and 2 with type 1 pass; position 0 or 3, or type 2, returns false.
		if (!(i == 1 || i == 2) || type != 1)
			return false;
		return true;
	}

	public boolean allowsType(int argcount) {
		switch (argcount) {
		case 2:
			return true;
		default:
			return false;
		}
	}

	public int getKind() {
		return 2;
	}

	

}
