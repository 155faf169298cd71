package de.fenmedor.gui.wizard;

/**
 * Hears a wizard or a wizard panel change its state: the id of the step the wizard moves to
 * ("FINISH" when it ends), or a state a panel reports ("ISVALID", "connected", ...). An
 * implementation overrides the one of the three methods it knows; a call to any of them reaches
 * it.
 */
public interface WizardListener {

    default void wizardChanged(Object state) {
        onStepChanged(state);
    }

    default void onStepChanged(Object state) {
        stateChanged(state);
    }

    default void stateChanged(Object state) {
    }
}
