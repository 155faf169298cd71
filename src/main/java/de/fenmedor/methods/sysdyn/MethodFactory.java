/*
 * Maps a method name to a solver instance and answers whether a simulation runs more than once,
 * through Monte Carlo draws or a range sweep. Both checks treat a null simulation as not
 * stochastic.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.model.elems.Simulation;

import java.util.logging.Logger;

/**
 * Decides which integration method to use and inspects the simulation
 * attributes.
 *
 */
public final class MethodFactory
{
    private static Logger logger = 
        Logger.getLogger(MethodFactory.class.getPackage().getName());
    
    private MethodFactory()
    {}
    
    /**
     * Names match the glossary keys that the solvers' getName use. A null or unknown name falls
     * back to a new Euler solver, so each call returns a fresh, non-null solver.
     */
    public static Solver createMethod(String name)
    {
        Solver method = null;
        if ("simple_Euler".equals(name))
        {
            method = new EulerMethod();
        }
        else if ("Runge_Kutta_2".equals(name))
        {
            method = new RungeKutta2Method();
        }
        else if ("Runge_Kutta_4".equals(name))
        {
            method = new RungeKutta4Method();
        }
        else
        {   // default
            method = new EulerMethod();
        }
        return method;
    }

    public static boolean hasMonteCarlo(Simulation simulation)
    {
        if (simulation == null)
        {
            return false;
        }
        // An amount of 1 means a single run, so only counts above 1 return true; zero or negative
        // amounts also give false.
        if (simulation.getMonteCarloAmount() > 1)
        {
            return true;
        }
        
        return false;
    }

    public static boolean hasRange(Simulation simulation)
    {
        if (simulation == null)
        {
            return false;
        }
        if (simulation.getRangeAmount() > 1)
        {
            return true;
        }
        
        return false;
    }

    public static boolean isStochastic(Simulation simulation)
    {
        if (hasMonteCarlo(simulation) || hasRange(simulation))
        {
            return true;
        }
        
        return false;
    }
}
