/*
 * Holds a model element and an external id for a clipboard entry; toString gives the element's
 * name, or an empty string when the element is null, followed by the id.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Element2;

abstract class AbstractClipboardItem implements ExternalIdHolder {
	protected Element2 element;
	protected String externalId;

	@Override
	public void setExternalId(final String eid) {
		this.externalId = eid;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	@Override
	public String toString() {
		String result = "";
		if (element != null) {
			result = element.getName();
		}
		return result + ", externalID = " + externalId;
	}

}
