package de.fenmedor.model.elems;

/**
* basic edge like functionality for domain elements representing an edge
*/

public interface IEdge extends ModelElement {

	/**
	 * Source endpoint of the edge.
	 */
	public abstract ModelElement getFrom();

	/**
	 * Target endpoint of the edge.
	 */
	public abstract ModelElement getTo();

	public abstract void setFrom(ModelElement from);

	public abstract void setTo(ModelElement to);

}
