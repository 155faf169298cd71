/*
 * Builds a five-column Swing table model of one producer's resources: name, unit, need formula,
 * whole-number flag and duration formula. The constructor copies each resource's need and duration
 * factors, looked up by the producer's name, into a cell array. Edits through setValueAt update
 * both that array and the underlying factors. Setting the flag rounds the need down and rebuilds
 * the producer's process formula. Only columns 2 to 4 are editable, and getColumnClass makes
 * JTable use number and checkbox editors for them.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;


public class ResourcesTableModel extends AbstractTableModel implements
		TableModelListener {

	private Logger logger = Logger.getLogger(getClass().getName());

	private Producer producer;

	/**
	 * Row i always describes resources.get(i); the array is filled once in the constructor, so
	 * resources added to the producer later do not appear.
	 */
	private Object[][] cells;

	private List resources;

	/**
	 * The box's reference must be a Producer, otherwise the cast throws ClassCastException; the
	 * producer's resource list is kept as returned, not copied.
	 */
	public ResourcesTableModel(Box b) {
		// abstraction ist producer
		this.producer = (Producer) b.getRef();
		resources = producer.getResources();
		fillRows();
	}

	/**
	 * A missing factor is logged as SEVERE under a key built from resource name, producer name and
	 * a suffix, e.g. "Steel", "Mill" gives "SteelMillNeed", and its cells are shown as empty
	 * strings.
	 */
	private void fillRows() {
		cells = new Object[resources.size()][5];
		for (int i = 0; i < resources.size(); i++) {
			Resource res = (Resource) resources.get(i);
			Factor numberFac = res.getNeedFactor(producer.getName());
			Factor durFac = res.getDurationFactor(producer.getName());

			if (numberFac == null) {
				String s = res.getName() + producer.getName() + "Need";
				logger.log(Level.SEVERE, I18N.get("Errors").getString(
						"ResourcesTableModel.createTableModel_needFac_null_{0}",
						s));
			}
			if (durFac == null) {
				String s = res.getName() + producer.getName() + "Dur";
				logger.log(Level.SEVERE, I18N.get("Errors").getString(
						"ResourcesTableModel.createTableModel_durFac_null_{0}",
						s));
			}
			cells[i][0] = res.getName();
			cells[i][1] = res.getLevelFactor().getUnit();
			cells[i][2] = numberFac != null ? numberFac.getFormulaText() : "";
			// Column 3 holds the factor's Boolean flag, or an empty string when the resource has
			// no need factor.
			cells[i][3] = numberFac != null ? numberFac.getUseInteger() : "";
			cells[i][4] = durFac != null ? durFac.getFormulaText() : "";
		}

	}

	public boolean isCellEditable(int row, int column) {
		if ((column == 2) || (column == 3) || (column == 4)) {
			return true;
		}
		return false;
	}

	public void setValueAt(Object value, int row, int column) {

		// A duration edit on a level resource is refused with an error message, and nothing is
		// stored in the cell or the factor.
		if (column == 4
				&& AggregateUtilities.isLevelResource((Resource) resources
						.get(row))) {
			LogConfigurator.getErrorHandler().errorMessage("ResourcesTableModel.setValueAt_levelRessource_durAlwaysOne");
		} else if (row >= 0 && row < cells.length) {

			if (column == 3) { // needFac
				cells[row][column] = value;
				if (resources.get(row) != null) {
					Resource res = (Resource) resources.get(row);
					Factor needFac = res.getNeedFactor(producer.getName());
					if (needFac != null) {
						needFac.setUseInteger(((Boolean) value).booleanValue());
					}
					AggregateUtilities.rebuildProcessAllFormula(producer);

					// abrunden bei ganzzahlig
					if (((Boolean) value).booleanValue()) {
						Double temp = Double.valueOf(res.getNeedFactor(
								producer.getName()).getFormulaText());
						Double tempFloat = new Double(Math.floor(temp
								.doubleValue()));
						res.getNeedFactor(producer.getName()).setFormulaText(
								tempFloat.toString());
						cells[row][2] = tempFloat.toString();
					}
				}
			} else { // numbers and durations

				cells[row][column] = value;

				if (resources.get(row) != null) {
					// Columns 2 and 4 are declared as Double, so the table editor delivers a
					// Double here.
					Double newNum = (Double) value;
					Factor fac = null;
					if (column == 2) {
						fac = ((Resource) resources.get(row)).getNeedFactor(producer.getName());
						// When the row's flag is set, a typed need is floored before storing, e.g.
						// 3.9 is kept as 3.0.
						if (cells[row][3].equals(new Boolean(true))) {
							newNum = new Double(Math.floor(newNum
									.doubleValue()));
							cells[row][column] = newNum;
						}
					} else if (column == 4) {
						fac = ((Resource) resources.get(row))
								.getDurationFactor(producer.getName());
					}
					// The new number replaces the formula text, and every point of the "input"
					// series is reset to that constant at its existing x positions.
					fac.setFormulaText(newNum.toString());
					XYSeries ser = fac.getXYSeriesWithType("input");
					if (ser != null) {
						double[] xValues = ser.getXValues();
						for (double xValue : xValues) {
							ser.addValue(xValue, newNum);
						}
					}

				}
			}

		}
	}

	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return I18N.get("GUI").getString(
					"ProducerPropertiesControl.resources.nameColumn");
		case 1:
			return I18N.get("GUI").getString(
					"ProducerPropertiesControl.resources.unitColumn");
		case 2:
			return I18N.get("GUI").getString(
					"ProducerPropertiesControl.resources.numberColumn");
		case 3:
			return I18N.get("GUI").getString(
					"ProducerPropertiesControl.resources.intColumn");
		case 4:
			return I18N.get("GUI").getString(
					"ProducerPropertiesControl.resources.durationColumn");
		}
		// Any column outside 0 to 4 gets the literal header "ERROR".
		return "ERROR";
	}

	public int getRowCount() {
		return cells.length;
	}

	public int getColumnCount() {
		return 5;
	}

	public Object getValueAt(int row, int column) {
		return cells[row][column];
	}

	/**
	 * JTable picks renderers and editors from these classes, so column 3 shows a checkbox and
	 * columns 2 and 4 accept only numbers.
	 */
	public Class getColumnClass(int column) {
		switch (column) {
		case 0: // RessName
			return String.class;
		case 1: // unit
			return String.class;
		case 2: // number
			return Double.class;
		case 3: // checkbox
			return Boolean.class;
		case 4: // dur
			return Double.class;
		}
		return Void.class;
	}

	/**
	 * Any table change event delivered to this model throws UnsupportedOperationException.
	 */
	public void tableChanged(TableModelEvent event) {
		throw new UnsupportedOperationException();

	}
}
