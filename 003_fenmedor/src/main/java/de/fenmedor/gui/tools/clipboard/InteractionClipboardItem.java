package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Interaction;

/**
 * Clipboard entry for an interaction plus label and text strings for its source and target ends.
 */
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

	/**
	 * Also sets the shared element so toString shows the interaction's name.
	 */
	protected void setInteraction(Interaction interaction) {
		this.interaction = interaction;
		element = interaction;
	}

	protected Interaction getInteraction() {
		return interaction;
	}

	protected String getSourceLabel() {
		return sourceLabel;
	}

	protected void setSourceLabel(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

	protected String getTargetLabel() {
		return targetLabel;
	}

	protected void setTargetLabel(String targetLabel) {
		this.targetLabel = targetLabel;
	}

	protected String getSourceText() {
		return sourceText;
	}

	protected void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}

	protected String getTargetText() {
		return targetText;
	}

	protected void setTargetText(String targetText) {
		this.targetText = targetText;
	}
}
