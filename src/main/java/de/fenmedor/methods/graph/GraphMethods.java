/*
 * Removes statements that sit loose in a project's discussion. purge takes the project from the
 * ContextManager child that initialize caches. It passes the project to destroyProjectElements,
 * which destroys each statement that findUnconnectedStatements returns and counts them. A
 * statement qualifies when no project element refers to it and the undirected component that
 * getConnectedComponent builds from it through IEdge edges holds only statements. initialize must
 * run first, because purge dereferences the cached manager.
 */
package de.fenmedor.methods.graph;

import de.fenmedor.AbstractComponent;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.util.LogConfigurator;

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
 * Finds and deletes statements that hang loose in a project's discussion; the ContextManager child
 * must be set by initialize() before any other method is called.
 */
class GraphMethods extends AbstractComponent implements Purger {

  /**
   * Null until initialize runs, so calling purge before then throws a NullPointerException.
   */
  private de.fenmedor.model.ContextManager2 contextManager;
  private Logger logger = Logger.getLogger(getClass().getPackage().getName());

  @Override
  public void initialize() {
    contextManager = (de.fenmedor.model.ContextManager2) children.get("ContextManager");
  }

  public int purge() {
    de.fenmedor.model.elems.Element2 currentElement = null;
    currentElement = contextManager.getProject();
    return destroyProjectElements(currentElement);
  }

  /**
   * If a statement is not part of a IEdge linking to some from the factorList, it is "unconnected" and gets
   * deleted.
   */
  public int destroyProjectElements(de.fenmedor.model.elems.Element2 context) {
    // The whole list is built before any destroy call, so destroying one statement cannot disturb
    // the search for the others.
    List unconnectedStatements = findUnconnectedStatements(context.getProject());
    Iterator sit = unconnectedStatements.iterator();
    int i = 0;
    while (sit.hasNext()) {
      de.fenmedor.model.elems.Element2 statement = (de.fenmedor.model.elems.Element2) sit.next();
      statement.destroy();
      i++;
    }

    return i;
  }

  /**
   * Returns a list of all statements that are not directly attached (using a IEdge) to a graphical element in
   * this project.
   */
  public List findUnconnectedStatements(de.fenmedor.model.elems.Element2 element) {
    List result = new ArrayList();
    Project project = element.getProject();
    Discussion discussion = project.getDiscussion();
    // A project without a discussion has no statements to check, so nothing is purged and the
    // count is zero.
    if (discussion == null) {
      return Collections.EMPTY_LIST;
    }
    List statements = discussion.getElementsByClass(Statement.class);

    Statement actual;
    Iterator statementIterator = statements.iterator();
    while (statementIterator.hasNext()) {
      actual = (Statement) statementIterator.next();
      List references = project.findElementsByRef(actual, de.fenmedor.model.elems.Element2.class);

      // consider only unreferenced statements
      if (!references.isEmpty()) {
        continue;
      }

      // The component always contains the statement itself, so a statement with no edges at all
      // yields a set of only statements and is purged.
      Set connectedElements = getConnectedComponent(element.getProject(), actual, IEdge.class);
      boolean connectedToOnlyStatements = true;
      Iterator it = connectedElements.iterator();
      logger.fine("GraphMethods#gc() statement=\"" + actual + "\", # of connected elements=" + connectedElements.size());
      while (it.hasNext()) {
        Object ce = it.next();
        logger.finest("  in detail: " + ce.getClass() + ' ' + ce);
        // Any element in the component that is not a statement keeps this one. The loop still
        // scans the whole set rather than stopping early.
        connectedToOnlyStatements = connectedToOnlyStatements && ce instanceof Statement;
      }
      if (connectedToOnlyStatements) {
        result.add(actual);
      }
    }
    return result;
  }

  /**
   * Returns the elements connected (via edges of the given class) to the given element.
   */
  public Set getConnectedComponent(Group ctx, de.fenmedor.model.elems.Element2 from, Class edgeClass) {
    if (ctx == null) {
      LogConfigurator.getErrorHandler().systemError("GraphMethods.{0}_not_contained_in_a_project_in_{1}",
              new Object[]{from.toString(), GraphMethods.class.getName() + "getConnectedComponentOf()"}, null);
      return Collections.EMPTY_SET;

    }
    if (!IEdge.class.isAssignableFrom(edgeClass)) {
      LogConfigurator.getErrorHandler().systemError("GraphMethods.arg_error_{0}_not_of_type_{1}",
              new Object[]{edgeClass.getName(), "\"IEdge\""}, null);
      return Collections.EMPTY_SET;
    }

    // This set collects nodes, starting with from, and it is the returned component.
    Set visitedEdges = new HashSet();
    boolean done = false;
    List edges = ctx.findElementsByClass(edgeClass);
    // Maps each edge to whether it has already grown the set, so each edge contributes an endpoint
    // at most once.
    Map nodeMap = new HashMap();
    visitedEdges.add(from);
    done = true;  // to do at least one iteration

    Iterator it = edges.iterator();
    boolean found = false;
    while (it.hasNext()) {
      IEdge interaction = (IEdge) it.next();
      nodeMap.put(interaction, new Boolean(found));
    }

    logger.fine(edges.size() + " from=" + from);
    // Repeats full passes over the edge list until a pass adds nothing. Example: with edges A->B
    // and C->B and from C, pass one adds B via C->B, pass two adds A via A->B (matched at its to
    // end), and pass three changes nothing, giving {C, B, A}.
    while (done) {
      done = false;
      logger.finest("getConnectedComponentOf(), entered main loop");

      it = edges.iterator();
      while (it.hasNext()) {
        IEdge interaction = (IEdge) it.next();

        logger.finer("seeing " + interaction.getClass() + " " + interaction
                + (interaction.getFrom() == from)
                + (interaction.getTo() == from));

        if (((Boolean) nodeMap.get(interaction)).booleanValue()) {
          continue;
        }
        // Edges are matched at either end, so the component ignores edge direction.
        if (visitedEdges.contains(interaction.getFrom())) {
          nodeMap.put(interaction, new Boolean(true));
          // An edge with a null far end is reported and marked used but adds no node. done is
          // still set, which costs one more pass.
          if (interaction.getTo() == null) {
            LogConfigurator.getErrorHandler().systemError("GraphMethods.found_bad_edge_{0}_(to_is_null)",
                    interaction.getName(), null);
          } else {
            visitedEdges.add(interaction.getTo());
            logger.finest("Added " + interaction.getTo().getClass() + " " + interaction.getTo());
          }
          done = true;
        } else if (visitedEdges.contains(interaction.getTo())) {
          nodeMap.put(interaction, new Boolean(true));
          if (interaction.getFrom() == null) {
            LogConfigurator.getErrorHandler().systemError("GraphMethods.found_bad_edge_{0}_(from_is_null)",
                    interaction.getName(), null);
          } else {
            visitedEdges.add(interaction.getFrom());
            logger.finest("Added " + interaction.getFrom().getClass() + " " + interaction.getFrom());
          }
          done = true;
        }
      }
    }
    return visitedEdges;
  }

}
