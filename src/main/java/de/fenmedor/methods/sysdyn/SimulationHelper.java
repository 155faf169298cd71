/*
 * Utility holder that maps method names to numerical solvers and writes factor diagnostics to the
 * package logger.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Factor;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public final class SimulationHelper
{
  private static Logger logger = Logger.getLogger(SimulationHelper.class.getPackage().getName());

  private SimulationHelper()
  {
    
  }
  
  /**
   * Creates a Solver.
   * @param methodName name of a numerical method
   * @return return a numerical solver
   */
  public static Solver createSolver(String methodName)
  {
    Solver solver = null;
    // Unrecognised or null names fall through to the simple Euler solver, so a solver is always
    // returned.
    if("simple_Euler".equals(methodName)) solver = new EulerMethod();
    else if("Runge_Kutta_2".equals(methodName)) solver = new RungeKutta2Method();
    else if("Runge_Kutta_4".equals(methodName)) solver = new RungeKutta4Method();
    else solver = new EulerMethod();
    return solver;
  }

  /**
   * Logs the label n, then one line per factor at FINE level with its dfsIndex, grayTime,
   * blackTime, name and term; each element must be a Factor.
   */
  public static void logFactors( java.util.List factors, String n)
  {
    Factor factor;
    logger.fine("Simulation: "+n);
    Iterator iter = factors.iterator();
    while(iter.hasNext())
    {
      factor = (Factor) iter.next();
      logger.fine("Simulation: key=" + factor.dfsIndex + " d=" + factor.grayTime + " f=" + factor.blackTime + " # " + factor.getName() + " = " + factor.getTerm());
    }
  }
}
