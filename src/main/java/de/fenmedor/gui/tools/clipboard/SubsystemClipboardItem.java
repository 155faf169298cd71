/*
 * Clipboard entry for a copied subsystem, together with a parent external id string.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Subsystem;

public class SubsystemClipboardItem extends ClipboardItem {

	private Subsystem subsystem;
	private String name;

	public SubsystemClipboardItem() {
	}

	protected void setSubsystem(Subsystem subsystem) {
		this.subsystem = subsystem;
		// Mirrors the subsystem into the base element field that toString reads.
		element = subsystem;
	}

	/**
	 * The parent id is stored in the field called name.
	 */
	protected String getParentExternalId() {
		return name;
	}

	protected void setParentExternalId(String name) {
		this.name = name;
	}


}
