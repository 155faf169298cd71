package de.fenmedor.model.util;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Precomputes for every pair of factors of one model whether the second can be reached from the
 * first; the matrix is built once in the constructor and is not updated if the model changes.
 */
public class FactorReachability {

	/**
	 * List mit allen Faktoren des Models
	 */
	private List factors;

	/**
	 * Map ermöglicht ein Mapping von einem Factor auf seinen Index in der factors-Liste
	 */
	private Map indexMap;
	
	/**
	 * boolsche Matrix, in der [i][j] true ist, falls der Faktor mit Index j
	 * vom Faktor mit Index i (direkt oder transitiv) erreichbar ist
	 */	
	private boolean[][] reachability;

	/**
	 * Throws if the project has no scenario, because element 0 of the model list is read without a
	 * check.
	 */
	public FactorReachability(Project p) {
		// Es wird nur das erste Modell des Projektes verwendet
		Model m = (Model) ProjectQueries.listModels(p).get(0);
		factors =  m.findElementsByClass(Factor.class);
		initialize();
	}  
	
	private void initialize()  {
		// Maps each factor to its list index; if a factor occurs twice in the list, the later
		// index wins.
		indexMap = new HashMap(factors.size());
		// Erstelle Mapping der Factors auf die entsprechenden Indices:
		for (int i=0;i<factors.size();i++) indexMap.put(factors.get(i),i);
		
		reachability = new boolean[factors.size()][factors.size()];
		computeReachability();
	}
	
	private void computeReachability() {			
		// Schritt 1: Initialisiere Tabelle mit den direkten Nachbarn
		int N = factors.size();

		for (int i=0;i<N;i++) 
			for (int j=0;j<N;j++) 	{
				// The diagonal is set true, so every factor counts as reachable from itself even
				// without a self interaction.
				if ( (i==j) || ModelUtilities.hasInteractionTo((Factor)factors.get(i), (Factor)factors.get(j)) ) {
					reachability[i][j] = true;
				} else reachability[i][j] = false;				
			}
		
		// Schritt 2: transitive Hülle bilden
		for (int k=0;k<N;k++) 
			for (int i=0;i<N;i++) 
				for (int j=0;j<N;j++) 	{
					// Warshall's algorithm: k must be the outermost loop so that paths through
					// 0..k are complete before k+1 is used. Cost is N³; for N=100 that is one
					// million steps.
					reachability[i][j] = reachability[i][j] || (reachability[i][k] && reachability[k][j]);	
				}
	}	
	
	public boolean isReachable(Factor a, Factor b) {
		// Factors outside this model give false instead of an index lookup that would fail on
		// null.
		if ((a==null) || (b==null) || !factors.contains(a) || !factors.contains(b)) return false;
		return reachability[((Integer)indexMap.get(a)).intValue()][((Integer)indexMap.get(b)).intValue()];		
	}
}
