/*
 * Clipboard entry for a copied arrow, storing the arrow with the labels and texts of its two ends.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Arrow;

public class ArrowClipboardItem extends ClipboardItem {
	//attributes
	private Arrow arrow;
	private String tailLabel;
	private String headLabel;
	private String tailText;
	private String headText;

	public ArrowClipboardItem() {
		super();
	}

	protected void setArrow(Arrow arrow) {
		this.arrow = arrow;
		// Also fills the base element field, which toString uses for the displayed name.
		element = arrow;
	}

	protected Arrow getArrow() {
		return arrow;
	}

	/**
	 * The from/to names live in tailLabel/headLabel; the class-name accessors use
	 * tailText/headText.
	 */
	protected String getFromName() {
		return tailLabel;
	}

	protected void setFromName(String tailLabel) {
		this.tailLabel = tailLabel;
	}

	protected String getToName() {
		return headLabel;
	}

	protected void setToName(String headLabel) {
		this.headLabel = headLabel;
	}

	protected String getFromClassName() {
		return tailText;
	}

	protected void setFromClassName(String tailText) {
		this.tailText = tailText;
	}

	protected String getToClassName() {
		return headText;
	}

	protected void setToClassName(String headText) {
		this.headText = headText;
	}
}
