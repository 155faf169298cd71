/*
 * Clipboard entry holding a copied box.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Box;

public class BoxClipboardItem extends ClipboardItem {
	//attributes
	private Box box;

	/**
	 * Constructor
	 */
	public BoxClipboardItem() {
		super();
	}

	protected void setBox(Box box) {
		this.box = box;
		// Mirrors the box into the base element field that toString reads.
		element = box;
	}

	protected Box getBox() {
		return box;
	}
}
