package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.SimContext;

/**
 * Base for functions taking exactly two arguments of type 1.
 */
public abstract  class TwoArgDateTerm extends AbstractTerm {

	@Override
	public abstract double evaluate(SimContext s);

	@Override
	public int getArity() {
		return 4;
	}

	@Override
	public boolean acceptsArgs(int i, int type) {
		if (!(i == 1 || i == 2) || type != 1)
			return false;
		return true;
	}

	public boolean acceptsArgCount(int argcount) {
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
