package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;

import javax.swing.JComponent;

/**
 * Adapter class that generates XYSeries data for the provided control
 * based on the series mode (e.g. "expected", "desired", "dependent" or "input").
 */
class BoxPropertiesTool$RBPControlAdapter extends AbstractControl
{
	private Control control;
	private String mode;
	private Box box;


	/**
	 * The three flags and the quantification mode are passed unchanged to the wrapped RBPControl;
	 * the mode selects which series gets generated.
	 */
	public BoxPropertiesTool$RBPControlAdapter(ScreenState screenState, String mode, boolean dependentEnabled, boolean equationEnabled, boolean chartEnabled, boolean quantificationMode)
	{
		this.mode = mode;
		this.control = new RBPControl(screenState, dependentEnabled, equationEnabled, chartEnabled, quantificationMode);
	}

	public Object getAbstraction()
	{
		return box;
	}

	public void setAbstraction(Object abstraction)
	{
		// Non-Box values are ignored, and both the box and the chart keep their previous state.
		if (abstraction instanceof Box)
		{
			Box selectedBox = (Box) abstraction;
			this.box = selectedBox;
			ChartData series = generateXYSeries(selectedBox);
			this.control.setAbstraction(series);
		}
	}

	private ChartData generateXYSeries(Box box)
	{
		ChartData data = null;
		Element2 ref = null;

		ref = (Element2) box.getRef();

		String undoDescription = I18N.get("Undo").getString("", new Object[]{box.getName()});
		// Generating the series can write to the model, so it runs in a transaction; on failure
		// the chart receives null.
		UndoTransaction transaction = box.getStorage().openTransaction(undoDescription, false, false);
		try
		{
			data = EditingUtilities.generateSeries(ref, mode);
		}
		catch (Throwable ex)
		{
			transaction.abort(ex, "generateXYSeries");
			data = null;
		}
		finally
		{
			transaction.end();
		}
		return data;
	}

	public JComponent getPresentation()
	{
		return this.control.getPresentation();
	}

	public void dispose()
	{
		// The box reference is cleared after the wrapped control is disposed.
		this.control.dispose();
		box = null;
	}

	public void refresh(Object selectedObject)
	{
		this.control.refresh(selectedObject);
	}
}
