/*
 * Builds the cell grid behind the cross-impact table for one subsystem and keeps it in step with
 * that subsystem's Model. setSubsystem registers on the Model, and each relevant property change
 * calls reload. reload rebuilds the element lists and the grid, then calls refreshModel, which
 * recomputes the column sums, validates values, notifies table listeners and refreshes the
 * control. Subclasses place the impact cells in fillCells by using indexOfElement and the set*
 * helpers.
 */
package de.fenmedor.gui.tools.cim.model;

import com.jgoodies.validation.ValidationResult;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.tools.cim.CrossImpactControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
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

public abstract class AbstractImpactTableModel implements ImpactTableModel, PropertyChangeListener {
	protected List listeners = new ArrayList();
	/**
	 * Indexed [column][row], so every accessor and helper swaps the table's (row, column) order.
	 * Row 0 holds column numbers and the last row holds the sums. Column 0 holds row numbers,
	 * column 1 holds names, and columns 2 onward hold one column per column element.
	 */
	protected CrossImpactCell[][] cells;
	protected Subsystem subsystem;
	protected CrossImpactControl control;	
	protected List columnElements;
	/**
	 * Elements outside the subsystem that act on one of its elements. They get rows after the
	 * column elements but no column.
	 */
	protected List rowElements;
	protected List interactions;
	protected CompositeValidationResultModel validationDisplay;
	
	public void setSubsystem(Subsystem aSubsystem){
		if (subsystem != null){
			((Model)subsystem.getAncestorByClass(Model.class)).removePropertyChangeListener(this);
		}
		subsystem = aSubsystem;
		if (subsystem != null){
			((Model)subsystem.getAncestorByClass(Model.class)).addPropertyChangeListener(this);
			rebuild();
			refreshModel();
		}
	}
	
	private void rebuild(){
		if (subsystem == null){
			return;
		}		
		// columnElements must be set before collectInteractions, because that method tests
		// interaction targets against it. fillSums runs last because the matrix subclass's
		// fillCells writes text cells across the sum row, and SumCells must replace them.
		columnElements = collectElements(subsystem);		
		rowElements = new ArrayList();
		interactions = collectInteractions(subsystem, rowElements);		
		cells = createCells();		
		fillHeaders();	
		fillCells();	
		fillSums();
	}
	
	private CrossImpactCell[][] createCells(){
		int rows = getRowCount();
		int cols = getColumnCount();
		// Every slot starts as one shared DefaultCell instance. The set* helpers replace slots
		// rather than change that instance.
		CrossImpactCell[][] cells = new CrossImpactCell[cols][rows];
		DefaultCell emptyCell = new DefaultCell(this);
		for (int i=0; i<cols; i++){
				Arrays.fill(cells[i], emptyCell);
		}
		return cells;
	}
	
	private List collectInteractions(Subsystem aSubsystem, List aRowElements){
		Model model = (Model)aSubsystem.getAncestorByClass(Model.class);
		List interactions = new ArrayList();		
		List list = model.getElementsByClass(Interaction.class);		
		for (Iterator it=list.iterator(); it.hasNext();){
			Interaction interaction = (Interaction)it.next();
			// Interactions of type "derived" are skipped. The rest count only if their target,
			// lifted to its enclosing aggregate, is a column element and the interaction has an
			// Arrow in its scenario.
			if (!"derived".equals(interaction.getType())){
				Element2 to = interaction.getTo();
				if (to.getParentElement() instanceof Aggregate){
					to = to.getParentElement();
				}
				if (columnElements.contains(to)){
					if (hasArrow(interaction)){
						interactions.add(interaction);
						Element2 from = interaction.getFrom();
						if (from.getParentElement() instanceof Aggregate){
							from = from.getParentElement();
						}
						// sources outside the subsystem become additional rows
						if (!columnElements.contains(from) && !aRowElements.contains(from)){
							aRowElements.add(from);
						}
					}
				}
			}
		}		
		return interactions;
	}
	
	private boolean hasArrow(Interaction anInteraction){
		Scenario scenario = (Scenario)anInteraction.getAncestorByClass(Scenario.class);
		Arrow arrow = (Arrow)ModelUtilities.findReferenceOfClass(anInteraction, scenario, Arrow.class);
		return arrow != null;
	}
	
	private List collectElements(Subsystem aSubsystem){
		List foundElements = aSubsystem.getElementsByClass(Factor.class);
		foundElements.addAll(aSubsystem.getElementsByClass(Aggregate.class));		
		return foundElements;
	}
	
	protected abstract void fillCells();
	
	private void fillHeaders(){
		String tableTitle = I18N.get("GUI").getString("CrossImpactControl.tableTitle");
		setTextCell("", Color.WHITE, null, 0, 0);
		setTextCell(tableTitle, Color.WHITE, null, 1, 0);
		
		String sumLabel = I18N.get("GUI").getString("CrossImpactControl.sum.label");
		int sumRow = getRowCount() - 1;
		setTextCell("", Color.WHITE, null, sumRow, 0);
		setTextCell(sumLabel, Color.WHITE, null, sumRow, 1);
		
		int col = 1;
		for (Iterator it=columnElements.iterator(); it.hasNext();){
			// Element number col gets its header in row 0 of column col+1, and its number and name
			// in row col. With elements A and B and source X, row 0 shows "1" and "2" over columns
			// 2 and 3, and rows 1 to 3 show "1 A", "2 B" and "3 X".
			setIndexCell(col, 0, col+1);
			setIndexCell(col, col, 0);			
			
			Element2 element = (Element2)it.next();
			setElementCell(element, col, 1);
			col++;
		}
		
		for (Iterator it=rowElements.iterator(); it.hasNext();){
			setIndexCell(col, col, 0);
			setElementCell((Element2)it.next(), col, 1);
			col++;
		}		
	}
	
