/*
 * Static helpers that analyse a simulation model's dependency graph. computeSensitivities
 * estimates a per-interaction effect by finite differences on the target factor's term.
 * findPathsToLevels and findCyclicPaths enumerate dependency paths backward from a factor.
 * normalizeContributions and computePathEffects combine per-edge values along such paths.
 * normalizeContributions reads each edge's value by the edge's position in its interactions list,
 * the same indexing computeSensitivities produces for its edge list.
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

public final class SensitivityCalculator
{
private SensitivityCalculator(){}

  /**
   * Calls computeValues on the state first so its stored values are current, then returns one
   * entry per interaction in list order: the change in the target factor's term per unit change of
   * the source factor.
   */
  public static double[] computeSensitivities(ModelState state, java.util.List edge)
  {
    state.computeValues();
    double[] sensitivities = new double[edge.size()];
    Simulation simulation = (Simulation)state.getSimulation();
    Factor[] factors = new Factor[ simulation.getNumberOfFactors() ];
    for(int i = 0; i < factors.length; i++) 
      factors[i] = simulation.getFactor(i);
    double[] values = computeBaseValues(state);
    // A separate copy is perturbed so that values stays the unperturbed baseline for the second
    // term evaluation.
    double[] levels = values.clone();
    // Forward-difference step; e.g. if the target term rises by 3e-5 when the source rises by h,
    // the sensitivity is 3.0.
    double h = 1e-005D;
    int k = 0;
    double sensitivity;
    for(Iterator iter = edge.iterator(); iter.hasNext();)
    {
      Interaction interaction = (Interaction)iter.next();
      Factor factor = (Factor)interaction.getFrom();
      Factor factor1 = (Factor)interaction.getTo();
      sensitivity = 0.0D;
      // A source factor with no dependencies keeps sensitivity 0.0 and is not perturbed.
      if(!factor.getDependencies().isEmpty())
      {
        levels[ simulation.getIndexFor(factor) ] += h;
        if("flow".equals(interaction.getType())) 
        {
          // Flow interactions take their polarity directly instead of a difference quotient.
          sensitivity = interaction.getPolarity();
        }
        else
        {
          sensitivity = 
            (
             factor1.getTerm().evaluateSimulation( simulation, factors, levels, state.getTime(), true ) -
             factor1.getTerm().evaluateSimulation( simulation, factors, values, state.getTime(), true )
            ) / h;
         }
         // Undoing the perturbation before the next interaction keeps levels equal to values for
         // every later estimate.
         levels[ simulation.getIndexFor(factor) ] -= h;
      }
      sensitivities[k] = sensitivity;
      k++;
    }

    return sensitivities;
  }
  
  private static double[] computeBaseValues(ModelState state)
  {
    ISimulation simulation = state.getSimulation();
    double values[] = new double[simulation.getNumberOfFactors()];
    for(int i = 0; i < simulation.getNumberOfFactors(); i++)
    {
      simulation.getFactor(i);
      values[i] = state.getValue(i);
    }

    return values;
  }

  /**
   * Breadth-first search backward along dependency edges: each pending path is extended at its
   * first factor until that factor is a level, and then it is collected. A non-level factor with
   * no dependencies ends its path without recording it.
   */
  public static List findPathsToLevels(Factor factor)
  {
    ArrayList paths = new ArrayList();
    ArrayList list = new ArrayList();
    Iterator iter = factor.getDependencies().iterator();
    while(iter.hasNext()) list.add(new Path((IEdge)iter.next()));
    while(!list.isEmpty())
    {
      IPath path = (IPath)list.remove(0);
      Factor f = (Factor)path.getFirst();
      if("level".equals(f.getType())) 
      {
        paths.add(path);
      }
      else
      {
        for(Iterator it = f.getDependencies().iterator(); it.hasNext();)
        {
          Path newPath = new Path(path);
          newPath.joinToFirst((IEdge)it.next());
          list.add(newPath);
        }
      }
    }

    return paths;
  }

  /**
   * Finds the paths leading into a given factor that contain a cycle.
   *
   * @param factor the factor whose incoming paths are followed
   * @return List of paths found / null if more than 50 paths are pending
   */
  public static List findCyclicPaths(Factor factor)
  {

    List<IPath> cycles = new ArrayList<IPath>();
    List<IPath> list = new ArrayList<IPath>();

    for(Iterator<IEdge> iter = factor.getDependencies().iterator(); iter.hasNext();)
    {
      IEdge edge = iter.next();
      list.add( new Path(edge) );
    }

    while(!list.isEmpty())
    {
      IPath path =  list.remove(0);
      // A path that contains a cycle is recorded and not extended further.
      if( path.containsCycle() )
      {
        cycles.add(path);
      }
      else 
      {
        for(Iterator<IEdge> iter = ((Factor)path.getFirst()).getDependencies().iterator(); iter.hasNext();)
        {
          Path newPath = new Path(path);
          IEdge edge = iter.next();
          newPath.joinToFirst(edge);
          list.add(newPath);
        }
        // The limit is checked after each expansion, so the whole search returns null instead of a
        // partial result as soon as more than 50 paths are pending.
        if(list.size() > 50) 
        {
          return null;
        }
      }
    }

    return cycles;
  }

  /**
   * For each path index from getMinPath to getMaxPath, splits the path into segments that each end
   * at a level factor. It looks up each segment's value in ad by matching the segment against list
   * and stores the product at that index in the state. Edges after the last level do not
   * contribute.
   */
  public static void computePathEffects(ModelState state, List list, double ad[])
  {
    ISimulation simulation = state.getSimulation();
    for(int index = simulation.getMinPath(); index <= simulation.getMaxPath(); index++)
    {
      IPath path = simulation.getPath(index);
      List list1 = new ArrayList();
      double product = 1.0D;
      for(Iterator iter = path.getEdgeIterator(); iter.hasNext();)
      {
        IEdge edge = (IEdge)iter.next();
        Factor f = (Factor)edge.getTo();
        list1.add(edge);
        if(f.getType().equals("level"))
        {
          // A segment with no matching entry in list contributes 0.0, which zeroes the whole
          // product.
          product *= findPathValue(new Path(list1), list, ad);
          // Clearing starts the next segment right after this level, e.g. edges A→L1, L1→B, B→L2
          // give the segments [A→L1] and [L1→B, B→L2].
          list1.clear();
        }
      }
      state.setValue(index, product);
    }
  }

  /**
   * Linear search for the first entry of list that matches path by samePath; its position indexes
   * ad, so ad must be aligned with list.
   */
  private static double findPathValue(IPath path, java.util.List list, double ad[])
  {
    int index = 0;
    for(Iterator iter = list.iterator(); iter.hasNext();)
    {
      IPath path1 = (IPath)iter.next();
      if(path1.samePath(path))
        return ad[index];
      index++;
    }
    return 0.0;
  }

  /**
   * Paths form groups as runs of consecutive entries with the same last factor. Each result is the
   * absolute value of the product of the path's edge values times the sum, over the first factor's
   * incoming edges, of polarity × source value. That score is divided by its group's total, e.g. a
   * group scoring 2 and 6 becomes 0.25 and 0.75.
   */
  public static double[] normalizeContributions(ModelState state, List list, List interactions, double[] values)
  {
    int j = 0;
    int k = 0;
    double total = 0.0;
    double[] result = new double[list.size()];
    ISimulation simulation = state.getSimulation();
    Factor factor = null;
    if(!list.isEmpty())factor = (Factor)((IPath)list.get(0)).getLast();
    
    for(Iterator iter = list.iterator(); iter.hasNext();)
    {
      IPath path = (IPath)iter.next();
      // True when this path starts a new group, which normalizes the previous run before this path
      // is added to the total.
      boolean sumForLastCycle = factor != path.getLast();
      double effect = 1.0D;
      for(Iterator iterator1 = path.getEdgeIterator(); iterator1.hasNext();)
      {
        IEdge edge = (IEdge)iterator1.next();
        // values is indexed by each edge's position in interactions.
        effect *= values[interactions.indexOf(edge)];
      }

      java.util.List incoming = ((Factor)path.getFirst()).getDependencies();
      double levels = 0.0D;
      for(Iterator it = incoming.iterator(); it.hasNext();)
      {
        IEdge incomingEdge = (IEdge)it.next();
        double levelValue = state.getValue(simulation.getIndexFor((Factor)incomingEdge.getFrom()));
        levels += ((Interaction)incomingEdge).getPolarity() * levelValue;
      }

      double effectiveCauses = Math.abs(effect * levels);
      result[k] = effectiveCauses;
      if(sumForLastCycle)
      {
        for(int i1 = j; i1 < k; i1++) result[i1] /= total;

        total = 0.0D;
        j = k;
        factor = (Factor)path.getLast();
      }
      total += effectiveCauses;
      k++;
    }

    // The final group is never closed inside the loop, so it is normalized here.
    for(int l = j; l < k; l++) result[l] /= total;

    return result;
  }
}
