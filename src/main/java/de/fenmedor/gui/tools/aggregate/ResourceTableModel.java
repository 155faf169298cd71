/*
 * Shows one producer's resources as a five-column editable Swing table: name, level unit, need
 * formula, integer flag and duration formula. The cells are filled once from the producer's
 * resources when the model is built. setValueAt writes each edit both to the cell array and to the
 * resource's factors for this producer. Setting the integer flag rebuilds the producer's formula
 * and may floor the need value. Editing need or duration also rewrites the factor's "input"
 * series.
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

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;


public class ResourceTableModel extends AbstractTableModel implements TableModelListener {
	
	/**
	 * Its name selects which need and duration factor of each resource belongs to this table.
	 */
	private Producer producer;
	private Object[][] cells;
	/**
	 * Row i always shows resources.get(i), so the list order fixes the row order.
	 */
	private List resources;
	
	public ResourceTableModel(Box box){
		
		this.producer = (Producer)box.getRef();
		this.resources = this.producer.getResources();
		
		this.fillCells();
		
	}

	
	/**
	 * The column order here must match getColumnName, getColumnClass and the column checks in
	 * setValueAt.
	 */
	private void fillCells() {
		// Anforderung an den Cell-Array
		//
		//Ressourcensymbol | Einheit | Grundformel | Ganzzahlig | Dauer 
		//   STRING			   STRING	  STRING       BOOLEAN		STRING
		
		this.cells = new Object[this.resources.size()][5];
		
		for (int i=0; i < this.resources.size(); i++){
			Resource res = (Resource)this.resources.get(i);
			
			//Symbol:
			this.cells[i][0] = res.getName();
			//Einheit:
			this.cells[i][1] = res.getLevelFactor().getUnit();
			
			//Grundformel
			this.cells[i][2] = (res.getNeedFactor(this.producer.getName())).getFormulaText();
			
			//Ganzzahlig
			this.cells[i][3] = res.getNeedFactor(this.producer.getName()).getUseInteger();

			//Dauer
			this.cells[i][4] = (res.getDurationFactor(this.producer.getName())).getFormulaText();
		}
		
	}


	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int arg0, int arg1) {
		// Name and unit are shown read-only; only the two formulas and the integer flag can be
		// edited.
		if (arg1 == 2 || arg1 == 3 || arg1 == 4){
			return true;
		}else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object arg0, int row, int column) {
		
		//This is never allowed!!
		if (column == 4 && AggregateUtilities.isLevelResource((Resource) resources.get(row))){
			// Level resources reject duration edits. The edit is only logged, and the cell keeps
			// its old value.
			LogConfigurator.getErrorHandler().info("ResourcesTableModel.setValueAt_durAlwaysOne");
			return;
		}
		
		// The empty branch lets in-range rows go on; out-of-range rows do nothing.
		if(row >= 0 && row < cells.length){
		} else {
			return;
		}
		
		//Values from the ganzzahlig-Column are applied to the Resource!
		if (column == 3){
			//apply the value!
			this.cells[row][column] = arg0;
			
			if (this.resources.get(row) != null){
				Resource res = (Resource)this.resources.get(row);
				// The flag is stored on the need factor first, so that rebuildProcessAllFormula
				// sees the new setting.
				res.getNeedFactor(this.producer.getName()).setUseInteger((Boolean)arg0);
				AggregateUtilities.rebuildProcessAllFormula(this.producer);
								
				//if true, the grundformel-column   must be set with a FLOOR Method! 
				if ((Boolean)arg0){
					// The formula text is read as a number: "2.7" becomes "2.0" in both the factor
					// and column 2. Text that is not a number makes Double.valueOf throw.
					Double origValue = Double.valueOf((res.getNeedFactor(this.producer.getName())).getFormulaText());
					Double newValue = new Double(Math.floor(origValue.doubleValue()));
					(res.getNeedFactor(this.producer.getName())).setFormulaText(newValue.toString());
					this.cells[row][2] = newValue.toString();
				}
			}
		} else {
			//werte von grundformel und dauer werden an den Faktoren der Ressource gemerkt...
			
			this.cells[row][column] = arg0;
			
			if (this.resources.get(row) != null){
				// Columns 2 and 4 report Double.class, so the table editor passes a Double here.
				Double value = (Double) arg0;
				Factor fac = null;
				
				if (column == 2){
					//grundformel
					fac = ((Resource)this.resources.get(row)).getNeedFactor(this.producer.getName()); 
					
					// With the integer flag set, a new need value of 3.9 is stored as 3.0 in the
					// cell and in the factor.
					if (this.cells[row][3].equals(new Boolean(true))){
						value = new Double(Math.floor(value.doubleValue()));
						this.cells[row][column] = value;
					}
				}
				else if (column == 4){
					//dauer
					fac = ((Resource)this.resources.get(row)).getDurationFactor(this.producer.getName());
				}

				// Only columns 2 and 4 reach this line, because isCellEditable allows no other
				// column besides 3.
				fac.setFormulaText(value.toString());
				
				// update the input series of the factor with the new value
				XYSeries serie = fac.getXYSeriesWithType("input");
				if (serie != null){
					double[] xValues = serie.getXValues();
					// Each existing x is added again with the new value, so the whole series
					// becomes that constant.
					for (int i=0;i<xValues.length;i++){
						double xVal = xValues[i];
						serie.addValue(xVal,value);
					}
				}
			}
			
		}
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		
		switch(column){
			case 0: return	I18N.get("GUI").getString("ProducerPropertiesControl.resources.nameColumn");
			case 1: return	I18N.get("GUI").getString("ProducerPropertiesControl.resources.unitColumn");
			case 2: return	I18N.get("GUI").getString("ProducerPropertiesControl.resources.numberColumn");
			case 3: return	I18N.get("GUI").getString("ProducerPropertiesControl.resources.intColumn");
			case 4: return	I18N.get("GUI").getString("ProducerPropertiesControl.resources.durationColumn");
			default: return "ERROR";
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		// The row count is the resource count taken when the model was built.
		return this.cells.length;
	}
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 5;
	}
	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		return this.cells[row][column];
	}


	/**
	 * These classes let JTable pick its editors: numeric fields for the Double columns and a
	 * checkbox for Boolean.
	 */
	public Class getColumnClass(int column) {
		switch (column){
		case 0: return String.class;
		case 1: return String.class;
		case 2: return Double.class;
		case 3: return Boolean.class;
		case 4: return Double.class;
		default: return Void.class;
		}
	}


	public void tableChanged(TableModelEvent e) {
		// Registering this model as a listener on another table model makes every change event
		// throw.
		throw new UnsupportedOperationException();
	}


}
