package de.fenmedor.model.elems;

interface INodeSupport extends ModelElement {
	/**
	 * NodeSupport can manage incoming edges
	 * @param edge
	 */
	public void addIncoming(ModelElement edge);

	/**
	 * NodeSupport can manage outgoing edges
	 * @param egde
	 */
	public void addOutgoing(ModelElement egde);

	/**
	 * NodeSupport can manage incoming edges
	 * @param edge
	 */
	public void removeIncoming(ModelElement edge);

	/**
	 * NodeSupport can manage outgoing edges
	 * @param egde
	 */
	public void removeOutgoing(ModelElement egde);

	/**
	 * Records an element that refers to this node; exports and image groups call it for each ref.
	 */
	public void addReference(ModelElement reference);

	/**
	 * Reverses addReference when a ref is dropped.
	 */
	public void removeReference(ModelElement reference);

	public void handlePropertyChange(String property, Object old, Object now);
}
