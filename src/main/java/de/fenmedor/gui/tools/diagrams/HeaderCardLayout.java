/*
 * Staggers the boxes of referenced cards diagonally behind each header card's box on the diagram.
 * run reads all root cells, indexes them by user object, then, for each cell, walks its card's
 * references and moves each referenced box's coordinates. All moves happen inside one deferred
 * undo transaction that is rolled back on any exception and ended in every case.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.layout.JGraphLayoutAlgorithm;

public class HeaderCardLayout extends JGraphLayoutAlgorithm {

	public void run(JGraph g, Object[] layoutCells, int flags) {
		GraphLayoutCache glc = g.getGraphLayoutCache();
		Object[] cells = glc.getCells(glc.getRoots());
		Map cellMap = mapByUserObject(cells);
		List selectedCells = new ArrayList();
		if (cells.length == 0)
			return;
		// Every cell's user object must be a Box whose ref is a Card; the undo recorder comes from
		// the first one.
		UndoRecorder recorder = ((Box) ((DefaultGraphCell) cells[0]).getUserObject()).getStorage();
		String undoText = "header card layout";
		UndoTransaction edit = recorder.createDeferredEdit(undoText, true);
		try {
			for (int i = 0; i < cells.length; i++) {
				DefaultGraphCell cell = (DefaultGraphCell) cells[i];
				Box box = (Box) cell.getUserObject();
				Card headerCard = (Card) box.getRef();
				int startPosX = box.getCoord().getXpos();
				int startPosY = box.getCoord().getYpos();
				int cellNo = 1;
				selectedCells.add(cell);
				Iterator refIter = headerCard.getRefs().iterator();
				// referenzierte Karten versetzt hinter der Kopfkarte stapeln
				while (refIter.hasNext()) {
					Card ref = (Card) refIter.next();
					Box refBox = null;
					refBox = (Box) ModelUtilities.findReferenceOfClass(ref, box.getParentElement(), Box.class);
					Coord boxCoord = refBox.getCoord();
					// Each next reference steps 10 right and 10 up: header at (100, 200) puts the
					// first at (110, 190), the second at (120, 180).
					boxCoord.setXpos(startPosX + ((10) * cellNo));
					boxCoord.setYpos(startPosY - ((10) * cellNo));
					selectedCells.add(cellMap.get(refBox));
					cellNo++;
				}
			}
		} catch (Exception t) {
			// Any failure undoes the coordinate changes already made; finally still ends the edit.
			edit.rollback(t, undoText);
		} finally {
			edit.end();
		}
	}

	/**
	 * Keys are the boxes, so lookups by refBox return their cell; duplicate user objects keep the
	 * last cell.
	 */
	private Map mapByUserObject(Object[] cells) {
		Map cellMap = new HashMap();
		for (int i = 0; i < cells.length; i++) {
			DefaultGraphCell cell = (DefaultGraphCell) cells[i];
			cellMap.put(cell.getUserObject(), cell);
		}
		return cellMap;
	}

}
