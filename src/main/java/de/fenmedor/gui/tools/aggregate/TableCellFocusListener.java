package de.fenmedor.gui.tools.aggregate;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;

/**
 * Listener which tries to save changed values by stopping the cell
 * editing of the enclosing JTable when the focus is lost.
 */
class TableCellFocusListener extends FocusAdapter {
	public void focusLost(FocusEvent event) {
		JTable c = null;
		// Walks up the parent chain from the focused editor to the nearest JTable.
		Component t = ((Component)event.getSource()).getParent();
		do {
			if (t instanceof JTable){
				c = (JTable) t;
				break;
			} else {
				if (t == null){
					break;
				} else {
					t = t.getParent();
				}
			}
		} while (t != null);
		if (c != null){
			// Stopping the edit commits the edited value to the table model instead of losing it
			// when focus moves away.
			c.getCellEditor().stopCellEditing();
		}
	}
}
