package de.fenmedor.gui.tools.cim.model;

import com.jgoodies.validation.ValidationResult;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.tools.cim.CrossImpactControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.PropertyChanges;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for cross impact matrix
 * 
 */
public abstract class CrossImpactTableModel extends AbstractTableModel implements CrossImpactModel, PropertyChangeListener {

	protected CompositeValidationResultModel validationListener;
	protected List tableListeners = new ArrayList();
	protected CrossImpactCell[][] cells;

	protected List columnElements;
	protected List externalElements;
	protected List interactions;

	protected Subsystem subsystem;

	protected CrossImpactControl control;

	/**
	 * Attach a subsystem to the cross impact model
	 * 
	 * @param subsystem
	 */
	public void setSubsystem(final Subsystem subsystem) {
		// The listener is moved from the old subsystem's model to the new one, so only one model
		// notifies this table at a time.
		if (this.subsystem != null) {
			// remove listener as to model:
			((Model) this.subsystem.getAncestorByClass(Model.class)).removePropertyChangeListener(this);
		}
		this.subsystem = subsystem;
		if (this.subsystem != null) {
			// add listener as to model:
			((Model) this.subsystem.getAncestorByClass(Model.class)).addPropertyChangeListener(this);
			// Rebuild must come before refreshModel, because the refresh validates the cells that
			// rebuild creates.
			rebuild();
			refreshModel();
		}
	}

	/**
	 * Rebuild model based on the subsystem passed
	 */
	private void rebuild() {
		if (this.subsystem == null)
			return;
		// Counts depend on these lists, so they must be filled before createCellGrid calls
		// getRowCount and getColumnCount.
		this.columnElements = findSubsystemElements(subsystem);

		this.externalElements = new ArrayList();
		this.interactions = collectInteractions(subsystem, externalElements);

		this.cells = createCellGrid();

		buildHeaders();

		fillValues();

		createSumCells();
	}

	/**
	 * Create the cell object grid maintained by the model
	 * 
	 * @return array of CIMCell table elements
	 */
	private CrossImpactCell[][] createCellGrid() {
		int rowCount = getRowCount();
		int colCount = getColumnCount();
		// The grid is indexed [column][row]. For example, 3 subsystem elements and 2 externals
		// give 5 columns and 7 rows.
		CrossImpactCell[][] result = new CrossImpactCell[colCount][rowCount];
		// valid default implementation that will be replaced by impact cells if any:
		DefaultCell blank = new DefaultCell(this);
		for (int i = 0; i < colCount; i++)
			Arrays.fill(result[i], blank);
		return result;
	}

	/**
	 * Get all interactions within the provided subsystem. Corresponding externals will be collected in
	 * externalsResult
	 * 
	 * @param subsystem
	 * @param externalsResult
	 * @return List of Interaction objects
	 */
	private List collectInteractions(Subsystem subsystem, List externalsResult) {
		Model model = (Model) subsystem.getAncestorByClass(Model.class);
		List result = new ArrayList();
		List inters = model.getElementsByClass(Interaction.class);
		for (Iterator iter = inters.iterator(); iter.hasNext();) {
			Interaction inter = (Interaction) iter.next();
			// Derived interactions are skipped. Only interactions that end inside the subsystem,
			// counted at aggregate level, and that have a drawn arrow are kept.
			if ("derived".equals(inter.getType()))
				continue;
			// is within the subsystem? (one being taken apart has lost its target already)
			Element2 consequence = inter.getTo();
			if (consequence != null && consequence.getParentElement() instanceof Aggregate)
				consequence = consequence.getParentElement();
			if (columnElements.contains(consequence) && hasArrow(inter)) {
				result.add(inter);
				// store externals
				Element2 external = inter.getFrom();
				if (external.getParentElement() instanceof Aggregate)
					external = external.getParentElement();

				// Sources outside the subsystem become external rows, each listed once, in the
				// order they are first seen.
				if (!columnElements.contains(external) && !externalsResult.contains(external))
					externalsResult.add(external);
			}
		}
		return result;
	}

	/**
	 * Return true if the interaction has an associated arrow
	 * 
	 * @param inter
	 * @return true if arrow exists in scenario
	 */
	private boolean hasArrow(Interaction inter) {
		Scenario scene = (Scenario) inter.getAncestorByClass(Scenario.class);
		return (Arrow) ModelUtilities.findReferenceOfClass(inter, scene, Arrow.class) != null;
	}

