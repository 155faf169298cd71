package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactStyles;
import de.fenmedor.model.elems.Element2;

import java.awt.Color;

/**
 * One cell of the cross impact matrix: a label, an index, an impact value or an empty slot. The
 * table renderer shows getText on getBackground with getToolTipText; the editor only edits cells
 * that say isEditable.
 */
public abstract class CrossImpactCell {

	/**
	 * The owning model, fixed for the cell's lifetime.
	 */
	protected final CrossImpactModel model;

	protected Element2 element;

	protected String tooltip;

	public CrossImpactCell(CrossImpactModel model) {
		this.model = model;
	}

	public abstract String getText();

	public Color getBackground() {
		return CrossImpactStyles.BACKGROUND_COLOR;
	}

	/**
	 * Null until setTooltip is called; subclasses may compute the tooltip differently.
	 */
	public String getToolTipText() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public Element2 getElement() {
		return element;
	}

	public void setElement(Element2 element) {
		this.element = element;
	}

	/**
	 * Cells are read only unless a subclass that holds a value says otherwise.
	 */
	public boolean isEditable() {
		return false;
	}

	/**
	 * Gives the display text, so string conversion shows the same as the renderer.
	 */
	public String toString() {
		return getText();
	}
}
