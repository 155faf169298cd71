/*
 * Edits numeric table cells in a formatted field that parses with the English number format and
 * rejects values outside the bounds given to the constructor. Enter runs a CommitEditAction for
 * the owning TableControl. stopCellEditing ends the edit only when the current text is valid, and
 * getCellEditorValue hands back a Number or null.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.swing.FormattedField;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberCellEditor extends DefaultCellEditor {

	JFormattedTextField formattedField;

	private Double minValue;

	private Double maxValue;

	private NumberFormat numberFormat;

	final TableControl tableControl;

	public NumberCellEditor(final TableControl ttableControl,
			final double aminValue, final double amaxValue) {
		super(new FormattedField());
		this.formattedField = (FormattedField) getComponent();
		this.tableControl = ttableControl;
		this.minValue = new Double(aminValue);
		this.maxValue = new Double(amaxValue);
		this.numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		final NumberFormatter formatter = new NumberFormatter(this.numberFormat);
		formatter.setFormat(this.numberFormat);

		formatter.setMinimum(this.minValue);
		formatter.setMaximum(this.maxValue);

		this.formattedField.setFormatterFactory(new DefaultFormatterFactory(
				formatter));
		this.formattedField.setHorizontalAlignment(SwingConstants.TRAILING);
		// PERSIST keeps the typed text when focus leaves, neither committing nor reverting it, so
		// an invalid entry stays visible until it is corrected or the edit is stopped.
		this.formattedField
				.setFocusLostBehavior(JFormattedTextField.PERSIST);
		final String check = "check";
		// Binding Enter in the field's own input map makes Enter in the field run
		// CommitEditAction.
		this.formattedField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				check);
		this.formattedField.getActionMap().put(check,
				new CommitEditAction(this, ttableControl));
	}

	public Object getCellEditorValue() {
		final Object value = ((FormattedField) getComponent()).getValue();

		if (value == null || value instanceof Number) {
			return value;
		}
		// A non-numeric value is parsed from its text, so with the English format "1,234.5" yields
		// 1234.5; text that does not parse yields null.
		try {
			return this.numberFormat.parseObject(value.toString());
		} catch (final ParseException exc) {
			return null;
		}
	}

	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {
		final FormattedField f = (FormattedField) super
				.getTableCellEditorComponent(table, value, isSelected, row,
						column);
		f.setFont(f.getFont().deriveFont(9.0F));
		// Setting the value after the superclass has set the text lets the formatter show the cell
		// value in its own format.
		f.setValue(value);
		return f;
	}

	public boolean stopCellEditing() {
		final FormattedField f = (FormattedField) getComponent();
		// Invalid or out-of-range text returns false, which keeps the table in edit mode.
		if (f.isEditValid()) {
			try {
				f.commitEdit();
			} catch (final ParseException ex) {
				// ignored, the edit was reported as valid
			}
			return super.stopCellEditing();
		} else {
			return false;
		}
	}
}
