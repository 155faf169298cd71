/*
 * A table cell editor for impact cells that edits the value as text and writes it straight into
 * the cell. Enter saves and ends editing, while losing focus saves without ending it itself; both
 * then put focus and selection back on the edited cell. Empty text sets NaN; text that is not a
 * signed number of up to three digits is replaced by the cell's current value.
 */
package de.fenmedor.gui.tools.cim;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.cim.model.ImpactCell;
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

class ImpactCellEditor extends AbstractCellEditor implements TableCellEditor {
	private ImpactCell currentCell;
	private final JTextField textField;
	private int editingRow;
	private int editingColumn;
	private JTable table;
	/**
	 * Accepts "+5", "-100" or "999", rejects "1000" and "5.5".
	 */
	private final String VALUE_PATTERN = "[+-]?[0-9]{1,3}";

	public ImpactCellEditor(ScreenState2 screenState) {
		textField = new PlaceholderTextField(screenState);
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					saveValue();
					fireEditingStopped();
				} catch (Exception any) {
					LogConfigurator
							.getErrorHandler()
							.systemError("CIMCellEditor.saveValue",
									"saveValue", any);
					stopCellEditing();
				}
				selectEditedCell();
			}
		});
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					saveValue();
				} catch (Exception any) {
					LogConfigurator
							.getErrorHandler()
							.systemError("CIMCellEditor.saveValue",
									"saveValue", any);
					stopCellEditing();
				}
				selectEditedCell();

			}
		});
		// Shrinks the editor font to 8.5 points to fit the matrix cells.
		textField.setFont(textField.getFont().deriveFont(8.5f));
	}

	public Object getCellEditorValue() {
		return currentCell;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		this.table = table;
		this.editingRow = row;
		this.editingColumn = column;

		// A null value leaves the text field showing whatever the previous edit left there.
		currentCell = (ImpactCell) value;
		if (currentCell != null) {
			textField.setText(currentCell.getText());
			textField.setBackground(((ImpactCell) value).getColor());
		}

		return textField;
	}

	private void saveValue() {

		String text = textField.getText();

		if ((text == null) || (text.length() == 0)) {
			fireEditingStopped();
			// NaN marks the cell as cleared.
			currentCell.setValue(Double.NaN);
		}

		else
			try {
				if (text.matches(VALUE_PATTERN)) {
					// The leading plus is dropped before parsing, so "+42" is stored as 42.
					int value = Integer.parseInt(text.replaceAll("[+]", ""));
					currentCell.setValue(value);
				}

				else {
					// Invalid text is reset to the current value, which is a double, so "abc" over
					// 12 shows "12.0".
					textField.setText(String.valueOf(this.currentCell.getValue()));
				}
			} catch (NumberFormatException nfe) {
				textField.setText(String.valueOf(currentCell.getValue()));
			}
	}

	private void selectEditedCell() {
		table.requestFocus();
		// Re-selects the edited cell so keyboard navigation continues from it.
		table.setRowSelectionInterval(editingRow, editingRow);
		table.setColumnSelectionInterval(editingColumn, editingColumn);
	}
}
