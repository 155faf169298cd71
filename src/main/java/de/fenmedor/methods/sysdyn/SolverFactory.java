/*
 * Maps a solver short name to a new Solver instance, tests whether a simulation uses Monte Carlo
 * runs, and logs factor details; all members are static and the private constructor blocks
 * instantiation.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A factory for the <tt>SolverMethod</tt>s.
 * 
 */
public final class SolverFactory {
	private static Logger logger;

	static {
		logger = Logger.getLogger(SolverFactory.class.getPackage().getName());
	}

	private SolverFactory() {
		super();
	}

	public static Solver create(String solverMethodShortName) {
		Solver m = null;
		// Unknown or null names fall back to the Euler method, so a Solver is always returned.
		if ("simple_Euler".equals(solverMethodShortName))
			m = new EulerMethod();
		else if ("Runge_Kutta_2".equals(solverMethodShortName))
			m = new RungeKutta2Method();
		else if ("Runge_Kutta_4".equals(solverMethodShortName))
			m = new RungeKutta4Method();
		else
			m = new EulerMethod();
		return m;
	}

	public static boolean isMonteCarlo(Simulation sim) {
		if (sim == null)
			return false;
		int a = sim.getMonteCarloAmount();
		// Only an amount above 1 counts as Monte Carlo; amounts of 1 or 0 and a null simulation
		// give false.
		if (a > 1)
			return true;
		return false;
	}

	/**
	 * Logs the factors of a simulation.
	 * 
	 * @param list
	 * @param name
	 */
	public static void logFactors(List list, String name) {
		logger.fine("Simulation: " + name);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			// Every list element is cast to Factor, so any other element type fails here; output
			// is logged at FINE level.
			Factor f = (Factor) it.next();
			logger.fine("Simulation: key=" + f.dfsIndex + " d=" + f.grayTime
					+ " f=" + f.blackTime + " # " + f.getName() + " = "
					+ f.getTerm());
		}
	}

}
