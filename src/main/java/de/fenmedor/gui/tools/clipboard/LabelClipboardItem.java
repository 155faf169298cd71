/*
 * Clipboard entry holding a copied label element.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Label;

public class LabelClipboardItem extends ClipboardItem {
	//attributes
	private Label label;

	/**
	 * Constructor
	 */
	public LabelClipboardItem() {
		super();
	}

	protected void setLabel(Label label) {
		this.label = label;
		// Mirrors the label into the base element field that toString reads.
		element = label;
	}

	protected Label getLabel() {
		return label;
	}
}
