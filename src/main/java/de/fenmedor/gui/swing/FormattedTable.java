package de.fenmedor.gui.swing;

import de.fenmedor.gui.tools.table.NumberCellRenderer;
import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.Font;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table capable of showing the cell's values in either numerical format or normal textual 
 * format depending on the mode and column types set by {@link #setMode(int, int[])}.
 *
 */
public class FormattedTable extends HeaderTooltipTable {
	public static final String initialText = I18N.get("Glossary").getString("initial");

	/**
	 * Rendering mode, 0 or 1.
	 * See <code>setMode()</code>.
	 */
	private int mode;
	private int[] columnTypes;
	/**
	 * Index of the date column, default = column 0.
	 */
	private int dateColumn;
	/**
	 * Controls whether the date column is rendered as dates or in numerical format.
	 */
	private boolean showDates;
	private boolean highlightRows;
	private String highlightedRows;


	public FormattedTable() {
		super();
		dateColumn = 0;
		mode = 0;
		showDates = false;
		highlightRows = false;
		highlightedRows = "";
	}


	public void setDateColumn(int dateColumn) {
		this.dateColumn = dateColumn;
	}


	public void setShowDates(boolean showDates) {
		this.showDates = showDates;
	}


	public void setHighlightRows(boolean highlightRows) {
		this.highlightRows = highlightRows;
	}


	public void setHighlightedRows(String highlightedRows) {
		this.highlightedRows = highlightedRows;
	}


	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		JLabel c = (JLabel) super.prepareRenderer(renderer, row, column);

		if (highlightRows) {
			// The text must be a comma-separated list of integers; any other token makes parseInt
			// throw while rendering.
			StringTokenizer st = new StringTokenizer(highlightedRows, ",");

			while (st.hasMoreTokens()) {
				if (Integer.parseInt(st.nextToken()) == row) {
					// When highlighting is on, each row in the list is shown bold.
					c.setFont( c.getFont().deriveFont(Font.BOLD));
				}
			}
		}

		return c;
	}


	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer renderer = super.getCellRenderer(row, column);

		// In mode 0 every column gets a number renderer except the date column when dates are
		// shown; mode 1 also formats header row 0 by column type.
		switch (mode) {
			case 0 :
				if (showDates && column == dateColumn) {
					return this.getDefaultRenderer(Date.class);
				}
				else {
					return new NumberCellRenderer(true);
				}
			case 1 :
				if (showDates == false && column == dateColumn && row != 0) {
					return new NumberCellRenderer(true);
				}
				else if (showDates && column == dateColumn && row != 0) {
					return this.getDefaultRenderer(Date.class);
				}
				return createRenderer(row, column);
		}

		// This is reached only for modes other than 0 and 1.
		return (renderer);
	}


	public void setMode(int mode, int[] columnTypes) {
		this.mode = mode;
		this.columnTypes = columnTypes;
	}


	public TableCellRenderer createRenderer(int row, int column) {
		// Only row 0 gets the renderer chosen by column type; a missing or short columnTypes array
		// falls back to the number or date renderers below.
		if (columnTypes != null && row == 0 && columnTypes.length > column) {
			int currType = columnTypes[column];

			if (currType == 0 || currType == 1 || currType == 2) {
				// here we have to create renderer for text in single table cells
				return new DefaultTableCellRenderer() {
					private int aColumnIndex;
					{
						setHorizontalAlignment(SwingConstants.RIGHT);
						// The column is captured because setValue does not receive the column
						// index.
						aColumnIndex = column;
					}


					@Override
					protected void setValue(Object aValue) {
						String newValue = "";

						// In row 0, the date column always shows the initial label, whatever its
						// type.
						if (aColumnIndex == dateColumn) {
							super.setValue(initialText);
							return;
						}

						if (columnTypes.length > 0) {
							// This loop only finds columnTypes[aColumnIndex], and it stops early
							// if the table has fewer columns than that.
							for (int mark = 0; mark < getColumnCount(); ++mark) {
								if (mark == aColumnIndex) {
									switch (columnTypes[mark]) {
										case 0 :
											newValue = initialText;
											break;
										case 1 :
											newValue = "";
											break;
										case 2 :
											// Type 2 formats the value as a number; a null value
											// here is shown as empty text.
											newValue = aValue == null ? "" : new NumberCellRenderer(true).format(aValue.toString());
											break;
										default :
											newValue = "";
									}

									break;
								}
							}

							super.setValue(newValue);
						}
						else if (aColumnIndex == 0) {
							super.setValue(initialText);
						}
						else {
							super.setValue(newValue);
						}
					}
				};
			}
		}

		// if none of the above has been returned yet
		if (showDates == false && column == dateColumn) {
			return new NumberCellRenderer(true);
		}
		else if (showDates && column == dateColumn) {
			return this.getDefaultRenderer(Date.class);
		}
		else {
			return new NumberCellRenderer(true);
		}
	}
}
