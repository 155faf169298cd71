/*
 * Measures how strongly factors influence one another and searches dependency graphs for paths.
 * Edge sensitivities come from finite differences at the current state. Path searches run backward
 * through dependencies, growing each path at its front. Path weights and normalized weights
 * combine edge sensitivities with factor values, and path weights are written back into the model
 * state.
 */
package de.fenmedor.methods.sysdyn;

import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Simulation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for sensitivity computation and setup.
 */
public final class Sensitivities
{
  private Sensitivities()
  {
  }
  
  /**
   * Returns one value per edge, in the list's order; each edge must be an Interaction between
   * Factors. Edges whose source factor has no dependencies keep 0.
   */
  public static double[] computeSensitivities(ModelState context, List edges)
  {
    context.computeValues();
    double[] sensitivities = new double[edges.size()]; // 0 by default

    Simulation simulation = (Simulation)context.getSimulation();

    Factor[] factors = new Factor[simulation.getNumberOfFactors()];
    for (int i = 0; i < factors.length; i++)
    {
      factors[i] = simulation.getFactor(i);
    }
    double[] base = getFactorValues(context);
    double[] variator = base.clone();
    // Forward-difference step: only the source factor's entry moves. For a target term 3x at x =
    // 2, the quotient is (6.00003 - 6) / 0.00001 = 3.
    double delta = 0.00001;
        
    int i = 0;
    for (Iterator its = edges.iterator(); its.hasNext(); )
    {
      double gradient = 0.0;
      Interaction link = (Interaction)its.next();
      Factor leftSideFactor = (Factor)link.getFrom();
      Factor rightSideFactor = (Factor)link.getTo();
      if (!leftSideFactor.getDependencies().isEmpty())
      {
        variator[simulation.getIndexFor(leftSideFactor)] += delta;

        if ("flow".equals(link.getType()))
        {
          gradient = link.getPolarity();
        } 
        else
        {
          // difference quotient of the target term
          gradient = (rightSideFactor.getTerm().evaluateSimulation(simulation, factors, variator, context.getTime(), true) - 
              rightSideFactor.getTerm().evaluateSimulation(simulation, factors, base, context.getTime(), true)) / delta;

        }

        // Undoes the shift so the next edge sees the base values with only its own source moved.
        variator[simulation.getIndexFor(leftSideFactor)] -= delta;
      }
      sensitivities[i++] = gradient;
    }
    
    return sensitivities;
  }

  private static double[] getFactorValues(ModelState context)
  {
    ISimulation simulation = context.getSimulation();
    double[] values = new double[simulation.getNumberOfFactors()];
    for (int i = 0; i < simulation.getNumberOfFactors(); i++)
    {
      simulation.getFactor(i);
      values[i] = context.getValue(i);
    }
    return values;
  }

  /**
   * Breadth-first search from the factor's incoming edges. A path ends once its head is a level;
   * otherwise one extended copy is queued for each dependency of the head. Each returned path has
   * a level as its first factor.
   */
  public static List findLevelPaths(Factor factor) 
  {
    List levelPaths = new ArrayList();
    List pathsToExtend = new ArrayList();

    // initialize it
   for (Iterator its = factor.getDependencies().iterator(); its.hasNext();)
    {
      IEdge link = (IEdge)its.next();
      pathsToExtend.add(new Path(link));
    }

   // follow up
   while (!pathsToExtend.isEmpty())
   {
     IPath leftOver = (IPath)pathsToExtend.remove(0); // take and remove from list
     Factor head = (Factor)leftOver.getFirst();
     // if it's a level finished
     if ("level".equals(head.getType()))
     {
       levelPaths.add(leftOver); // "THIS" is influenced by "LEVEL"
     }
     else
     {
       // if it's not finished add continued paths
       for (Iterator its = head.getDependencies().iterator(); its.hasNext();)
       {
         IEdge link = (IEdge)its.next();
         Path extended = new Path(leftOver);
         extended.joinToFirst(link);
         pathsToExtend.add(extended);
       }

     }
   }

   return levelPaths;
  }

  // returns null once more than 50 paths are waiting to be extended
  public static List findCyclePaths(Factor factor)
  {
    List cycles = new ArrayList();
    List pathsToExtend = new ArrayList();

    // initialize it
    for (Iterator its = factor.getDependencies().iterator(); its.hasNext();)
    {
      IEdge link = (IEdge)its.next();
      pathsToExtend.add(new Path(link));
    }

    // extend and search for cycles
    while (!pathsToExtend.isEmpty())
    {
      IPath leftOver = (IPath)pathsToExtend.remove(0);// take and remove from list
      // A path that closes a cycle is recorded and not extended, which ends the search along that
      // branch.
      if (leftOver.containsCycle())
      {
        cycles.add(leftOver);
      }
      else
      {
        Factor head = (Factor)leftOver.getFirst();
        // if it does not contain a cycle add continued paths
        for (Iterator its = head.getDependencies().iterator(); its.hasNext();)
        {
          IEdge link = (IEdge)its.next();
          Path extended = new Path(leftOver);
          extended.joinToFirst(link);
          pathsToExtend.add(extended);
        }
        if (pathsToExtend.size() > 50)
          return null;
      }
    }

    return cycles;
  }

