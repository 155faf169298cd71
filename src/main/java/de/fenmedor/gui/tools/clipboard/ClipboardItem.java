/*
 * Common base for clipboard entries that holds an external id and the copied model element.
 * Subclasses set the element through their typed setters.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Element2;

abstract class ClipboardItem implements ExternalIdHolder {

	protected String externalId;
	protected Element2 element;

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalId() {
		return externalId;
	}

	public String toString() {
		// Without an element, the result starts directly with the externalID part.
		String name = "";
		if (element != null) {
			name = element.getName();
		}
		return name + ", externalID = " + externalId;
	}
}
