package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.SimSeries;

import java.util.Iterator;
import java.util.List;

/**
 * An interface for path elements.
 */
public interface IPath extends IIssueElement {

  /**
   * Test if <code>this</code> is actually a path,
   * or only pretend to be so.
   */
  public boolean isModelElement();

  /** Equals <tt>getEdges().size()</tt>.
   * @return the number of edges in this path.
   */
  public int length();

  /** Return the class of the edge elements dealt with.
   * @return the class of the edge elements dealt with.
   */
  public Class getEdgeClass();

  /**
   * Edges in path order; each edge's target is the next edge's source.
   */
  public Iterator getEdgeIterator();

  public List getEdges();

  public IEdge getEdgeAt(int i);

  /** Return the first node in this path.
   * @return the first node in this path.
   */
  public de.fenmedor.model.elems.Element2 getFirst();

  /**
   * Last node of the path; for a closed path this is the same node as getFirst().
   */
  public de.fenmedor.model.elems.Element2 getLast();

  /**
   * Appends the given path or edge to this path; the joinToFirst and joinToLast variants choose
   * the end explicitly.
   */
  public void join(IPath p);

  public void join(IEdge e);

  public void joinToFirst(IEdge e);

  public void joinToFirst(IPath p);

  public void joinToLast(IEdge e);

  public void joinToLast(IPath p);

  /** Test if this path contains a cycle.
   * This is to test for problems like
   * <tt>A -> B -> C -> B -> D</tt>,
   * finding the same edge more than once.
   * @return <code>true</code> if this path contains a cycle, <code>false</code> otherwise.
   */
  public boolean containsCycle();

  /**
   * True when the path ends at the node it starts from, so it forms a loop.
   */
  public boolean isClosed();

  /** Do a shallow compare between <code>this</code> and the argument: Do the respective 
   * edges have the same names?
   * <p>
   *<tt><blockquote>this path [<br>getEdges().size()==p.getEdges().size()][<br>
   * for(i=0;i&lt;getEdges().size();i++)[<br>
   * getEdgeAt(i).getName().equals(p.getEdgeAt(i).getName())]]</blockquote></tt>
   * @param p the path to compare to.
   * @return <code>true</code> if <code>this</code> and <code>p</code> have the same names in all their edges at the same positions, <code>false</code> otherwise.
   */
  public boolean samePath(IPath p);

  /** Do a shallow compare between <code>this</code> and the {@link #getEdges()} edges list argument: Do the respective
   * edges have the same names?
   * <p/>
   * <tt><blockquote>this path [<br/>getEdges().size()==path.getEdges().size()][<br/>
   * for(i=0;i&lt;getEdges().size();i++)[<br/>
   * getEdgeAt(i).getName().equals(path.getEdgeAt(i).getName())]]</blockquote></tt>
   *
   * @param path the path to compare to.
   * @return <code>true</code> if <code>this</code> and <code>p</code> have the same names in all their edges at the same positions, <code>false</code> otherwise.
   */
  public boolean samePath(List path);

  /** Find out of the specified IEdge is part in this.
   * @param e the edge to probe for.
   * @return <code>true</code> if <code>e</code> is part here, <code>false</code> otherwise.
   */
  public boolean containsEdge(IEdge e);

  /** Test if this path contains the given node.
   * @return <code>true</code> if this path
   * contains the argument <code>node</code>, <code>false</code> otherwise.
   */
  public boolean containsNode(de.fenmedor.model.elems.Element2 node);

  /** Test if this path contains a "derived" interaction edge.
   * @return <code>true</code> if this path contains a "derived" interaction edge, <code>false</code> otherwise
   */
  public boolean containsDerivedEdge();

  /** Compute the overall polarity of the path.
   * @return the overall polarity of the path.
   */
  public int getPolarity();

  /**
   * Generate a time series from this path.
   * @return the SimSeries representing this path
   */
  public SimSeries generateSimSeries();

}
