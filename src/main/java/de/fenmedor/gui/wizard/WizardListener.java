package de.fenmedor.gui.wizard;

/**
 * Hears a wizard or a wizard panel change its state: the id of the step the wizard moves to
 * ("FINISH" when it ends, "CANCEL" when it is cancelled), or a state a panel reports ("ISVALID",
 * "connected", ...).
 */
public interface WizardListener {

    /**
     * Empty by default, so a listener overrides it only for the states it cares about.
     */
    default void onStepChanged(Object state) {
    }
}