  /**
   * For each stored path, splits its edges into subpaths that end at a level target and looks each
   * subpath up in edges, a list of paths parallel to values. The product is stored at the path's
   * index in context. For example, subpath values 0.5 and 4 give 2. Edges after the last level add
   * nothing, and a subpath that is not found gives 0.
   */
  public static void computePathWeights(ModelState context, List edges, double[] values)
  {
    ISimulation simulation = context.getSimulation();
    for (int i = simulation.getMinPath(); i <= simulation.getMaxPath(); i++)
    {
      IPath path = simulation.getPath(i);
      List subpathList = new ArrayList(); 
      double currWeight = 1.0D; 
      for (Iterator edgeIter = path.getEdgeIterator(); edgeIter.hasNext();)
      {
        IEdge current = (IEdge)edgeIter.next();
        Factor rightSideFactor = (Factor)current.getTo(); 
        // extend edge list
        subpathList.add(current);
        // a subpath ends at each level
        if (rightSideFactor.getType().equals("level"))
        {
          // multiply in the value of the finished subpath
          currWeight = currWeight * lookupPathValue(new Path(subpathList), edges, values);
          subpathList.clear();
        }
      }

      context.setValue(i, currWeight);
    }
  }

  /**
   * Linear search by samePath, with index kept aligned with values; returns 0.0 when no entry
   * matches.
   */
  private static double lookupPathValue(IPath aPath, List edges, double[] values)
  {
    int index = 0;
    for (Iterator its = edges.iterator(); its.hasNext(); index++)
    {
      IPath current = (IPath)its.next();
      if (current.samePath(aPath))
        return values[index];
    }
    return 0.0;
  }

  /**
   * Paths that share their last factor must be adjacent in pathList. Each such group is normalized
   * separately, and the result follows pathList's order.
   */
  public static double[] computeNormalizedWeights(ModelState context, List pathList, List edges, double[] sensitivities)
  {
    int unifyFrom = 0;
    int unifyTo = 0;
    double unifyWeight = 0.0;
    double[] unification = new double[pathList.size()];
    Factor criticalFactor = null;
    ISimulation simulation = context.getSimulation();

    if (!pathList.isEmpty())
    {
      criticalFactor = (Factor)((IPath)pathList.get(0)).getLast();
    }
    for (Iterator pathIter = pathList.iterator(); pathIter.hasNext();)
    {
      IPath path = (IPath)pathIter.next();
      boolean isNewCritical = (criticalFactor != path.getLast());

      double currDirectSens = 1.0D;
      for (Iterator edgeIter = path.getEdgeIterator(); edgeIter.hasNext();)
      {
        IEdge current = (IEdge)edgeIter.next();

        // Direct sensitivity is the product of the path's edge sensitivities, each found by the
        // edge's position in edges.
        currDirectSens *= sensitivities[edges.indexOf(current)];
      }
      double currIndirectSens = 0.0D;
      List leftDep = ((Factor)path.getFirst()).getDependencies();
      // Indirect sensitivity sums polarity times current source value over the first factor's
      // dependencies. For example, polarities 1 and -1 with sources 5 and 2 give 3.
      for (Iterator depIter = leftDep.iterator(); depIter.hasNext(); )
      {
        Interaction inter = (Interaction)depIter.next();
        double sourceValue = context.getValue(simulation.getIndexFor((Factor)inter.getFrom()));
        currIndirectSens += inter.getPolarity() * sourceValue;
      }
      unification[unifyTo] = Math.abs(currDirectSens * currIndirectSens);
      // A new last factor closes the previous group: entries from unifyFrom up to, but not
      // including, this path are divided by their sum, and the sum restarts with this path. The
      // first path never triggers this, because criticalFactor starts as its last factor.
      if (isNewCritical)
      {
        for (int i = unifyFrom; i < unifyTo; i++)
        {
          unification[i] /= unifyWeight;
        }
        unifyWeight = 0.0D;
        unifyFrom = unifyTo;
        criticalFactor = (Factor)path.getLast();
      }
      unifyWeight += unification[unifyTo];
      unifyTo++;
    }

    // Normalizes the final group; for example, weights 2 and 6 become 0.25 and 0.75. A group whose
    // weights sum to 0 gives NaN entries.
    for (int i = unifyFrom; i < unifyTo; i++)
    {
      unification[i] /= unifyWeight;
    }

    return unification;
  }
}
