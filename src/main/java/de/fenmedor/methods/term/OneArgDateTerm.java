/*
 * Abstract term base that leaves evaluate to subclasses; it accepts exactly one argument, and
 * matches only position 1 with type 4.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Base for functions with one argument of type 4.
 */
public abstract  class OneArgDateTerm extends AbstractTerm {

	@Override
	public abstract double evaluate(ModelState s);

	@Override
	public int arity() {
		return 4;
	}

	@Override
	public boolean matches(int i, int type) {
		if (i == 1 && type == 4)
			return true;
		return false;
	}

	public boolean allowsType(int argcount) {
		// Every count but 1, including 0, returns false.
		switch (argcount) {
		case 1:
			return true;
		}
		return false;
	}

	public int getKind() {
		return 1;
	}


}
