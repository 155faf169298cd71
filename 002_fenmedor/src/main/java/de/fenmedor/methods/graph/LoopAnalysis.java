package de.fenmedor.methods.graph;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.validation.AbstractValidator;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.ElementUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loop algorithm.
 * Finds loops (closed paths of edges) and computes loop polarities.
 */

public class LoopAnalysis extends AbstractValidator implements LoopAnalysis2 
	{
	//	attributes
	private ContextManager contextManager;
	/**
	 * Shared by all instances, as is limitReached below.
	 */
	private static Logger logger = 
		Logger.getLogger(LoopAnalysis.class.getPackage().getName());
	// Compares ModelElements by name and toString(). If equals, compares hashcode.
	private final static Comparator nodeComparator = 
		new Comparator() {
			// Used as the TreeMap ordering in findLoops, so elements that compare as 0 share one
			// key and their edge lists are merged. Null arguments are logged and treated as equal.
			public int compareElements(ModelElement d1, ModelElement d2) {
				if (d1 == null || d2 == null) {
	            	logger.log(Level.WARNING, I18N.get("Errors").getString(
	            			"One_of_{0}_{1}_is_null", 
	            			(d1 == null ? "[null]" : d1.toString()),
	            			(d2 == null ? "[null]" : d2.toString())));					
					return 0;
				}
				int diff = d1.getName().compareTo(d2.getName());
				if (diff == 0 && (d1 != d2)) {
					diff = d1.toString().compareTo(d2.toString());
					if (diff == 0) {
						// If names and toString() match, hash codes decide; equal hash codes still
						// make two distinct elements one key.
						diff = d1.hashCode() == d2.hashCode() ? 0 :
							d1.hashCode() < d2.hashCode() ? -1 : 1;
					}
				}
				return diff;
			}
			public int compare(Object a, Object b) {
				return compareElements((ModelElement)a, (ModelElement)b);
			}
		};

	/**
	 * Static, so concurrent searches on different instances share and reset this flag.
	 */
	private static boolean limitReached = false;
	
	

	/**
	 * Returns 0 if factor is an input factor or has no causes.
	 * Otherwise returns the sum of the polarities of all loops found by
	 * following the causes of the factor backwards.
	 */
	public int computeLoopPolarity(Factor factor) {
		if (factor.isInput()) {
			return 0;
		}
		
		//step through loops "backwards"
		//start from factor, beginning with every cause interaction
		List interactions = factor.getCauses();
		int result = 0;
		if (interactions.isEmpty()) {
			return result;
		}

		Iterator i = interactions.iterator();
		while (i.hasNext()) {
			Interaction edge = (Interaction)i.next();
			
			// A negative interaction counts -1, others +1. The loop polarity is the product along
			// the path, e.g. two negative edges give +1.
			int interactionPolarity = edge.isNegative() ? -1 : 1; 
			// getTo() is treated as the cause, so causes are followed backwards toward the factor.
			Factor cause = (Factor) edge.getTo();
			result += accumulatePolarity(factor, cause, interactionPolarity, new ArrayList());
		}
		return result;
	}
	
	private int accumulatePolarity(Factor target, Factor current, int pol, List anc) {
		if (target == current) {
			return pol;
		}
		// anc holds the factors on the current branch, so revisiting one would be a loop that does
		// not return to target.
		if (anc.contains(current)) {
			return 0;
		}
		List interactions = current.getCauses();
		if (interactions.isEmpty()) {
			return 0;
		}

		int result = 0;
		Iterator i = interactions.iterator();
		while (i.hasNext()) {
			Interaction edge = (Interaction)i.next();
			int interactionPolarity = edge.isNegative() ? -1 : 1; 
			Factor cause = (Factor) edge.getTo();

			//reset corresponding to actual factor
			List ancnext = new ArrayList(anc); 
			ancnext.add(current);
			
			result += accumulatePolarity(target, cause, pol*interactionPolarity, 
					ancnext);
		}
		return result;
	}
		
	/**
	 * Convenience method for findLoops(diagram.findElementsByClass(edgeClass)),
	 * keeping only the loops that contain the given element.
	 */
	public List findLoopsThrough(Group diagram, ModelElement element,
			Class edgeClass) {
		if (diagram == null) {
			diagram = contextManager.getCurrentProject().getModel();
		}		
		return pruneLoopsNotIn(findLoops(diagram.findElementsByClass(edgeClass)),
				element);
	}

	public List findLoops(List edges){
		// By default at most 1000 loops are collected.
		return findLoops(edges, 1000);
	}
	
	
	/**
     * Returns the elementary cycles of a graph. An elementary cycle of a
     * graph is a closed graph path visiting every graph node at most once
     * (except the starting node which is visited twice).
	 * 
	 * @param edges Every element here is supposed to be a successor of another.
	 * @param maxLoops limits the number of loops searched for.
	 */
	public List findLoops(List edges, int maxLoops) {
		//	skip edges without both ends and edges touching aggregates
		Map successorMap = new TreeMap(nodeComparator);
		Iterator i = edges.iterator();
		while (i.hasNext()) {
			IEdge edge = (IEdge) i.next();
			// Edges missing an end are skipped, as are edges touching an aggregate or an element
			// inside one.
			if (edge.getFrom()==null||edge.getTo()==null) continue;
			if (!(edge.getFrom() instanceof Aggregate) && 
			    !(edge.getTo() instanceof Aggregate) &&
				!(edge.getFrom().getParentElement() instanceof Aggregate) &&
				!(edge.getTo().getParentElement() instanceof Aggregate)) {
				List succ = (List) successorMap.get(edge.getFrom());
				if (succ == null) {
					succ = new ArrayList();
				}
				succ.add(edge);
				successorMap.put(edge.getFrom(), succ);
			}			
		}
		
		//	Convert Lists to arrays to save time.
        Iterator kit = successorMap.keySet().iterator();
        while (kit.hasNext()) {
        	Object key = kit.next();
        	// Overwrites the values of existing keys only, so iterating the key set stays valid.
        	successorMap.put(key, ((List)successorMap.get(key)).toArray());
        }
		
		limitReached  = false;
		List result = new ArrayList();
		ArrayList path = new ArrayList();
		Set nodes = successorMap.keySet();
		Iterator ni = nodes.iterator();
		while (ni.hasNext()) {
			ModelElement start = (ModelElement)ni.next();
			maxLoops = searchLoops(path, start, result, successorMap, maxLoops);
			// Stops once the remaining budget is no larger than the number of loops found. A
			// negative maxLoops means no limit.
			if (maxLoops >= 0 && maxLoops <= result.size()) {
				break;
			}
		}	
		return result;
	}
	
	public List findLoopsInDiagram(Diagram diagram, ModelElement element) {
		Set visRoles = new HashSet();
		Iterator vi = diagram.getElementsByClass(Box.class).iterator();
		List conns = new ArrayList();
		while (vi.hasNext()) {
			Box role = (Box) vi.next();
			// Only boxes that are not subsystems give visible roles, and an interaction is kept
			// only if both of its ends are visible.
			if (!role.isSubsystem()) {
				visRoles.add(role.getRef());
			}
		}
		Iterator ci = ElementUtils.getScenario(diagram).getModel().
				getElementsByClass(Interaction.class).iterator();
		while (ci.hasNext()) {
			Interaction interaction = (Interaction) ci.next();
			if (visRoles.contains(interaction.getFrom()) &&
					visRoles.contains(interaction.getTo())) {
				conns.add(interaction);
			}
		}
		
		return pruneLoopsNotIn(this.findLoops(conns), element);
	}
		/**
     * Searches the loops that continue the given path from start and
     * adds them to result.
     * @param path the path found until now
	 * @param start the node at which the path continues
	 * @param successorMap maps each node to the array of its outgoing edges.
     * 
	 */
	private int searchLoops(List path, ModelElement start, List result, Map successorMap, 
				int maxLoops) {
		int initialMaxLoops = maxLoops;
		// Once the shared flag is set, every pending recursion returns at once.
		if ((maxLoops == 0) || (LoopAnalysis.limitReached)) {
			logger.log(Level.FINEST, "LoopAnalysis:findAllLoops, Enough loops found!!!");
			return maxLoops;
		}
		
		// Edges will be the successors of the final element of path.
		Object[] edges = (Object[])successorMap.get(start); 
		
		if (edges == null) {
			return maxLoops;
		}
		
		// At the top level, each outgoing edge starts a new path. The budget returned by nested
		// calls is discarded here.
		if (path.isEmpty()) {
			for (int i=0; i<edges.length; i++) {
				IEdge successor = (IEdge) edges[i];		
				path.add(successor);
				searchLoops(path, successor.getTo(), result, successorMap, maxLoops);
				path.remove(successor);
			}
			return maxLoops;
		}		
		
		for (int i=0; i<edges.length; i++) {
			IEdge successor = (IEdge) edges[i];
		
			int subscript = findClosingIndex(path, successor);

			// An edge back to any node other than the path's first closes a loop that does not
			// pass through start, so it is skipped; such loops are found from their own start
			// node.
			if (subscript > 0) {
				//	The loop does not close with its start, ignore.
				continue;
			}
			else {
				path.add(successor);
				if (subscript == 0) {	//	edge closes the path
					// The same cycle is reached from each of its nodes, so duplicates are filtered
					// by comparing edge lists.
					if (!containsSamePath(result, path)) {
						Path loop = new Path(path);
						// Loops with derived edges are dropped and do not use up the budget.
						if (!(loop.containsDerivedEdge())) {
							result.add(loop);
							if (--maxLoops == 0) {
								LoopAnalysis.limitReached = true;
								// Returns the budget value as it was on entry, not 0; callers rely
								// on limitReached instead.
								return initialMaxLoops;
							}
						}
					}
					// The path is backtracked after every attempt so it matches the caller's path
					// on return.
					path.remove(successor);
				}
				else {
					maxLoops = searchLoops(path, successor.getTo(), result, successorMap, maxLoops);
					path.remove(successor);
				}
			}
		}
		return maxLoops;
	}
	
	
	/**
	 * Returns a list of not-pruned loops, i.e. only those that contain the given
	 * element.
	 */
	private List pruneLoopsNotIn(List loops, ModelElement specialElement) {
		if (specialElement == null) {
			return loops;
		}
		Set elements = new HashSet();
		boolean isModelElement = ElementUtils.hasReference(specialElement);
		ModelElement r = null;
		if (isModelElement) {
			// For elements that carry a reference, a loop also counts if it contains the
			// referenced element.
			r = (ModelElement) specialElement.getProperty("ref");
		}
		for (Iterator i = loops.iterator(); i.hasNext();) {
			IPath loop = (IPath) i.next();
			elements.clear();
			for (Iterator j = loop.getEdgeIterator(); j.hasNext(); ) {
				IEdge edge = (IEdge) j.next();
				elements.add(edge);
				elements.add(edge.getTo());
				
				if (edge instanceof Arrow) {
					Arrow arrow=(Arrow)edge;
					// An arrow's referenced edge and its target are included, so diagram loops
					// match model elements.
					IEdge re = (IEdge) arrow.getRef();
					elements.add(re);
					elements.add(re.getTo());
				}
			}
			boolean contains = elements.contains(specialElement);
			if (isModelElement) {
				contains = contains || elements.contains(r);
			}
			if (!contains) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Pruning loop {0}, not in {1}.",
							new Object[] { specialElement, elements });
				}
				i.remove();
			}
		}
		return loops;
	}
	
	private int findClosingIndex(List previous, IEdge additional) {
		ModelElement cont = additional.getTo();
		// The result is the index of the first edge starting at the new edge's target, or -1 if
		// none does. 0 means the new edge closes the loop at the path's start.
		int subscript = 0;
		for (Iterator i = previous.iterator(); i.hasNext(); ) {
			IEdge edge = (IEdge) i.next();
			if (edge.getFrom() == cont) { 
				//	The loop is closed
				return subscript;
			}
			subscript += 1;		
		}	
		return -1;
	}

	private boolean containsSamePath(List paths, List list) {
		Iterator i = paths.iterator();
		while (i.hasNext()) {
			IPath path = (IPath) i.next();
			if (path.samePath(list)) {
				return true;
			}
		}
		return false;
	}
	
	public String getCheckName() {
		return "loops";
	}

	@Override
	public void initialize() {
		super.initialize();
		contextManager = (ContextManager) components.get("ContextManager");
	}
	
	/**
	 * @param involvedFactors Ignored.
	 */
	public List findLoopsInScenario(Scenario scenario, boolean involvedFactors) {
		return findLoops(scenario.getModel().getElementsByClass(Interaction.class));
	}
}
