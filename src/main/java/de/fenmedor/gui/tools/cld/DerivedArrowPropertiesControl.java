/*
 * Sheet that shows the polarity symbol of an arrow's interaction as read-only text in a single
 * label. setAbstraction stores the arrow and updates the label at once. refresh clears the label
 * when no arrow is set or the arrow refers to no interaction.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Interaction;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Sheet of an arrow whose interaction is derived: its polarity is computed, so the sheet only
 * shows it and offers nothing to edit.
 */
class DerivedArrowPropertiesControl extends AbstractSheet {

	private final JLabel presentation = new JLabel();
	private Arrow abstraction;

	public DerivedArrowPropertiesControl(SheetTool tool, ScreenState screenState) {
		super(tool);
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object abstraction) {
		// Anything but an Arrow fails this cast with a ClassCastException; null passes and clears
		// the label.
		this.abstraction = (Arrow) abstraction;
		refresh(null);
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		abstraction = null;
	}

	public void refresh(Object arg) {
		if (abstraction == null || !(abstraction.getRef() instanceof Interaction)) {
			presentation.setText("");
			return;
		}
		Interaction interaction = (Interaction) abstraction.getRef();
		// Any polarity below zero shows the negative symbol; zero and positive values show the
		// positive one.
		String polarity = (interaction.getPolarity() < 0) ? Interaction.negativeSymbol
				: Interaction.positiveSymbol;
		presentation.setText(I18N.get("GUI").getString("ArrowPropertiesTool.derived") + " " + polarity);
	}

	public void setSelection(Object s) {
	}

	public Object getSelection() {
		return null;
	}
}