	/**
	 * Return elements of the subsystem which will be used as first row/column
	 * 
	 * @param subsystem
	 * @return a list of factors and aggregates belonging to the subsystem
	 */
	private List findSubsystemElements(Subsystem subsystem) {
		// Factors come first and aggregates after them; this order fixes the header indices.
		List result = subsystem.getElementsByClass(Factor.class);
		result.addAll(subsystem.getElementsByClass(Aggregate.class));
		return result;
	}

	/**
	 * fill value cells in between the external elements and the elements or aggregates contained in the
	 * subsystem.
	 */
	abstract protected void fillValues();

	/**
	 * create row and column headers
	 */
	private void buildHeaders() {
		// matrix upper left corner
		String tableName = I18N.get("GUI").getString("CrossImpactControl.tableTitle");
		// setTextCell takes (x, y) and stores the cell at cells[y][x], so its arguments are
		// swapped compared with the other setters.
		setTextCell("", Color.WHITE, null, 0, 0);
		setTextCell(tableName, Color.WHITE, null, 1, 0);
		// matrix lower left corner
		String label = I18N.get("GUI").getString("CrossImpactControl.sum.label");
		int yCordinate = getRowCount() - 1;
		setTextCell("", Color.WHITE, null, yCordinate, 0);
		setTextCell(label, Color.WHITE, null, yCordinate, 1);
		int index = 1;
		// headers of the subsystem elements
		for (Iterator iter = columnElements.iterator(); iter.hasNext(); index++) {
			// Each subsystem element gets its index both in the top header row and in the index
			// column; externals get only a row index.
			setIndexCell(index, 0, index + 1);
			setIndexCell(index, index, 0);
			Element2 factor = (Element2) iter.next();
			setElementCell(factor, index, 1);
		}
		// external factor headers
		for (Iterator iter = externalElements.iterator(); iter.hasNext(); index++) {
			setIndexCell(index, index, 0);
			Element2 external = (Element2) iter.next();
			setElementCell(external, index, 1);
		}
	}

	/**
	 * create the cells holding the column sums
	 */
	private void createSumCells() {
		// Sum cells occupy the last row for every value column from 2 onwards.
		int rowLimit = getRowCount() - 1;
		int colCount = getColumnCount();
		for (int col = 2; col < colCount; col++)
			setBlankCell(rowLimit, col);

	}

	/**
	 * create or replace an index cell at pos
	 * 
	 * @param pos
	 * @param yCordinate
	 * @param xCordinate
	 */
	protected void setIndexCell(int pos, int yCordinate, int xCordinate) {
		String content = new Integer(pos).toString();
		cells[xCordinate][yCordinate] = new LabelCell(content, this);
	}

	/**
	 * create or replace an element cell
	 * 
	 * @param element
	 * @param yCordinate
	 * @param xCordinate
	 */
	protected void setElementCell(Element2 element, int yCordinate, int xCordinate) {
		String content = element.getName();
		CrossImpactCell cell = new LabelCell(content, this);
		cell.setElement(element);
		cells[xCordinate][yCordinate] = cell;
	}

	/**
	 * create or replace an ordinary (label) cell to be used as a static label
	 * 
	 * @param content
	 * @param color
	 * @param tooltip
	 * @param xCordinate
	 * @param yCordinate
	 */
	protected void setTextCell(String content, Color color, String tooltip, int xCordinate, int yCordinate) {
		CrossImpactCell cell = new LabelCell(content, color, this);
		cell.setTooltip(tooltip);
		cells[yCordinate][xCordinate] = cell;
	}

	/**
	 * create an empty cell
	 * 
	 * @param xCordinate
	 * @param yCordinate
	 */
	protected void setBlankCell(int xCordinate, int yCordinate) {
		cells[yCordinate][xCordinate] = new SumCell(this);
	}

	/**
	 * Return index of the element in the model
	 * 
	 * @param keyFactor
	 * @return index position
	 */
	protected int indexOfElement(final Element2 keyFactor) {
		int indexOf = columnElements.indexOf(keyFactor);
		if (indexOf == -1) {
			// Externals are numbered after all subsystem elements; an element missing from both
			// lists gives size() - 1.
			indexOf = columnElements.size() + externalElements.indexOf(keyFactor);
		}
		return indexOf;
	}

