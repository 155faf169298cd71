package de.fenmedor.gui.wizard;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * One step of a {@link Wizard}: an id, the panel shown for it, and the ids of the steps Back and
 * Next lead to ("FINISH" as next id ends the wizard, null disables the button). The wizard tells
 * a step when it is about to be shown ({@link #aboutToDisplay(Object)}), when it is left
 * ({@link #aboutToHide(Object)}), and when the wizard closes ({@link #cleanUp()}); every step
 * hears every change of the current step.
 */
public abstract class WizardStep implements WizardListener {

    private Object id;
    private Component panel;
    private Wizard wizard;

    /**
     * The id is null and the panel an empty JPanel until setId and setPanel replace them.
     */
    protected WizardStep() {
        this(null, new JPanel());
    }

    protected WizardStep(Object id, Component panel) {
        this.id = id;
        this.panel = panel;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * @return the id of the step Next leads to, "FINISH" on the last step, or null
     */
    public Object getNextId() {
        // Null here keeps Next disabled; a subclass returns the next id, or "FINISH" on the last
        // step.
        return null;
    }

    /**
     * @return the id of the step Back leads to, or null
     */
    public Object getPreviousId() {
        // Null here keeps Back disabled unless a subclass overrides this.
        return null;
    }

    public Component getPanel() {
        return panel;
    }

    public void setPanel(Component panel) {
        this.panel = panel;
    }

    /**
     * @return the wizard showing this step, or null before it was added to one
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * Package-private, so only the wizard package links a step to its wizard; getWizard returns
     * null before that.
     */
    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * Called before the step is shown.
     * @param previousId the id of the step shown before, or null
     */
    public void aboutToDisplay(Object previousId) {
    }

    /** Called once the step is shown. */
    public void displaying() {
    }

    /**
     * Called before another step is shown.
     * @param nextId the id of that step
     */
    public void aboutToHide(Object nextId) {
    }

    /** Called when the wizard closes. */
    public void cleanUp() {
    }
}
