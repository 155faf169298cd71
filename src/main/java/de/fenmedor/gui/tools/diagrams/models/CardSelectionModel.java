/*
 * Selection model for card diagrams that selects or deselects a card's cell together with the
 * cells of every card it references, so such a group is always picked as a unit.
 */
package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphSelectionModel;

public class CardSelectionModel extends DefaultGraphSelectionModel {

	public CardSelectionModel(JGraph graph) {
		super(graph);
	}
	
	public void setSelectionCell(Object cell) {
		Object[] cells = getCellsWithChildren((DefaultGraphCell)cell);
		setSelectionCells(cells);
	}
	
	public void removeSelectionCell(Object cell) {
		Object[] cells = getCellsWithChildren((DefaultGraphCell)cell);
		removeSelectionCells(cells);
	}
	
	private Object[] getCellsWithChildren(DefaultGraphCell bc) {
		if(bc == null) return null;
		Box b = (Box)bc.getUserObject();
		Card c = (Card)b.getRef();
		// Slot 0 holds the given cell and slot i the cell for reference i-1; a card with two
		// references yields three entries, and a reference with no cell on the graph leaves a null
		// slot.
		Object[] cells = new Object[c.getRefs().size() + 1];
		cells[0] = bc;
		for(int i = 1; i < cells.length; i++) {
			cells[i] = findCellForCard((Card)c.getRefs().get(i - 1));
		}
		return cells;
	}

	private DefaultGraphCell findCellForCard(Card c) {
		Object[] cells = graph.getRoots();
		for(int i = 0; i < cells.length; i++) {
			DefaultGraphCell ce = (DefaultGraphCell)cells[i];
			Box be = (Box)ce.getUserObject();
			if(be.getRef() == c) return ce;
		}
		return null;
	}
}
