package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoRecorder;
import de.fenmedor.undo.UndoTransaction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Adapts a {@link DataSeries} to the {@link javax.swing.table.TableModel} interface,
 * allowing inspection and manipulation of the data in a {@link javax.swing.JTable}
 * instance.
 */
public class XYSeriesTableModel extends AbstractTableModel implements
        SeriesChangeListener {

	/** The series shown by this table model. */
	protected DataSeries series;

	/**
	 * Last known maximum x value of the series.
	 */
	protected double lastMaxX = Double.NaN;

	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * Creates new DataModel
	 * 
	 * @param s
	 *            series, for which a table model is desired.
	 */
	public XYSeriesTableModel(DataSeries s) {
		super();

		this.series = s;
		// The baseline maximum x is taken before listening starts. It is used later to detect when
		// an x edit shrinks the series' range.
		lastMaxX = series.getMaxX();

		// The model registers itself on the series. It therefore stays reachable from the series
		// for as long as the series holds its listeners.
		s.addChangeListener(this);
	}

	/**
	 * @return the series, on which this class is based.
	 */
	public DataSeries getSeries() {
		return this.series;
	}

	/**
	 * Method getRowCount() returns the number of rows.
	 * 
	 * @return the length of this TableModel.
	 */
	public int getRowCount() {
		return series.getLength();
	}

	/**
	 * @return 2
	 */
	public int getColumnCount() {
		return 2;
	}

	/**
	 * Returns the data value for display at the coordinate specified.
	 * 
	 * @param row
	 *            coordinate
	 * @param col
	 *            coordinate
	 * @return the value of the data at the coordinates (row,column)
	 */
	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0:
			if (row >= 0) {
				return new Double(series.getXValues()[row]);
			} else {
				// A negative row yields NaN instead of an array index exception.
				return Double.NaN;
			}
		case 1:
			if (row >= 0) {
				return new Double(series.getYValues()[row]);
			} else {
				return Double.NaN;
			}
		}

		return "ERROR";
	}

	/**
	 * Method setValueAt() sets the value in the data model as an undoable edit.
	 * 
	 * @param value
	 *            Object reference to be set in the data model
	 * @param row
	 *            int
	 * @param col
	 *            int
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		double val;
		try {
			// Only columns 0 and 1 return a Double. Any other column yields "ERROR", and the
			// resulting ClassCastException makes the current value NaN.
			val = ((Double) getValueAt(row, col)).doubleValue();
		} catch (ClassCastException e) {
			val = Double.NaN;
		}
		// NaN never equals anything, so a cell whose current value could not be read as a Double
		// always goes on to the write below.
		if (val == ((Double) value).doubleValue()) {
			// wert nicht geändert, daher nichts tun
			return;
		}

		if ((row < 0) || (row >= series.getLength())) {
			// Error: Nothing to undo
			return;
		}

		// All series changes below belong to one undo transaction. The finally block ends it even
		// when an exception is reported.
		UndoRecorder ur = ((Element2) series).getStorage();
		String undoLabel = I18N.get("Undo").getString("UndoableEdit.XYSeriesTableModel_setValueAt");
		UndoTransaction dummy = ur.createEdit(undoLabel, true);
		try {
			switch (col) {
			case 0:
				// x value
				double y = series.getYValues()[row];
				double oldx = series.getXValues()[row];
				// entry for oldx should be deleted, otherwise there will be two
				// entries with same x-value
				series.unsetValue(oldx);
				double newx;
				if (value instanceof Double) {
					newx = ((Double) value).doubleValue();
				} else {
					newx = Double.parseDouble(value.toString());
				}
				// The old x entry was removed first, so the row moves to newx and keeps its y
				// instead of being duplicated.
				series.addValue(newx, y, true);
				// Ensure that the lastMaxX value is set
				if (series.getMaxX() < lastMaxX) {
					// Special handling is required if
					// X values on the right are being thrown away
					if (series.getLength() < 2) {
						// Fill up the series with something
						series.addValue(lastMaxX, Double.NaN, true);
					}
					// Finally, update the maxX value
					lastMaxX = series.getMaxX();
				}
				break;
			case 1:
				// y value
				double x = series.getXValues()[row];
				y = series.getYValues()[row];
				if (value instanceof Double) {
					y = ((Double) value).doubleValue();
				} else {
					// A value that is not a Double is stored as y 0.0.
					y = 0.0;
				}
				// The series is keyed by x, so adding at the same x replaces that row's y.
				series.addValue(x, y, true);
				break;
			}
		} catch (Exception e) {
			dummy.rollback(e, undoLabel);
		} finally {
			dummy.end();
		}
	}

	/**
	 * assumes that all cells are editable
	 * 
	 * @param row
	 *            row
	 * @param col
	 *            column
	 * @return true always !
	 */
	@Override
	public boolean isCellEditable(final int row, final int col) {
		return true;
	}

	/**
	 * Returns data defined as "doubles" for getting sorting functionality to work.
	 * 
	 * @return Double always !
	 * @param column
	 *            column
	 */
	@Override
	public Class getColumnClass(final int column) {
		return Double.class;
	}

	/**
	 * @param column
	 *            column
	 * @return column name
	 */
	@Override
	public String getColumnName(final int column) {
		switch (column) {
		case 0:
			return series.getXName();
		case 1:
			return series.getYName();
		}

		return "ERROR";
	}

	/**
	 * Removes the value at the given row.
	 * 
	 * @param row
	 *            row (!) of the TableModel, which is to be deleted.
	 */
	public void removeRow(int row) {
		if ((row >= 0) && (row < series.getLength())) {
			double x = series.getXValues()[row];
			// Rows are removed by their x value, so the row index only locates the key to unset.
			series.unsetValue(x);
		}
	}

	/** Removes all values from the series. */
	public void clear() {
		series.clear();
	}

	/**
	 * Inserts an empty row at the given row of the model.
	 * 
	 * @param row
	 *            offset between 0..i and 0..numRows-1
	 */
	public void insertRow(int row) {
		// Determine insert value:
		// between two rows the new x value lies halfway between them,
		// before the first or after the last row one time base step is used

		int i, rowCount;
		double step, x, y, z;

		rowCount = series.getLength();

		// Initialize timebase to default
		double timeBase = 1.0;
		// An empty unit means no project was found, so the date-based retry is skipped.
		String unit = "";

		// Get the timebase from the simulation element
		Project sim = (Project) (((Element2) series)
				.getAncestorByClass(Project.class));
		if (sim != null) {
			// Get first simulation
			Simulation simulationElement = ProjectQueries.listSimulations(sim).isEmpty() ? null
					: (Simulation) ProjectQueries.listSimulations(sim).get(0);
			// there should be in most of the cases only one element available
			if (simulationElement != null) {
				unit = simulationElement.getTimeUnit();
				// Determine the time base (in ms) over the unit type
				if ("nounit".equals(unit)) {
					timeBase = 1.0;
				} else if ("seconds".equals(unit)) {
					timeBase = 1000.0;
				} else if ("minutes".equals(unit)) {
					// Time bases are in milliseconds. For example, hours give 60 * 60 * 1000 =
					// 3,600,000.
					timeBase = 60.0 * 1000;
				} else if ("hours".equals(unit)) {
					timeBase = 60.0 * 60 * 1000;
				} else if ("days".equals(unit)) {
					timeBase = 24.0 * 60 * 60 * 1000;
				} else if ("weeks".equals(unit)) {
					timeBase = 7.0 * 24 * 60 * 60 * 1000;
				} else if ("months".equals(unit)) {
					// Months are counted as 30 days and years as 365 days, so these are fixed
					// approximations.
					timeBase = 30.0 * 24 * 60 * 60 * 1000;
				} else if ("quarters".equals(unit)) {
					timeBase = 3.0 * 30 * 24 * 60 * 60 * 1000;
				} else if ("halfYears".equals(unit)) {
					timeBase = 6.0 * 30 * 24 * 60 * 60 * 1000;
				} else if ("years".equals(unit)) {
					timeBase = 365.0 * 24 * 60 * 60 * 1000;
				} else {
					logger.log(Level.WARNING,
							I18N.get("Errors")
									.getString("XYSeriesTableModel.time_unit_is_not_applicable"));
				}
			}
		}

		// An empty series always gets the point (1, 1), whatever row was requested.
		if (rowCount == 0) {
			// As initial value we'll take 1
			series.addValue(1.0, 1.0, true);
			return;
		}

		// A row that is negative or beyond the end is treated as an append.
		if ((row < 0) || (row > rowCount)) {
			row = rowCount;
		}
		i = row;

		double[] x_i = series.getXValues();
		if (i == 0) {
			// before the first element step back by one time base
			step = -1.0 * timeBase;
		} else if (i < rowCount) {
			// The new x lies halfway back toward the previous row. With x values 2 and 4 at rows
			// i-1 and i, step is -1 and x becomes 3.
			step = -(x_i[i] - x_i[i - 1]) / 2.0;
		} else if (i == rowCount) {
			// after the last element step forward by one time base
			i--;
			// Insertion at the end is based on the last existing row. With a last x of 10 and a
			// timeBase of 1000, the new x is 1010.
			step = timeBase;
		} else {
			i = 0;
			step = x_i[0];
		}

		// x needs to be expressed as absolute value based on the current x
		// value
		x = x_i[i] + step;

		// get the current y value so that it can get copied into the new row
		y = series.getYValues()[i];
		logger.fine("inserting i=" + i + ", step=" + step + ", x=" + x + ", y=" + y);
		// do adding
		int oldCount = series.getLength();
		series.addValue(x, y, true);
		int newCount = series.getLength();

		// check if data was inserted successfully
		if ((oldCount == newCount) && !"".equals(unit)) {
			// try alternative approach with basing the inserted value on dates
			z = DateUtilities.addUnits((long) x, unit, 1).getTime();
			series.addValue(z, y, true);
		}
	}

	/**
	 * Method seriesChanged().
	 * 
	 * @param seriesChangeEvent
	 *            SeriesChangeEvent
	 */
	public void seriesChanged(SeriesChangeEvent seriesChangeEvent) {
		// Any change to the series triggers a full table refresh, so the row count is re-read from
		// the series.
		this.fireTableDataChanged();
	}
}
