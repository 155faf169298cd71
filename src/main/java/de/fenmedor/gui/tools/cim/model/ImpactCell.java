package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactStyles;

import java.awt.Color;

/**
 * Cell holding an impact value; whole numbers are shown without decimals so the editor can parse
 * the text back, NaN is shown empty.
 */
public class ImpactCell extends CrossImpactCell {

	protected double value;

	public ImpactCell(CrossImpactModel model) {
		super(model);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public Color getColor() {
		return CrossImpactStyles.LIGHT_GRAY_COLOR;
	}

	/**
	 * The background is whatever getColor gives, so subclasses change the color by overriding
	 * getColor alone.
	 */
	public Color getBackground() {
		return getColor();
	}

	public String getDescription() {
		return tooltip;
	}

	public String getToolTipText() {
		return getDescription();
	}

	public String getText() {
		double v = getValue();
		if (Double.isNaN(v)) {
			return "";
		}
		// Whole values print through a long cast, for example 3.0 gives "3" and 2.5 gives "2.5".
		// Values beyond the long range, including infinities, are clamped by the cast.
		if (v == Math.rint(v)) {
			return String.valueOf((long) v);
		}
		return String.valueOf(v);
	}

	public boolean isEditable() {
		return true;
	}
}
