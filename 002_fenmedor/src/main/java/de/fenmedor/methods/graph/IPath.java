package de.fenmedor.methods.graph;

import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.SimSeries;

import java.util.Iterator;
import java.util.List;

/**
 * A path is an ordered sequence of edges whose nodes are the edge ends.
 */
public interface IPath extends IIssueElement {
	/**
	 * Returns false if this path equals an edge or a node. Else true.
	 * 
	 * @return True iff it contains more than one edge.
	 */
	public boolean isModelElement();
	
	/** Returns the number of edges. */
	public int length();

	/** Returns the class of the edges of the path. */
	public Class getEdgeClass();

	/** Returns what its name says. */
	public Iterator getEdgeIterator();
	
	/** Returns what its name says. */
	public List getEdges();
	
	/** 
	 * @return Null if the subscript is < 0 or greater than the index of the last edge.
	 */
	public IEdge getEdgeAt(int subscript);

	/** Returns the tail of the first edge. Returns null if there is no edge. */
	public ModelElement getFirst();

	/** Returns the head of the last edge. Returns null if there is no edge. */
	public ModelElement getLast();

	/**
	 * The join variants extend the path with an edge or with another path.
	 */
	public void join(IPath path);

	public void join(IEdge edge);

	public void joinToFirst(IEdge edge);

	public void joinToFirst(IPath path);

	public void joinToLast(IEdge edge);

	public void joinToLast(IPath path);
	
	/** Returns whether the path contains a cycle. 
	 * This is not the same as {@link #isClosed()}, 
	 * since a cyclic path can still have different start and ending nodes.
	 */
	public boolean containsCycle();
	
	/** Returns whether start and end nodes are equal. */
	public boolean isClosed();
	

	/**
	 * Returns whether this path is the same as the given path.
	 */
	public boolean samePath(IPath other);

	/**
	 * Returns whether this path is represented by the given List of edges.
	 * 
	 * @return False iff list.size() != this.length() or the objects in the list are not same.
	 */
	public boolean samePath(List list);

	/** 
	 * Returns whether one of the edges of this path equals the given edge. 
	 */
	public boolean containsEdge(IEdge edge);
	
	/**
	 * Returns whether this path contains derived edges.
	 */
	public boolean containsDerivedEdge();
	
	/**
	 * Returns the sign product of the contained edges.
	 */
	public int getPolarity();

	/**
	 * Returns a SimSeries representing the dynamics of this path.
	 * Initialized to 0, the final value is the calced path polarity.
	 * 
	 * @return The created simseries or null if the final value is 0.
	 */
	public SimSeries generateSimSeries();
	
}
