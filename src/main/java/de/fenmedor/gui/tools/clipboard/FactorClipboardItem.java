/*
 * Clipboard entry holding a copied factor.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Factor;

public class FactorClipboardItem extends ClipboardItem {
	//attributes
	private Factor factor;

	/**
	 * Constructor
	 */
	public FactorClipboardItem() {
		super();
	}

	protected void setFactor(Factor factor) {
		this.factor = factor;
		// Mirrors the factor into the base element field so toString shows its name.
		element = factor;
	}

	protected Factor getFactor() {
		return factor;
	}
}
