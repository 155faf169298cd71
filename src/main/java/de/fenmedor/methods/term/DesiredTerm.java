/*
 * Looks up the time series marked "desired" on a factor and returns its value at the state's
 * current time. With no argument the term's own factor is used, and with one argument, which must
 * be a variable reference, the factor named by it. A missing factor or series yields NaN.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.XYSeries;

/**
 * Returns desired value for given factor.
 * 
 */
public class DesiredTerm extends AbstractTerm {

	public int arity() {
		return 1;
	}

	public boolean matches(int q, int r) {
		return (q == 1 && r == 1);
	}

	// gib tag, der den fehler im editor (expression) anzeigt.
	public String getTag() {
		// A null result means the arguments are valid; more than one argument, or a first argument
		// that is not a variable reference, yields a localized error text.
		if (args.length > 1)
			return I18N.get("Errors")
					.getString("DesiredTerm.param0_must_be_variableTerm");
		else if (args.length == 1) {
			if (!(args[0] instanceof VariableTerm))
				return I18N.get("Errors")
						.getString("DesiredTerm.param0_must_be_variableTerm");
			else
				return null;
		} else
			return null;
	}

	public boolean allowsType(int t) {
		return t == 0 || t == 1;
	}

	public int getKind() {
		// The kind equals the argument count: 0 for the term's own factor, 1 with a reference.
		return args.length;
	}

	/**
	 * Returns true, if body term depends on that factor.
	 */
	public boolean dependsOn(Factor f) {
		if (args.length == 0)
			return false;
		return args[0].dependsOn(f);
	}

	public double evaluateWithoutContext() {
		throw new IllegalArgumentException(
				"need a IModelState to evaluate VariableTerm");
	}

	public double evaluate(ModelState state) {
		ISimulation sim = state.getSimulation();
		Factor f = null;
		if (args.length == 0) { // sollwert des akt. faktors
			f = getFactor();
		} else { // sollwert des referenzierten faktors
			// The cast requires a variable reference, which getTag checks; any other argument type
			// fails here.
			f = sim.getFactorByName(((VariableTerm) args[0]).factorName);
		}

		if (f == null)
			return Double.NaN;

		XYSeries soll = f.getXYSeriesWithType("desired");

		if (soll == null)
			return Double.NaN;

		return soll.getValue(state.getTime());
	}

}
