/*
 * Lays out a diagram by placing the boxes of the cards each card references diagonally behind that
 * card's box, all within one undo edit. run reads the cells of the layout cache's roots, opens an
 * edit on the undo storage of the first cell's box and moves the coordinates. If anything throws,
 * the edit is rolled back before it is ended.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.layout.JGraphLayoutAlgorithm;

public class CellLayoutAlgorithm extends JGraphLayoutAlgorithm {

	/* (non-Javadoc)
	 * @see org.jgraph.layout.JGraphLayoutAlgorithm#run(org.jgraph.JGraph, java.lang.Object[], int)
	 */
	public void run(JGraph graph, Object[] roots, int step) {

		GraphLayoutCache layoutCache = graph.getGraphLayoutCache();
		// Every cell is expected to be a DefaultGraphCell whose user object is a Box, since the
		// casts below depend on it.
		Object[] cells = layoutCache.getCells(layoutCache.getRoots());
		Map nodeToCellMap = toCellMap(cells);
		List boxes = new ArrayList();

		// With no cells there is no box to take the undo storage from, so the method returns
		// before any edit is opened.
		if (cells.length == 0) {
				return;
		}
		UndoStorage storage = ((de.fenmedor.model.elems.Box) ((DefaultGraphCell) cells[0]).getUserObject()).getStorage();
		UndoTransaction transaction = null;
		String action = "header card layout";
		transaction = storage.createEdit(action, true);
		try {

			for (int i = 0; i < cells.length; i++) {
				DefaultGraphCell root = (DefaultGraphCell) cells[i];
				Box rootRef = (Box) root.getUserObject();
				Card card = (Card) rootRef.getRef();
				// A box just added to the diagram gets its card only after the refresh it causes.
				if (card == null) continue;
				int x = rootRef.getCoord().getXpos();
				int y = rootRef.getCoord().getYpos();
				boxes.add(root);
				List refs = card.getRefs();

				// stack the boxes of the referenced cards diagonally behind the card's box
				Iterator iter = refs.iterator();
				// j starts at 1, so the first referenced box is already offset: a box at (100,
				// 200) puts its referenced boxes at (110, 190), (120, 180) and so on.
				for (int j = 1; iter.hasNext(); j++) {

					Card lin = (Card) iter.next();
					// The referenced card's Box is searched within the same parent element as the
					// card's box. If none is found, b is null and the resulting exception rolls
					// the whole edit back.
					Box b = (Box) ModelUtilities.findReferenceOfClass(lin, rootRef.getParentElement(), Box.class);
					Coord coordLin = b.getCoord();
					coordLin.setXpos(x + j * 10);
					coordLin.setYpos(y - j * 10);
					boxes.add(nodeToCellMap.get(b));
				}

			}

		} catch (Exception e) {
			// Any exception undoes the moves made so far in this edit and is not rethrown.
			transaction.rollback(e,action);
		} finally {
				// end runs after success and after rollback alike, closing the edit opened above.
				transaction.end();
		}
	}

	/**
	 * Maps each cell's user object to its cell; if two cells share a user object, the last one
	 * wins.
	 */
	private Map toCellMap(Object[] objects) {

		Map map = new HashMap();

		for (int i = 0; i < objects.length; i++) {
			DefaultGraphCell cell = (DefaultGraphCell) objects[i];
			map.put(cell.getUserObject(), cell);
		}
		return map;
	}
}
