package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Subclass of JTable that provides a more customised TableHeader
 * that shows a tooltip when hovering over the table header.
 */
@SuppressWarnings("serial")
public class TooltipTable extends JTable {
	/**
	 * Creates a table with no model.
	 * 
	 * @see #setModel 
	 */
	public TooltipTable() {
		super();
		applyFont();
	}

	/**
	 * Creates a table with the given tableModel.
	 * 
	 * @param tableModel table model with data
	 * @see #setModel
	 */
	public TooltipTable(TableModel tableModel) {
		super(tableModel);
		applyFont();
	}

	private void applyFont() {
		setFont(GuiUtilities.getDefaultFont());
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		// The header shows the column's header value as tooltip, so long or cut-off titles can be
		// read on hover.
		return new JTableHeader(columnModel) {
			@Override
			public String getToolTipText(MouseEvent event) {
				String tip = "";
				Point p = event.getPoint();
				Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
				int index = columnModel.getColumnIndexAtX(p.x);
				// Only columns after the first get a tooltip; the first column and positions
				// beyond the last column (index -1) return the empty string.
				if (index > 0) {
					logger.log(Level.FINER, "DecisiveTable: ho ho ho " + index);
					tip = columnModel.getColumn(index).getHeaderValue().toString();
				}
				return tip;
			}
		};
	}
}
