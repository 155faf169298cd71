/*
 * Keeps a running sum of the variable in the first argument, adding its value on each evaluate
 * call while the simulation time lies inside the window set by the second and third arguments.
 * Outside that window the sum resets to zero. validate checks the argument kinds and that start
 * does not exceed end. Within a model, it also requires constant bounds when the time unit is
 * "nounit" and date bounds otherwise. The sum lives in the instance, so results depend on calling
 * evaluate in time order on one instance.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;

public class Sumtotal2Term extends AbstractTerm {

	/**
	 * The running total carried between evaluate calls.
	 */
	private double accumulated = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.Term#allowsType(int)
	 */
	public boolean allowsType(int length) {
		switch (length) {
		case 3:
			return true;
		default:
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.Term#getKind()
	 */
	public int getKind() {
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.Term#arity()
	 */
	@Override
	public int arity() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.AbstractTerm#matches(int, int)
	 */
	@Override
	public boolean matches(int i, int type) {
		if (i >= 1 && i <= 3 && type == 1)
			return true;
		return false;
	}

	public String validate() {
		String result = null;
		if (!(args[0] instanceof VariableTerm))
			return I18N.get("Errors").getString("SumtotalTerm.param0_must_be_variableTerm");

		if (!((args[1] instanceof ConstTerm) || (args[1] instanceof DateTerm)))
			return I18N.get("Errors").getString("SumtotalTerm.param1_date_or_const");

		if (!((args[2] instanceof ConstTerm) || (args[2] instanceof DateTerm)))
			return I18N.get("Errors").getString("SumtotalTerm.param2_date_or_const");

		// Both bounds are evaluated without a model state, so a start of 5 with an end of 3 is
		// rejected here.
		if (args[1].evaluateWithoutContext() > args[2].evaluateWithoutContext())
			return I18N.get("Errors").getString("SumtotalTerm.param2_greater_param1");

		Factor currentFactor = getFactor();
		// Without an owning factor the time-unit check is skipped, and the arguments pass on kind
		// and order alone.
		if (currentFactor != null) {
			Model model = (Model) currentFactor.getAncestorByClass(Model.class);
			String tu = model.getSimulation().getTimeUnit();
			if ("nounit".equals(tu)) {
				if (args[2] instanceof DateTerm || args[1] instanceof DateTerm)
					return I18N.get("Errors").getString("SumtotalTerm.use_numbers");
			} else {
				if (args[2] instanceof ConstTerm || args[1] instanceof ConstTerm)
					return I18N.get("Errors").getString("SumtotalTerm.use_dates");
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.AbstractTerm#evaluate(de.fenmedor.methods.sysdyn.ModelState)
	 */
	@Override
	public double evaluate(ModelState context) {
		double time = context.getTime();
		// With no simulation the result is NaN and the accumulator is left untouched.
		if (context.getSimulation() == null) {
			return Double.NaN;
		}
		double start = args[1].evaluateWithoutContext();
		double end = args[2].evaluateWithoutContext();

		// accumulate inside [start, end], restart from zero outside
		VariableTerm v = (VariableTerm) args[0];
		// Both bounds are inclusive: with start 2, end 4 and the variable at 10, times 2, 3 and 4
		// return 10, 20 and 30, and time 5 returns 0.
		if (time >= start && time <= end) {
			accumulated += v.evaluate(context);
		} else {
			accumulated = 0;
		}
		return accumulated;
	}
}
