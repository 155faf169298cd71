/*
 * Clipboard entry for a copied box plus a reference external id string.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Box;

class NamedBoxClipboardItem extends ClipboardItem {
	private Box box;
	private String name;

	protected void setBox(Box box) {
		this.box = box;
		element = box;
	}

	protected Box getBox() {
		return box;
	}

	/**
	 * The reference id is kept in the field called name.
	 */
	public String getRefExternalId() {
		return name;
	}

	public void setRefExternalId(String name) {
		this.name = name;
	}
}