	private void fillSums(){
		int sumRow = getRowCount() - 1;
		int cols = getColumnCount();
		for (int i=2; i<cols; i++){
			setSumCell(sumRow, i);
		}		
	}
	
	protected void setIndexCell(int index, int row, int col){
		String value = new Integer(index).toString();
		cells[col][row] = new LabelCell(value, this);
	}
	
	protected void setElementCell(Element2 anElement, int row, int col){
		String id = anElement.getName();
		CrossImpactCell cell = new LabelCell(id, this);
		cell.setElement(anElement);
		cells[col][row] = cell;
	}
	
	protected void setTextCell(String aString, Color aColor, String aTooltip, int row, int col){
		CrossImpactCell cell = new LabelCell(aString, aColor, this);
		cell.setTooltip(aTooltip);
		cells[col][row] = cell;
	}
	
	protected void setSumCell(int row, int col){
		cells[col][row] = new SumCell(this);
	}
	
	/**
	 * Column elements come first, then the outside rows. With A, B and source X, X yields 2 + 0 =
	 * 2.
	 */
	protected int indexOfElement(Element2 anElement){
		int index = columnElements.indexOf(anElement);
		if (index == -1){
			index = columnElements.size() + rowElements.indexOf(anElement);
		}
		return index;
	}
	
	/**
	 * validateSums runs before fireTableChanged because it writes the new totals into the SumCells
	 * that the table then repaints. control is used without a check, so the subclass must set it.
	 */
	public void refreshModel(){
		ValidationResult result = new ValidationResult();
		validateSums(result);
		validateValues(result);
		fireTableChanged();
		if (validationDisplay != null){
			validationDisplay.putResult("cim.100", result);
		}
		
		control.refresh(null);		
	}
	
	/**
	 * Reports each ImpactCell between the header row and the sum row that holds exactly 0. The
	 * message names row j and column i-1, which matches the numbers shown in row 0.
	 */
	private void validateValues(ValidationResult result){
		int sumRow = getRowCount() - 1;	      
        int cols = getColumnCount();
        for (int i=2; i<cols; i++){
        	for (int j=1; j<sumRow; j++){
        		if (cells[i][j] instanceof ImpactCell){
	        		ImpactCell cell = (ImpactCell)cells[i][j];
	        		if (cell.getValue() == 0.0d){
	        			String name = I18N.get("GUI").getString("CrossImpactControl.wrongValue_{0}_{1}", j, i-1);
	        			result.addError(name);
	        		}
        		}
        	}        	
        }
	}
	
	public void reload(){
		rebuild();
		refreshModel();
	}
	
	/**
	 * Totals each impact column over the same area. For example, 60 and 50 give 110, which exceeds
	 * 100 and adds an error. The total is stored in the column's SumCell whether or not it is
	 * valid.
	 */
	public void validateSums(ValidationResult aResult){
		int sumRow = getRowCount() - 1;	      
        int rows = getRowCount() - 1;
        int cols = getColumnCount();
        for (int i=2; i<cols; i++){
        	double sum = 0.0d;	        	
        	for (int j=1; j<rows; j++){
        		if (cells[i][j] instanceof ImpactCell){
	        		ImpactCell cell = (ImpactCell)cells[i][j];
	        		sum += cell.getValue();
        		}
        	}
        	if (sum != 0.0d && sum > 100.0d){
    			String arg = String.valueOf(i-1);
    			String name = I18N.get("GUI").getString("CrossImpactControl.wrongSum", arg);
    			aResult.addError(name);
    		}
        	ImpactCell cell = (ImpactCell)cells[i][sumRow];
        	cell.setValue(sum);
        }
	}
	
	public void setValidationListener(CompositeValidationResultModel aDisplay){
		validationDisplay = aDisplay;
	}
	
	public Class getColumnClass(int columnIndex) {
		return CrossImpactCell.class;
	}
	
	public String getColumnName(int columnIndex) {
		return "";
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		return cells[columnIndex][rowIndex];
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return cells[columnIndex][rowIndex].isEditable();
	}
	
	/**
	 * The cell editor writes into the ImpactCell directly, so nothing is stored here.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		//nothing
	}

	public int getColumnCount() {
		return columnElements.size() + 2;
	}

	public int getRowCount() {
		return columnElements.size() + rowElements.size() + 2;
	}
	
	/**
	 * Element, value and interaction changes, "polarity" changes and events without a property
	 * name all rebuild the whole grid. Other events are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (PropertyChanges.isElementChange(evt)){
			reload();
		} else if (PropertyChanges.isValueChange(evt) || PropertyChanges.isInteractionChange(evt) || "polarity".equals(evt.getPropertyName())){
			reload();
		} else if (evt.getPropertyName() == null){
			reload();
		}
	}
	
	private void fireTableChanged() {
		// An event with only a source tells listeners that all rows changed, so they re-read the
		// row count, which a rebuild can change.
		TableModelEvent event = new TableModelEvent(this);
		for (Iterator it=listeners.iterator(); it.hasNext();){
			TableModelListener listener = (TableModelListener)it.next();
			listener.tableChanged(event);
		}
	}
	
	public void addTableModelListener(TableModelListener aListener) {
		listeners.add(aListener);
	}
	
	public void removeTableModelListener(TableModelListener aListener) {
		listeners.remove(aListener);
	}
}
