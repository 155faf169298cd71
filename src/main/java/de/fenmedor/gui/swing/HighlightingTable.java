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
 * Table that can show rows in bold and renders a selected column as dates or numbers.
 * <br/>
 */

public class HighlightingTable extends TooltipTable
{
	/**
	 * Resolved once when the class loads, so a later locale change does not update the label.
	 */
	public static final String initialLabel = I18N.get("Glossary").getString("initial");
	/**
	 * 0 renders the selected column as dates or numbers; 1 also gives row 0 special header
	 * rendering; any other value keeps the superclass renderer.
	 */
	private int mode = 0;
	private int[] columnTypes;
	private int selectedColumn = 0;
	private boolean showDates = false;
    private boolean highlightRows = false;
    /**
     * Comma-separated row indices without spaces, such as "0,3,7" for rows 0, 3 and 7.
     */
    private String highlightedRows = "";

	public void setSelectedColumn(int selectedColumn)
	{
		this.selectedColumn = selectedColumn;
	}

	public void setShowDates(boolean on)
	{
		showDates = on;
	}

    public void setHighlightRows(boolean on)
    {
        highlightRows = on;
    }

    /*
     * @param recievedRows as string with division sign "," and without spacing
     */
    public void setHighlightedRows(String recievedRows)
    {
        highlightedRows = recievedRows;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer,
                                     int row, int column)
    {
        JLabel c = (JLabel) super.prepareRenderer(renderer, row, column);
        if (highlightRows)
        {
            // The list is parsed again for every rendered cell. Any token that is not an integer
            // throws NumberFormatException during painting.
            StringTokenizer st = new StringTokenizer(highlightedRows, ",");
            while (st.hasMoreTokens())
            {
                Integer streamToken = Integer.parseInt(st.nextToken());
                if (streamToken == row)
                {
                    // The bold font is set on the shared renderer component. Non-highlighted rows
                    // rely on super.prepareRenderer to reset the font.
                    c.setFont(c.getFont().deriveFont(Font.BOLD));
                }
            }
            return c;
        }
        else
            return c;
    }

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		TableCellRenderer tcr = super.getCellRenderer(row,column);
		switch (mode)
		{
			case 0:
				// In mode 0, every column except the selected date column gets a number renderer,
				// including columns that hold text.
				if (showDates && column == selectedColumn)
					return this.getDefaultRenderer(Date.class);
				else
					return new NumberCellRenderer(true);
			case 1:
				if (!showDates && column == selectedColumn && row != 0)
					return new NumberCellRenderer(true);
				if (showDates && column == selectedColumn && row != 0)
					return this.getDefaultRenderer(Date.class);
				else
				{
					return rendererFor(row,column);
				}
			default:
				return tcr;
		}
	}

	/**
	 * Selects the table mode allowing for different settings depending on application.
	 * Also sets the column types.
	 * @param mode
	 * @param columnTypes
	 */
	public void setMode(int mode, int[] columnTypes) {
		// The array is kept by reference, so later changes by the caller affect rendering.
		this.mode = mode;
		this.columnTypes = columnTypes;
	}

	

	/**
	 * Defines the Renderer based on the values.
	 *
	 * @param row the ro in focus
	 * @param column the column in focus
	 * @return a cell rendere for this cell
	 */
	public TableCellRenderer rendererFor(int row, int column)
    {
		// Only row 0 with a known type of 0, 1 or 2 gets the label renderer; any other cell falls
		// through to the date/number choice below.
		if (columnTypes != null && row == 0 &&  columnTypes.length > column )
		{
			switch (columnTypes[column])
			{
				case 0:
				case 1:
				case 2:
				{
					return new DefaultTableCellRenderer()
					{

						private int col;


						{
							setHorizontalAlignment(SwingConstants.RIGHT);
							// The cell's column is captured here because setValue is not passed a
							// column.
							col = column;
						}

						protected void setValue(Object value)
						{
							String out = "";

                                      // The selected column always shows the initial label,
                                      // whatever its type.
                                      if (col == selectedColumn)
                                      {
                                          super.setValue(initialLabel);
                                          return;
                                      }


							if (columnTypes.length > 0)
							{
								// The loop only finds index col; it stops at getColumnCount, so a
								// col beyond the table width gives an empty string.
								for (int i=0; i < getColumnCount(); i++)
								{
									if (i == col)
									{
										switch(columnTypes[i])
										{
											// 0: initial label, 2: formatted number, others: empty
											case 0:
												out = initialLabel;
												break;
											case 2:
												// A null cell value is shown as an empty
												// string.
												out = value == null ? "" : new NumberCellRenderer(true).format(value.toString());
												break;
											default:
												out = "";
										}
										break;
									}
								}
							}
							else
							{
								if (col == 0)
								{
									out = initialLabel;
								}
								else
								{
									out = "";
								}


							}
							super.setValue(out);

						}
					};
				}

			}
		}
		if (!showDates && column == selectedColumn)
			return new NumberCellRenderer(true);
		else if (showDates && column == selectedColumn)
		{
			return this.getDefaultRenderer(Date.class);
		}
		else
			return new NumberCellRenderer(true);
	}

}
