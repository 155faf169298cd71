/*
 * Edits one impact value of the cross-impact table in a text field and writes the parsed number
 * straight into the ImpactCell that the table passes in. Pressing Enter saves and ends editing,
 * while losing focus only saves. An exception while saving is logged and editing is stopped.
 * getCellEditorValue returns that same cell object, so the value reaches the model through the
 * cell rather than through setValueAt.
 */
package de.fenmedor.gui.tools.cim;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextField;
import de.fenmedor.util.LogConfigurator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import de.fenmedor.gui.tools.cim.model.ImpactCell;

class CrossImpactCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final JTextField textField;
	/**
	 * Holds the cell bound by the last getTableCellEditorComponent call. saveValue writes into it,
	 * so if it is null, saving throws, and the listeners catch that.
	 */
	private ImpactCell editedCell;
	
	public CrossImpactCellEditor(ScreenState2 guiController) {
		textField = new DecisiveTextField(guiController);
		textField.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
					try {
						saveValue();
						fireEditingStopped();
					} catch (Exception ex){
						LogConfigurator.getErrorHandler().systemError("CIMCellEditor.saveValue", "saveValue", ex);
						stopCellEditing();
					}
				}
			});
		textField.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				try {
					saveValue();
				} catch (Exception ex){
					LogConfigurator.getErrorHandler().systemError("CIMCellEditor.saveValue", "saveValue", ex);
					stopCellEditing();
				}
			}			
		});
		textField.setFont(textField.getFont().deriveFont(8.5f));
	}
	
	public Object getCellEditorValue() {
		return editedCell;
	}
	
	/**
	 * A null value leaves the field showing the text of the previously edited cell.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
		editedCell = (ImpactCell)value;
		if (editedCell != null){
			textField.setText(editedCell.getText());			
			textField.setBackground(editedCell.getColor());
		}		
		return textField;
	}
	
	/**
	 * Only whole numbers are accepted: "42" stores 42, but "4.5" fails Integer.parseInt and the
	 * field is reset to the cell's current value.
	 */
	private void saveValue(){
		String text = textField.getText();
		if (text != null && text.length() != 0){
			try {				
				int value = Integer.parseInt(text);
				editedCell.setValue(value);	
			} catch (NumberFormatException e){
				// invalid input: show the current value again
				textField.setText(String.valueOf(editedCell.getValue()));
			}
		} else {
			// empty input clears the cell
			fireEditingStopped();
			editedCell.setValue(Double.NaN);
		}
	}
}
