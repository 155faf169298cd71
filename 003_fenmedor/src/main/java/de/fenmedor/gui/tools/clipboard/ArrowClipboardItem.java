package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Arrow;

/**
 * Clipboard entry for an arrow plus label and text strings for its tail and head ends.
 */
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

	/**
	 * Also sets the shared element so toString shows the arrow's name.
	 */
	protected void setArrow(Arrow arrow) {
		this.arrow = arrow;
		element = arrow;
	}

	protected Arrow getArrow() {
		return arrow;
	}

	protected String getTailLabel() {
		return tailLabel;
	}

	protected void setTailLabel(String tailLabel) {
		this.tailLabel = tailLabel;
	}

	protected String getHeadLabel() {
		return headLabel;
	}

	protected void setHeadLabel(String headLabel) {
		this.headLabel = headLabel;
	}

	protected String getTailText() {
		return tailText;
	}

	protected void setTailText(String tailText) {
		this.tailText = tailText;
	}

	protected String getHeadText() {
		return headText;
	}

	protected void setHeadText(String headText) {
		this.headText = headText;
	}
}
