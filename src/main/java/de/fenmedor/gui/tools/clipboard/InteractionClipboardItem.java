/*
 * Clipboard entry for a copied interaction, storing it with the labels and texts of its source and
 * target ends.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Interaction;

public class InteractionClipboardItem extends ClipboardItem {
	//attributes
	private Interaction interaction;
	private String sourceLabel;
	private String targetLabel;
	private String sourceText;
	private String targetText;

	/**
	 * Constructor
	 */
	public InteractionClipboardItem() {
		super();
	}

	protected void setInteraction(Interaction interaction) {
		this.interaction = interaction;
		// Also fills the base element field, which toString uses for the displayed name.
		element = interaction;
	}

	protected Interaction getInteraction() {
		return interaction;
	}

	/**
	 * The from/to names are stored in sourceLabel/targetLabel; the class-name accessors use
	 * sourceText/targetText.
	 */
	protected String getFromName() {
		return sourceLabel;
	}

	protected void setFromName(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

	protected String getToName() {
		return targetLabel;
	}

	protected void setToName(String targetLabel) {
		this.targetLabel = targetLabel;
	}

	protected String getFromClassName() {
		return sourceText;
	}

	protected void setFromClassName(String sourceText) {
		this.sourceText = sourceText;
	}

	protected String getToClassName() {
		return targetText;
	}

	protected void setToClassName(String targetText) {
		this.targetText = targetText;
	}
}
