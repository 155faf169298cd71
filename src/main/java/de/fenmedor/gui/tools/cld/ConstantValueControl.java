/*
 * Edits one constant number for a chart series. A number field shows the parent factor's formula
 * text; Enter or leaving the field parses the text, makes the factor's formula manual with that
 * text and writes the value at every x of the series. setAbstraction accepts only ChartData,
 * treats it as an Element2 and moves a property listener onto its parent Factor. After that, any
 * property change on the factor writes non-empty formula text back into the series and refreshes
 * the field.
 */
package de.fenmedor.gui.tools.cld;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.XYSeries;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConstantValueControl extends AbstractControl
{
	/**
	 * Chart data passed to setAbstraction; setValues casts it to XYSeries.
	 */
	private Element2 abstraction;
	private JPanel presentation;
	private PlaceholderTextField textField;
	/**
	 * Parent factor of the series; its formula text is what the field shows, and it carries the
	 * property listener.
	 */
	private Factor factor;

	private ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(final ActionEvent e)
		{
			setValues(textField.getText());
		}
	};

	private FocusListener focusListener = new FocusAdapter()
	{
		public void focusLost(FocusEvent e)
		{
			setValues(textField.getText());
		}
	};

	private PropertyChangeListener propertyListener = new PropertyChangeListener()
	{
		public void propertyChange(final PropertyChangeEvent e)
		{
			// Empty formula text leaves the series as it is; the field is refreshed either way.
			if (!factor.getFormulaText().equals(""))
				setValues(factor.getFormulaText());
			refresh();
		}
	};

	public ConstantValueControl(ScreenState screenState)
	{
		this.presentation = createPresentation(screenState);
	}

	private JPanel createPresentation(ScreenState screenState)
	{
		// Label column, 4dlu gap, field column, one row.
		FormLayout layout = new FormLayout("82dlu, 4dlu , 50dlu",
			// columns
			"15dlu"); // rows
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		this.textField = new NumberField(screenState);
		this.textField.addActionListener(actionListener);
		this.textField.addFocusListener(focusListener);
		builder.add(new DecisiveLabel(I18N.get("GUI").getString("RBPControl.constant_value.label")), cc.xy(1, 1));
		builder.add(this.textField, cc.xy(3, 1));
		return builder.getPanel();
	}

	public Object getAbstraction()
	{
		return this.abstraction;
	}

	/**
	 * If the new parent is not a Factor, the previous factor and its listener stay in place;
	 * otherwise the listener is removed from the old factor before it is added to the new one.
	 */
	public void setAbstraction(Object abstraction)
	{
		if (abstraction instanceof ChartData)
		{
			this.abstraction = (Element2) abstraction;
			Element2 parentElement = this.abstraction.getParentElement();
			if (parentElement != null && (parentElement instanceof Factor))
			{
				if (this.factor != null)
					this.factor.removePropertyChangeListener(propertyListener);
				this.factor = (Factor) parentElement;
				if (this.factor != null)
					this.factor.addPropertyChangeListener(propertyListener);
			}
		}
		refresh();
	}

	public JComponent getPresentation()
	{
		return presentation;
	}

	public void dispose()
	{
		this.actionListener = null;
		this.focusListener = null;
		if (this.abstraction != null && this.factor != null)
			this.factor.removePropertyChangeListener(propertyListener);
	}

	/**
	 * The argument is ignored; the field is filled from the factor's formula text only once chart
	 * data and a factor are set.
	 */
	public void refresh(Object abstraction)
	{
		if (this.abstraction != null && this.abstraction instanceof ChartData && this.factor != null)
			this.textField.setText(this.factor.getFormulaText());
	}

	/**
	 * For example, "2.5" on a series with x values 0, 1 and 2 makes the factor manual with text
	 * "2.5" and calls addValue(0, 2.5), addValue(1, 2.5) and addValue(2, 2.5). Text that does not
	 * parse, such as "abc", changes nothing, and the field goes back to the factor's formula text.
	 */
	private void setValues(String enteredValue)
	{
		try
		{
			double value = Double.parseDouble(enteredValue);
			if (this.factor != null)
			{
				this.factor.setFormulaType("manual");
				this.factor.setFormulaText(enteredValue);
			}
			if (this.abstraction != null)
			{
				XYSeries series = (XYSeries) this.abstraction;
				double[] xValues = series.getXValues();
				for (double x : xValues)
				{
					series.addValue(x, value);
				}
			}
		}
		catch(NumberFormatException ex)
		{
			if (this.factor != null)
			{
				this.textField.setText(this.factor.getFormulaText());
			}
		}

	}

}
