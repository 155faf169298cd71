package de.fenmedor.gui.controls;

import com.jgoodies.validation.ValidationResultModel;

import javax.swing.JComponent;

/**
 * A Control loosely couples a model and a view representation.
 */
public interface Control {
    /**
     * Returns the model part of this control. If no model could be
     * created, <code>null</code> is returned.
     *
     * @return Model part or <code>null</code>.
     */
    Object getAbstraction();

    /**
     * Accepts the model part as a parameter.
     *
     * @param abstraction Model.
     */
    void setAbstraction(Object abstraction);

    /**
     * Returns the view part of this control.
     *
     * @return View part.
     */
    JComponent getPresentation();

    /**
     * Disposes and lets go of captured resources of this control.
     */
    void dispose();

    /**
     * Refreshs this control with particular data from the model.
     *
     * @param parameter Interpreted by the instantiated control
     * differently.
     */
    void refresh(Object parameter);

    /**
     * Returns the {@link ValidationResultModel} of this control. The
     * model carries the results of the last validation process. If no
     * validation has been performed, the results model does not
     * contain any result.
     *
     * @return ValidationResultModel.
     */
    ValidationResultModel getValidationResultModel();

    /**
     * Sets the passed CompositeValidationResultModel as this controls
     * validation result.
     *
     * @param validationResultModel is the CompositeValidationResultModel to
     *                              set
     */
    void setValidationResultModel(CompositeValidationResultModel validationResultModel);
}
