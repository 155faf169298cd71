package de.fenmedor.model.elems;

/**
* basic edge like functionality for domain elements representing an edge
*/

public interface IEdge extends Element2 {

	/**
	 * Source endpoint of the edge.
	 */
	public abstract Element2 getFrom();

	/**
	 * Target endpoint of the edge.
	 */
	public abstract Element2 getTo();

	public abstract void setFrom(Element2 from);

	public abstract void setTo(Element2 to);

}
