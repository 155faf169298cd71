package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.i18n.I18N;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Holds custom overrides for tables
 */
public class DecisiveTable extends JTable {

	public DecisiveTable() {
		super();
		applyFont();
	}

	public DecisiveTable(TableModel tableModel) {
		super(tableModel);
		applyFont();
	}

	/**
	 * Different types of this {@link DecisiveTable}.
	 */
	private int mode = 0;

	/**
	 * the columns flags needed for several initialisation methods
	 */
	private int columnFlags[];

	/**
	 * Mode 1 routes getCellRenderer through createInitialRenderer. The flags array is stored by
	 * reference, and null leaves every renderer at its default.
	 */
	public void configure(int mode, int flags[]) {
		this.mode = mode;
		this.columnFlags = flags;
	}

	private void applyFont() {
		setFont(GuiUtilities.getDefaultFont());
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		// Header tooltips show the text of the column's header value.
		return new JTableHeader(columnModel) {

			@Override
			public String getToolTipText(MouseEvent e) {
				String tip = "";
				Point p = e.getPoint();
				Logger logger = Logger.getLogger(getClass().getPackage().getName());
				int index = columnModel.getColumnIndexAtX(p.x);
				if (index > 0) {
					logger.log(Level.FINER, "DecisiveTable: ho ho ho " + index);
					TableColumn column = columnModel.getColumn(index);
					tip = column.getHeaderValue().toString();
				}
				return tip;
			}
		};
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer defaultRenderer = super.getCellRenderer(row, column);

		// Only mode 1 alters renderers; any other mode keeps the JTable default.
		switch (this.mode) {

		case 1:
			defaultRenderer = createInitialRenderer(row, column);
			break;

		}

		return defaultRenderer;

	}

	/**
	 * Creates a cellrenderer for the first row that shows the label 'initial' depending on the columns flags
	 * 
	 * @param row    only row 0 gets a special renderer
	 * @param column the column whose flag selects the renderer
	 * @return the appropriate renderer
	 */
	private TableCellRenderer createInitialRenderer(int row, int column) {
		TableCellRenderer defaultRenderer = super.getCellRenderer(row, column);

		// only exceptions in first row
		if (columnFlags != null) {
			// Only row 0 is special. Columns at or beyond the flags length fall back to the
			// default renderer.
			if (row == 0 && columnFlags.length > column) {
				int flag = columnFlags[column];
				// Flags other than 0 or 1 keep the default renderer. A new renderer instance is
				// created on every call for matching cells.
				if (flag == 0 || flag == 1) {
					return new DefaultTableCellRenderer() {
						private int columnIndex = column;

						@Override
						protected void setValue(Object value) {
							String s = "";
							String initial = "";

							String resName = I18N.get("Glossary").getString("initial");

							if (columnFlags.length > 0) {
								// the label depends on the flag of this column
								for (int i = 0; i < getColumnCount(); i++) {
									if (i == columnIndex) {
										// Flag 0 shows the localized "initial" text from the
										// Glossary bundle. Flag 1 shows a blank label.
										switch (columnFlags[i]) {
										case 0:
											s = resName;
											break;
										case 1:
											s = initial;
											break;
										default:
											s = initial;
										}

										break;
									}
								}
							} else {
								// no flags: only the first column is labelled
								if (columnIndex == 0) {
									s = resName;
								} else {
									s = initial;
								}
							}
							// The model value passed in is discarded; only the label is rendered.
							super.setValue(s);
						}
					};
				}
			}
		}
		return defaultRenderer;
	}

}
