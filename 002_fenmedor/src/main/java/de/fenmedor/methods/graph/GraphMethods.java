package de.fenmedor.methods.graph;

import de.fenmedor.AbstractComponent;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Methods on graphs.
 */
class GraphMethods extends AbstractComponent implements Purger {
	private ContextManager contextManager;
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/** Looks up the context manager among the components. */
	@Override
	public void initialize() {
		contextManager = (ContextManager) components.get("ContextManager");
	}
	
	/**
	 * Destroys some unused objects in the context ContextManager.getCurrentElement().
	 */
	public int purge() {
		return destroyProjectElements(contextManager.getCurrentElement());
	}
	
	/**
	 * Destroys some unused objects in the context of element p.
	 * Currently those are only unused statements.
	 * 
	 * @param p represents a project (or any other element).
	 */
	public int destroyProjectElements(ModelElement p) {
		int result = 0;
		
		// The list is fully computed before any destroy() call, so destroying does not disturb the
		// traversal.
		Iterator i = getUnreferencedStatements(p.getProject()).iterator();
		while (i.hasNext()) {
			ModelElement el = (ModelElement)i.next(); 
			el.destroy();
			result++;
		}
		return result;
	}
	
	/**
	 * Returns a list of all statements in the discussion of the project of g that are
	 * not referenced by project elements and are connected only with statements.
	 * 
	 * @param g The context.
	 * @return An empty List if the project has no discussion. Otherwise the list of all unreferenced statements of the project.
	 */
	public List getUnreferencedStatements(ModelElement g) {
		List result = new ArrayList();
		
		Project p = g.getProject();
		Discussion m = p.getDiscussion();
		if (m == null) {
			// This shared list is immutable; callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		
		List statements = m.getElementsByClass(Statement.class);
		Iterator i = statements.iterator();
		// for every statement: test if it is referenced in the project.
		// look for all connected components of the statement. If all elements it is 
		// connected with are statements, it is no longer used.
		while (i.hasNext()) {
			Statement statement = (Statement) i.next();
			// Only statements with no reference anywhere in the project are candidates.
			if (p.findElementsByRef(statement, ModelElement.class).isEmpty()) {
				boolean keep = false;
				
				// The component is found through all IEdge elements of the whole project, not only
				// the discussion.
				Set connected = getConnectedComponent(g.getProject(), statement, IEdge.class);

				// for log only: tell on connected component
				logger.fine("GraphMethods#gc() statement=\"" + statement + 
						"\", # of connected elements=" + connected.size());
				Iterator ce = connected.iterator();
				while (ce.hasNext()) {
					ModelElement el = (ModelElement)ce.next(); 
					logger.finest("  in detail: " + el.getClass() + " " + el);
					// A single non-statement in the component is enough to keep the statement.
					if (!(el instanceof Statement)) {
						keep = true;
					}
				}
				
				// collect as unused
				if (!keep) {
					result.add(statement);
				}				
			}
		}
		return result;
	}	

	/**
	 * Returns a Set of all ModelElements that are connected with the given
	 * ModelElement by instances of the given Class.
	 */
	public Set getConnectedComponent(Group context, ModelElement from, Class edgeClass) {
		HashSet result = new HashSet();
		if (context == null) {
			ErrorReporter.getInstance().report("GraphMethods.{0}_not_contained_in_a_project_in_{1}", new Object[]{ 
					from.toString(), GraphMethods.class.getName()+"getConnectedComponentOf()"},null);
			return Collections.EMPTY_SET;
		}
		if (!IEdge.class.isAssignableFrom(edgeClass)) {
			ErrorReporter.getInstance().report("GraphMethods.arg_error_{0}_not_of_type_{1}", new Object[]{ 
					edgeClass.getName(), "\"IEdge\""},null);
			return Collections.EMPTY_SET;
		}
		// Each edge is marked used once it has pulled its other end into the result, so no edge is
		// expanded twice.
		Map edgeusedmap = new HashMap();
		boolean changed = true;
		result.add(from);
		List edges = context.findElementsByClass(edgeClass);
		Iterator i = edges.iterator();
		while (i.hasNext()) {
			edgeusedmap.put(i.next(), new Boolean(false));
		}
		logger.fine(edges.size() + " from=" + from);
		// Fixed-point loop: passes repeat until one adds nothing. Each pass costs one scan over
		// all edges, so a long chain can take as many passes as it has edges.
		while (changed) {
			changed = false;
			logger.finest("getConnectedComponentOf(), entered main loop");
			i = edges.iterator();
			while (i.hasNext()) {
				IEdge edge = (IEdge) i.next();
				logger.finer("seeing " + edge.getClass() + " " +
						edge +
						(edge.getFrom()==from) +
						(edge.getTo()==from));
				boolean thisUsed = ((Boolean)edgeusedmap.get(edge)).booleanValue();
				if (!thisUsed) {
					// Edges are followed in both directions, so direction is ignored for
					// connectivity.
					if (result.contains(edge.getFrom())) {
						edgeusedmap.put(edge, new Boolean(true));
						// An edge with a null end is still marked used and counts as a change, so
						// it is reported only once.
						if (edge.getTo() == null) {
							ErrorReporter.getInstance().report("GraphMethods.found_bad_edge_{0}_(to_is_null)",
									edge.getName(),null);							
						}
						else {
							result.add(edge.getTo());
							logger.finest("Added " +
									edge.getTo().getClass() + " " + 	edge.getTo());
						}
						changed = true;
					}
					else if (result.contains(edge.getTo())) {
						edgeusedmap.put(edge, new Boolean(true));
						if (edge.getFrom() == null) {
							ErrorReporter.getInstance().report("GraphMethods.found_bad_edge_{0}_(from_is_null)",
									edge.getName(),null);
						}
						else {
							result.add(edge.getFrom());
							logger.finest("Added " +
									edge.getFrom().getClass() + " " + 	edge.getFrom());
						}
						changed = true;
					}
				}
			}
		}

		return result;

	}
}
