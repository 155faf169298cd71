package de.fenmedor.gui.tools.cim.model;

/**
 * Empty, read-only cell filling every slot that holds no label and no impact.
 */
public class DefaultCell extends CrossImpactCell {

	public DefaultCell(CrossImpactModel model) {
		super(model);
	}

	/**
	 * Always empty and, by inheritance, never editable.
	 */
	public String getText() {
		return "";
	}
}
