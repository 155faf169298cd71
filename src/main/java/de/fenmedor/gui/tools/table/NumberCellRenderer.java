package de.fenmedor.gui.tools.table;

import de.fenmedor.ModelerSettings;

import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Formatiert eine Tabelle abhängig von den Einstellungen des Modellers
 *
 */
public class NumberCellRenderer extends DefaultTableCellRenderer
{

	private int maxDigits = 5;

	private NumberFormat numberFormat;

	public NumberCellRenderer(boolean useTableFormat) {
		super();

		this.setHorizontalAlignment(SwingConstants.RIGHT);
		// A negative table format keeps the locale's default number of decimals. Otherwise, when
		// useTableFormat is true, exactly that many decimals are shown; for example, 2 turns 3.14159
		// into "3,14".
		int tableformat = ModelerSettings.getTableFormat();

		// The German locale always uses a comma for decimals and a dot for grouping, whatever the
		// system locale is.
		this.numberFormat = NumberFormat.getNumberInstance(Locale.GERMAN);
		if((tableformat >= 0) && useTableFormat) {
			numberFormat.setMinimumFractionDigits(tableformat);
			numberFormat.setMaximumFractionDigits(tableformat);
		}
	}

	@Override
	public void setValue(Object o) {
		// Doubles and numeric strings are formatted. Anything else, including null, is shown
		// unchanged.
		try {
			Double d;
			if (o instanceof Double)
			{
				d = (Double) o;
			}
			else
			{
				//Fehlversuch über Parsen
				d = Double.parseDouble((String) o);
			}

			super.setValue(this.numberFormat.format(d));
		}
		catch (Exception e) {
			super.setValue(o);
		}
	}

	/**
	 *  Gibt den Double-Eintrag als String formatiert zurück.
	 * @param o Object muss ein Double oder ein String sein, in dem ein Double steht
	 * @return formatierter String
	 */
	public String format(Object o)
	{
		try
		{
			Double d;
			if (o instanceof String)
			{
				d = Double.parseDouble((String) o);
			}
			else
			{
				d = (Double) o;
			}

			return this.numberFormat.format(d);
		}
		catch (Exception e)
		{
			// A null argument makes this throw a NullPointerException, because it is not formatted
			// like in setValue.
			return o.toString();
		}
	}
}
