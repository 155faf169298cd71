package de.fenmedor.gui.tools.cim.support;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model of the cross impact matrix: the element name column (index 1) is wide, index and
 * impact columns are narrow.
 */
public class CrossImpactColumnModel extends DefaultTableColumnModel {

	public void addColumn(TableColumn column) {
		// The count is read before the column is added, so the second column (index 1) gets 150
		// and every other column gets 50.
		column.setPreferredWidth(getColumnCount() == 1 ? 150 : 50);
		super.addColumn(column);
	}
}