	/**
	 * Refresh the model: re-create sums, validate and notify listeners about changed data
	 */
	public void refreshModel() {
		ValidationResult res = new ValidationResult();
		validateSums(res);
		validateValues(res);
		notifyListeners();
		if (validationListener != null) {
			// Results are stored under the key "cim.100", which replaces the previous result for
			// this matrix.
			validationListener.putResult("cim.100", res);
		}
		control.refresh(null);
	}

	private void validateValues(ValidationResult res) {
		// lookup a zero influence
		int rowLimit = getRowCount() - 1;
		int colCount = getColumnCount();
		for (int col = 2; col < colCount; col++) {
			for (int row = 1; row < rowLimit; row++) {
				// A value of 0 is reported as an error; the message gives the row and the column
				// minus 1.
				if (cells[col][row] instanceof ImpactCell) {
					if (((ImpactCell) cells[col][row]).getValue() == 0.0D) {
						res.addError(I18N.get("GUI").getString("CrossImpactControl.wrongValue_{0}_{1}", row, col - 1));
					}
				}
			}
		}
	}

	/**
	 * Rebuild model and refresh
	 */
	public void reload() {
		rebuild();
		refreshModel();
	}

	/**
	 * Recreate all sums and add messages to result
	 * 
	 * @param res
	 *            - the result container to hold Validation messages
	 */
	public void validateSums(final ValidationResult res) {
		int rowLimit = getRowCount() - 1;
		// This is based on the row count even though it is named columnLimit, so the loop stops
		// just before the sum row.
		int columnLimit = getRowCount() - 1;
		int colCount = getColumnCount();
		for (int col = 2; col < colCount; col++) {
			double sum = 0.0D;
			for (int row = 1; row < columnLimit; row++) {
				if (cells[col][row] instanceof ImpactCell) {
					sum += ((ImpactCell) cells[col][row]).getValue();
				}
			}
			// Only sums above 100 are reported. The sum cell in the last row must be an
			// ImpactCell, or the cast fails.
			if (sum != 0.0D && sum > 100.0D) {
				String arg = String.valueOf(col - 1);
				res.addError(I18N.get("GUI").getString("CrossImpactControl.wrongSum", arg));
			}
			((ImpactCell) cells[col][rowLimit]).setValue(sum);
		}
	}

	/**
	 * Install a CompositeValidationResultModel. The sums of the cross impact table will be checked and
	 * the results put into the model.
	 * 
	 * @param validationListener
	 *            - the CompositeValidationResultModel to handle the results
	 */
	public void setValidationListener(CompositeValidationResultModel validationListener) {
		this.validationListener = validationListener;
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		return CrossImpactCell.class;
	}

	@Override
	public String getColumnName(int column) {
		return "";
	}

	public Object getValueAt(int row, int column) {
		return cells[column][row];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return cells[column][row].isEditable();
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Edits do not go through setValueAt; the editor writes straight into the cell object.
		;
	}

	public int getColumnCount() {
		return columnElements.size() + 2;
	}

	public int getRowCount() {
		return columnElements.size() + externalElements.size() + 2;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Any structural, value, link or polarity change, and any event with a null property name,
		// triggers a full rebuild.
		if (PropertyChanges.isStructuralChange(evt)) {
			// add or remove of elements:
			reload();
		} else if (PropertyChanges.isValueChange(evt) || PropertyChanges.isLinkChange(evt)
				|| "polarity".equals(evt.getPropertyName()) || evt.getPropertyName() == null) {
			reload();
		}
	}

	/**
	 * Issue a general table model update to all table model listeners
	 */
	private void notifyListeners() {
		TableModelEvent changed = new TableModelEvent(this);
		for (Iterator iter = tableListeners.iterator(); iter.hasNext();) {
			TableModelListener listener = (TableModelListener) iter.next();
			listener.tableChanged(changed);
		}
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		// Listeners are kept in this class's own list rather than the inherited one, so
		// notifyListeners is the only way they are informed.
		tableListeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		tableListeners.remove(l);
	}

}
