/*
 * Presents an XYSeries as a table with one row per point. The columns depend on
 * getOlapElementTime: mode 0 shows X and Y, mode 1 shows coordinate columns then Y, and any other
 * mode shows coordinate columns, then X, then Y. Coordinate columns come from getXCoords, whose
 * first entry names the columns and whose later entries hold each row's values. The model listens
 * to the series and rebuilds its column structure when the series changes.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.model.elems.XYSeries;

import java.util.List;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Adapts XYSeries to a TableModel interface.
 */
public class XYSeriesTableModel extends AbstractTableModel implements SeriesChangeListener {

	//==================================================================
	// Fields
	//==================================================================

	/** The logger. */
	protected final Logger logger = Logger.getLogger(getClass().getPackage().getName());

	protected final XYSeries series;

	/**
	 * Largest X value, read once at construction.
	 */
	protected final double maxX;

	/**
	 * Number of coordinate columns, taken from the length of the first getXCoords entry; 0 when
	 * there are no coordinates.
	 */
	private int columnSplit;

	//==================================================================
	// Constructor
	//==================================================================

	/**
	 * Constructor.
	 *
	 * @param s
	 */
	public XYSeriesTableModel(final XYSeries s) {
		series = s;
		// The split is computed before any column is requested, and the listener is registered
		// last so that later changes rebuild the split.
		computeColumnSplit();
		maxX = series.getMaxX();
		series.addChangeListener(this);
	}

	private void computeColumnSplit() {
		final List xCoords = series.getXCoords();
		if (xCoords != null && xCoords.size() > 0) {
			String[] sa = (String[]) xCoords.get(0);
			columnSplit = sa.length;
		} else {
			columnSplit = 0;
		}
	}

	//==================================================================
	// Instance Methods
	//==================================================================

	/**
	 * Returns the XYSeries.
	 *
	 * @return
	 */
	public XYSeries getSeries() {
		return series;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return series.getLength();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		// For example, with three coordinate names, mode 1 gives 4 columns and mode 2 gives 5.
		if (series.getOlapElementTime() == 0) {
			return 2;
		} else if (series.getOlapElementTime() == 1) {
			return columnSplit + 1;
		} else {
			return columnSplit + 2;
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if (series.getOlapElementTime() == 0) {
			if (columnIndex == 0) {
				return series.getXValues()[rowIndex];
			} else if (columnIndex == 1) {
				return series.getYValues()[rowIndex];
			}
		} else if (series.getOlapElementTime() == 1) {
			if (columnIndex < columnSplit) {
				// Coordinate rows are offset by one because entry 0 holds the column names.
				return ((String[]) series.getXCoords().get(rowIndex + 1))[columnIndex];
			} else if (columnIndex == columnSplit) {
				return series.getYValues()[rowIndex];
			}
		} else {
			if (columnIndex < columnSplit) {
				return ((String[]) series.getXCoords().get(rowIndex + 1))[columnIndex];
			} else if (columnIndex == columnSplit) {
				return series.getXValues()[rowIndex];
			} else if (columnIndex == columnSplit + 1) {
				return series.getYValues()[rowIndex];
			}
		}
		// Reached for a column index outside the current layout.
		return "ERROR";
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(final int columnIndex) {
		if (series.getOlapElementTime() == 0) {
			return Double.class;
		} else if (columnIndex < columnSplit) {
			return String.class;
		} else {
			return Double.class;
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(final int columnIndex) {
		if (series.getOlapElementTime() == 0) {
			if (columnIndex == 0) {
				return series.getXName();
			} else if (columnIndex == 1) {
				return series.getYName();
			}
		} else if (series.getOlapElementTime() == 1) {
			if (columnIndex < columnSplit) {
				// Names for the coordinate columns come from the header entry at index 0.
				return ((String[]) series.getXCoords().get(0))[columnIndex];
			} else if (columnIndex == columnSplit) {
				return series.getYName();
			}
		} else {
			if (columnIndex < columnSplit) {
				return ((String[]) series.getXCoords().get(0))[columnIndex];
			} else if (columnIndex == columnSplit) {
				return series.getXName();
			} else if (columnIndex == columnSplit + 1) {
				return series.getYName();
			}
		}
		return "ERROR";
	}

	public void seriesChanged(final SeriesChangeEvent e) {
		// The split is recomputed before the event is fired, because a structure change makes the
		// table ask again for the column count, names and classes.
		computeColumnSplit();
		fireTableStructureChanged();
	}

}
