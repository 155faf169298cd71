package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.util.DateUtilities;

/**
 * Reads the value this term's own factor had one step or one time unit before the current time.
 */
public class ValueBeforeTerm extends AbstractTerm {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.Term#allowsType(int)
	 */
	public boolean allowsType(int length) {
		switch (length) {
		case 1:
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
		return 1;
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
		if (i == 1 && type == 1) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.fenmedor.methods.term.AbstractTerm#evaluate(de.fenmedor.methods.sysdyn.ModelState)
	 */
	@Override
	public double evaluate(ModelState context) {

		ISimulation simulation = context.getSimulation();
		String timeUnit = simulation.getTimeUnit();

		double currentTime = context.getTime();
		// this is the time to work with in the simseries:
		// the previous timevalue.
		double start;
		// Without a unit, one step size back; with a unit, one calendar unit back.
		if ("nounit".equals(timeUnit)) {
			// but a special case: no Timeunits in the model.
			// we can easily subtract numbers in this case
			start = currentTime - simulation.getStepSize();
		} else {
			// step back one time unit
			start = DateUtilities.addUnits(currentTime, timeUnit, -1.0).getTime();
		}

		double before = Double.NaN;
		// At the start time there is no earlier value, so the argument is evaluated instead.
		if (currentTime == simulation.getStartTime()) {
			before = args[0].evaluate(context);
		} else {
			Factor factor = getFactor();
			int montecarlo = simulation.getMonteCarloIndex();
			// Reads the series of the current Monte Carlo run; the time is one step or unit
			// earlier, so it must already have been recorded.
			before = factor.getSimSeries().getSeries(montecarlo).getValue(start);
		}

		return before;
	}
}
