/*
 * Adapts a ChartData series to a two-column Swing table of x and y values, and reloads the whole
 * table on every series change event it receives as a registered listener. Edits go through the
 * series itself inside an undo transaction on the series' storage, so the series must also be an
 * Element2. An x edit removes the row by its old x and adds it again with the new x. An inserted
 * row gets an x derived from neighbouring rows or from the time unit of the project's first
 * simulation.
 */
package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * Holds the data in a table model form. To be used in GUI components.
 */
public class ValueTableModel extends AbstractTableModel implements SeriesChangeListener {
    protected ChartData series;
    /**
     * Maximum x at construction, updated whenever an x edit lowers the series maximum; it is used
     * to keep the former end of the time line.
     */
    protected double lastMaxX = Double.NaN;
    protected Logger logger;

    public ValueTableModel(ChartData series) {
        logger = Logger.getLogger(getClass().getPackage().getName());
        this.series = series;
        lastMaxX = series.getMaxX();
        series.addChangeListener(this);
    }

    public ChartData getSeries() {
        return series;
    }

    public int getRowCount() {
        return series.getLength();
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // A negative row yields NaN instead of an index error.
                if (rowIndex >= 0) {
                    return new Double(series.getXValues()[rowIndex]);
                }
                return Double.NaN;
            case 1:
                if (rowIndex >= 0) {
                    return new Double(series.getYValues()[rowIndex]);
                }
                return Double.NaN;
            default:
                return "ERROR";
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // For a column other than 0 or 1, getValueAt returns a String, so the cast fails and
        // oldValue stays NaN, which never compares equal.
        double oldValue = Double.NaN;
        try {
            oldValue = ((Double) getValueAt(rowIndex, columnIndex)).doubleValue();
        } catch (ClassCastException cce) {
        }
        // An unchanged value returns early, so no undo transaction is opened for it.
        if (oldValue == ((Double) value).doubleValue()) {
            return;
        }

        if (rowIndex < 0 || rowIndex >= series.getLength()) {
            return;
        }
        UndoStorage us = ((Element2) series).getStorage();
        String structureChange = I18N.get("Undo").getString("UndoableEdit.XYSeriesTableModel_setValueAt");
        UndoTransaction transaction = us.createEdit(structureChange, true);
        try {
            switch (columnIndex) {
                case 0:
                    double xvalue = series.getXValues()[rowIndex];
                    double yvalue = series.getYValues()[rowIndex];
                    // The row is removed by its old x and added again with the new x and its old
                    // y.
                    series.unsetValue(xvalue);
                    if (value instanceof Double) {
                        xvalue = ((Double) value).doubleValue();
                    } else {
                        xvalue = Double.parseDouble(value.toString());
                    }
                    series.addValue(xvalue, yvalue);

                    // keep the former end of the time line if the series got shorter
                    if (series.getMaxX() < lastMaxX) {
                        if (series.getLength() < 2) {
                            series.addValue(lastMaxX, Double.NaN);
                        }

                        lastMaxX = series.getMaxX();
                    }
                    break;
                case 1:
                    // The row is added again at its existing x with the new y; any input that is
                    // not a Double becomes 0.
                    xvalue = series.getXValues()[rowIndex];
                    yvalue = series.getYValues()[rowIndex];
                    if (value instanceof Double) {
                        yvalue = ((Double) value).doubleValue();
                    } else {
                        yvalue = 0;
                    }
                    series.addValue(xvalue, yvalue);
            }
        } catch (Exception ex) {
            transaction.rollback(ex, structureChange);
        } finally {
            transaction.end();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return Double.class;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return series.getXName();
            case 1:
                return series.getYName();
            default:
                return "ERROR";
        }
    }

    public void removeValueAt(int row) {
        // Out-of-range rows are ignored, and removal goes by the row's x value.
        if (row >= 0 && row < series.getLength()) {
            double xvalue = series.getXValues()[row];
            series.unsetValue(xvalue);
        }
    }

    public void clear() {
        series.clear();
    }

