/*
 * When the table loses focus during an edit, a FocusStopEditingListener is attached to the table's
 * child at index 1; in every case the table is then revalidated and repainted.
 */
package de.fenmedor.gui.controls;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;

class TableFocusListener extends FocusAdapter {

	JTable table;

	final TableControl tableControl;

	public TableFocusListener(final TableControl ttableControl, final JTable t) {
		super();
		this.tableControl = ttableControl;
		this.table = t;
	}

	public void focusLost(final FocusEvent evt) {
		super.focusLost(evt);
		if (this.table.isEditing()) {
			this.table.getComponent(1).addFocusListener(
					new FocusStopEditingListener(this));
		}

		this.table.revalidate();
		this.table.repaint();
	}

}
