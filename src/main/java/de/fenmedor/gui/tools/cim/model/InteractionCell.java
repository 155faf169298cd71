/*
 * An editable matrix cell bound to one Interaction, whose static impact is the cell value and
 * whose polarity decides sign and color. A NaN value removes the interaction through the control.
 * Other values within plus or minus 100 that differ from the current signed impact are written in
 * an undo transaction, and the model is refreshed afterwards. The tooltip names source and target,
 * lifted to their aggregates.
 */
package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactControl;
import de.fenmedor.gui.tools.cim.CrossImpactStyles;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;

public class InteractionCell extends ImpactCell {

	private CrossImpactControl impactControl;

	public InteractionCell(Interaction i, CrossImpactModel m, CrossImpactControl control) {
		super(m);
		element = i;
		this.impactControl = control;
	}

	@Override
	public void setValue(double newValue) {
		// NaN removes the interaction only while it still has a parent, then returns without
		// refreshing the model.
		if (Double.isNaN(newValue)) {
			if (((Interaction) element).getParentElement() != null)
				// only remove interactions from model, if they are in the model
				this.impactControl.removeFromModel((Interaction) element);

			return;
		}

		// Compares against impact times polarity: impact 30 with polarity -1 gives -30, so
		// entering -30 changes nothing, and 150 is rejected for exceeding 100.
		if ((newValue != (((Interaction) element).getStaticImpact() * ((Interaction) element).getPolarity()))
				&& (Math.abs(newValue) <= 100.0D)) {
			UndoStorage uS = ((Interaction) element).getStorage();
			// Without undo storage nothing is written and the model is not refreshed.
			if (uS == null)
				return;
			UndoTransaction trans = uS.createEdit(
					I18N.get("Undo").getString("UndoableEdit.changePolarity_{0}",
							((Interaction) element).getName()), true);
			try {
				((Interaction) element).setStaticImpact(newValue);

				// The sign of the new value decides polarity: -20 sets polarity -1 and 20 sets 1.
				if (newValue < 0.0D)
					((Interaction) element).setPolarity(-1);

				else
					((Interaction) element).setPolarity(1);
			} catch (Exception any) {
				trans.rollback(any, "UndoableEdit.changePolarity");
			} finally {
				trans.end();
			}
		}

		model.refreshModel();
	}

	/** The signed impact, as setValue compares it, so the editor's text gives it back unchanged. */
	@Override
	public String getText() {
		return ((Interaction) element).getPolarity() < 0 && getValue() != 0 ? "-" + super.getText() : super.getText();
	}

	@Override
	public double getValue() {
		return ((Interaction) element).getStaticImpact();
	}

	@Override
	public Color getColor() {
		// A zero impact is neutral whatever the polarity.
		if (((Interaction) element).getStaticImpact() == 0.0)
			return CrossImpactStyles.NEUTRAL_COLOR;
		if (((Interaction) element).getPolarity() > 0)
			return CrossImpactStyles.POSITIVE_COLOR;
		// else
		return CrossImpactStyles.NEGATIVE_COLOR;
	}

	@Override
	public String getDescription() {
		StringBuffer tipb = new StringBuffer();
		Element2 from = ((Interaction) element).getFrom();
		from = resolveAggregate(from);
		Element2 to = ((Interaction) element).getTo();
		to = resolveAggregate(to);
		// Produces text such as "A --> B, 30.0", with aggregate names in place of their members.
		tipb.append(from.getName() + " --> " + to.getName() + ", " + this.getValue());
		return tipb.toString();
	}

	/**
	 * @param consequence
	 *            the element to resolve
	 * @return the containing aggregate, or the element itself if it is not part of an aggregate
	 */
	private Element2 resolveAggregate(Element2 consequence) {
		if (consequence.getParentElement() instanceof Aggregate)
			consequence = consequence.getParentElement();
		return consequence;
	}

}
