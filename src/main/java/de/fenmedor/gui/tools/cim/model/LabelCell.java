/*
 * Cell with a fixed text and background colour, both set once in the constructor; the one-argument
 * constructor uses the header background, and the cell stays non-editable.
 */
package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactStyles;

import java.awt.Color;

/**
 * Fixed text cell for headers, indices and element names.
 */
public class LabelCell extends CrossImpactCell {

	private final String text;

	private final Color color;

	public LabelCell(String text, CrossImpactModel model) {
		this(text, CrossImpactStyles.HEADER_BACKGROUND, model);
	}

	public LabelCell(String text, Color color, CrossImpactModel model) {
		super(model);
		this.text = text;
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public Color getBackground() {
		return color;
	}
}
