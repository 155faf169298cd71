package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactControl;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;

import java.awt.Color;
import java.util.Iterator;

/**
 * Cross impact matrix with one source element per row and one target element per column; each
 * interaction becomes an editable cell at its source row and target column.
 */
public class CrossImpactTableModel2 extends CrossImpactTableModel {

	public CrossImpactTableModel2(CrossImpactControl control) {
		this.control = control;
	}

	protected void fillValues() {
		for (Iterator it = interactions.iterator(); it.hasNext();) {
			Interaction interaction = (Interaction) it.next();
			// Element index n is row n+1 and column n+2 (after the header row and the two label
			// columns).
			int row = indexOfElement(resolveAggregate(interaction.getFrom())) + 1;
			int col = indexOfElement(resolveAggregate(interaction.getTo())) + 2;
			// The cells array is indexed column first, then row. Several interactions that resolve
			// to the same cell overwrite one another, and the last one wins.
			cells[col][row] = new InteractionCell(interaction, this, control);
		}
		// the other off-diagonal cells name the interaction they would hold
		int rows = getRowCount() - 1;
		int cols = getColumnCount();
		for (int row = 1; row < rows; row++) {
			for (int col = 2; col < cols; col++) {
				// The diagonal (element n at row n+1, column n+2, that is row == col - 1) stays
				// untouched, and so do cells that already hold an impact.
				if (row != col - 1 && !(cells[col][row] instanceof ImpactCell)) {
					// The tooltip names the row's element and the element whose row is col - 1,
					// both taken from the label column 1, for example "A --> B".
					String tooltip = cells[1][row].getText() + " --> " + cells[1][col - 1].getText();
					setTextCell("", Color.WHITE, tooltip, row, col);
				}
			}
		}
	}

	/**
	 * Members of an Aggregate are shown on the aggregate's row and column, so their interactions
	 * land in the aggregate's cells.
	 */
	private Element2 resolveAggregate(Element2 element) {
		if (element.getParentElement() instanceof Aggregate) {
			return element.getParentElement();
		}
		return element;
	}
}