    /**
     * Inserts a new row near the given index, stepping the x value by the simulation's time unit.
     */
    public void insertValueAt(final int i) {
        // xStep is one time unit in milliseconds, taken from the first simulation of the enclosing
        // project. Without a project or simulation it stays 1, and an unknown unit logs a warning
        // and also stays 1. Months, quarters, half years and years use fixed lengths of 30, 90,
        // 180 and 365 days.
        int length = series.getLength();
        double xStep = 1;
        Simulation simulation = null;
        String timeUnit = "";
        Project project = (Project) ((Element2) series)
                .getAncestorByClass(Project.class);
        if (project != null && !ProjectQueries.listSimulations(project).isEmpty()) {
            simulation = (Simulation) ProjectQueries.listSimulations(project).get(0);
            timeUnit = simulation.getTimeUnit();

        }
        if (simulation != null) {
            if ("nounit".equals(timeUnit)) {
                xStep = 1;
            } else if ("seconds".equals(timeUnit)) {
                xStep = 1000;
            } else if ("minutes".equals(timeUnit)) {
                xStep = 60000;
            } else if ("hours".equals(timeUnit)) {
                xStep = 3600000;
            } else if ("days".equals(timeUnit)) {
                xStep = 86400000;
            } else if ("weeks".equals(timeUnit)) {
                xStep = 86400000 * 7.0;
            } else if ("months".equals(timeUnit)) {
                xStep = 86400000 * 30.0;
            } else if ("quarters".equals(timeUnit)) {
                xStep = 86400000 * 90.0;
            } else if ("halfYears".equals(timeUnit)) {
                xStep = 86400000 * 180.0;
            } else if ("years".equals(timeUnit)) {
                xStep = 86400000 * 365.0;
            } else {
                logger.log(Level.WARNING, I18N.get("Errors").getString(
                    "XYSeriesTableModel.time_unit_is_not_applicable"));
            }
        }

        // An empty series gets the point (1, 1) whatever the index or unit.
        if (length == 0) {
            series.addValue(1.0, 1.0);
            return;
        }

        int nIndex;
        // An index below zero or past the end appends the row.
        if (i < 0 || i > length) {
            nIndex = length;
        } else {
            nIndex = i;
        }

        double step;
        double xv;
        double[] xvalues = series.getXValues();
        // Example: x values 0, 10 and 20 with i = 1 give step -(10 - 0) / 2 = -5 and x = 10 - 5 =
        // 5, midway between rows 0 and 1. i = 0 places the new x one step before the first row,
        // and i = length places it one step after the last.
        if (nIndex == 0) {
            step = -1 * xStep;
        } else if (nIndex < length) {
            step = -(xvalues[nIndex] - xvalues[nIndex - 1]) / 2;
        } else if (nIndex == length) {
            nIndex--;
            step = xStep;
        } else {
            nIndex = 0;
            step = xvalues[0];
        }

        xv = xvalues[nIndex] + step;
        // The new row copies the y of the row its x was derived from.
        double yv = series.getYValues()[nIndex];
        logger.fine("inserting i=" + nIndex + ", step=" + step + ", x=" + xv + ", y=" + yv);
        // Equal lengths before and after addValue mean that no row was added. The retry below
        // needs a non-empty timeUnit, which only a found simulation supplies.
        int beforeLength = series.getLength();
        series.addValue(xv, yv);
        // nothing was inserted: shift the time stamp by one time unit instead
        if (beforeLength == series.getLength() && !"".equals(timeUnit)) {
            // DateUtilities.addUnits moves the time stamp by one unit of timeUnit. This is tried only once, and
            // only when a unit is known.
            Date d = DateUtilities.addUnits((long) xv, timeUnit, 1);
            xv = d.getTime();

            series.addValue(xv, yv);
        }
    }

    /**
     * Any series change reloads the whole table rather than single rows.
     */
    public void seriesChanged(SeriesChangeEvent ev) {
        fireTableDataChanged();
    }
}
