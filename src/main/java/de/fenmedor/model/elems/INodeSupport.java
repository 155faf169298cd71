package de.fenmedor.model.elems;

interface INodeSupport extends Element2 {
	/**
	 * NodeSupport can manage incoming edges
	 * @param edge
	 */
	public void addIncoming(Element2 edge);

	/**
	 * NodeSupport can manage outgoing edges
	 * @param egde
	 */
	public void addOutgoing(Element2 egde);

	/**
	 * NodeSupport can manage incoming edges
	 * @param edge
	 */
	public void removeIncoming(Element2 edge);

	/**
	 * NodeSupport can manage outgoing edges
	 * @param egde
	 */
	public void removeOutgoing(Element2 egde);

	/**
	 * Records an element that refers to this node; exports and image groups call it for each ref.
	 */
	public void addReference(Element2 reference);

	/**
	 * Reverses addReference when a ref is dropped.
	 */
	public void removeReference(Element2 reference);

	public void handlePropertyChange(String property, Object old, Object now);
}
