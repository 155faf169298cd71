package de.fenmedor.undo;

import java.util.Set;

import javax.swing.undo.UndoableEdit;

/**
 * UndoableEdit, das die Menge der von ihm betroffenen Elemente liefert.
 */
public interface PersistentUndoableEdit extends UndoableEdit {

	/**
	 * @return Menge von Objekten die sich aenderten
	 */
	Set collectElements();
}
