/*
 * Fills the cross-impact grid. Each collected interaction becomes an InteractionCell at its
 * source's row and its target's column. Every other off-diagonal cell becomes a blank text cell
 * whose tooltip names the possible source and target.
 */
package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactControl;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;

import java.awt.Color;
import java.util.Iterator;

public class CrossImpactMatrixModel extends AbstractImpactTableModel {
		
	public CrossImpactMatrixModel(CrossImpactControl aControl){
		control = aControl;
	}
	
	@Override
	protected void fillCells(){
		for (Iterator it=interactions.iterator(); it.hasNext();){
			Interaction interaction = (Interaction)it.next();
			Element2 from = resolveAggregate(interaction.getFrom());
			Element2 to = resolveAggregate(interaction.getTo());			
			// Element index k maps to row k+1 and column k+2. With A, B and source X, an
			// interaction from X to B lands in row 3, column 3.
			int row = indexOfElement(from) + 1;
			int col = indexOfElement(to) + 2;
			cells[col][row] = new InteractionCell(interaction, this, control);
		}
		
		// remaining off-diagonal cells get a tooltip naming the possible interaction
		int rows = getRowCount();
		int cols = getColumnCount();
		for (int i=1; i<rows; i++){
			CrossImpactCell fromCell = cells[1][i];
			for (int j=2; j<cols; j++){
				// The diagonal is where i == j-1, because there the row and the column show the
				// same element. Cells already holding an ImpactCell are kept.
				if (i != j-1 && !(cells[j][i] instanceof ImpactCell)){
					CrossImpactCell toCell = cells[1][j-1];
					String tooltip = fromCell.getText() + " --> " + toCell.getText();
					setTextCell("", Color.WHITE, tooltip, i, j);
				}
			}
		}
	}
	
	private Element2 resolveAggregate(Element2 element){
		if (element.getParentElement() instanceof Aggregate){
			return element.getParentElement();
		} else {
			return element;
		}
	}
	
}
