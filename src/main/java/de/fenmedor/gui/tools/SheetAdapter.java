/*
 * Wraps a Control so it can serve as an ISheet. Abstraction, presentation, refresh, disposal and
 * the validation model all pass to the control, while the selection is kept in a field of the
 * adapter alone. Label and icon are fixed "?" placeholders.
 */
package de.fenmedor.gui.tools;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.layout.TextIcon;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A sheet that proxies all {@link Control} methods to the delegated
 * {@link Control}. This way, {@link Control}s can be used as
 * {@link ISheet}s.
 * 
 */
public class SheetAdapter extends AbstractSheet {
    private final Control control;
    /**
     * Null until setSelection is called; setting it does not call handleSelectionChanged, so no
     * listener is notified.
     */
    private Object selection;

    public SheetAdapter(final SheetTool tool, final Control control) {
        super(tool);
        this.control = control;
    }


    @Override
    public String getLabel() {
        return "?";
    }


    @Override
    public Icon getIcon() {
        return new TextIcon("?");
    }

    public void setSelection(final Object selection) {
		this.selection = selection;
    }

    public Object getSelection() {
        return selection;
    }

    public Object getAbstraction() {
        return control.getAbstraction();
    }

    public void setAbstraction(final Object abstraction) {
        control.setAbstraction(abstraction);
    }

    public JComponent getPresentation() {
        return control.getPresentation();
    }


    /**
     * Disposing the sheet disposes the wrapped control as well.
     */
    public void dispose() {
        control.dispose();
    }

    public void refresh(final Object newAbstraction) {
        control.refresh(newAbstraction);
    }

	/**
	 * Gives callers the wrapped control for calls the ISheet methods do not cover.
	 */
	public Control getControl() {
		return control;
	}

    @Override
    public ValidationResultModel getValidationResultModel() {
        return control.getValidationResultModel();
    }


    @Override
    public void setValidationResultModel(CompositeValidationResultModel result) {
        control.setValidationResultModel(result);
	}
}
