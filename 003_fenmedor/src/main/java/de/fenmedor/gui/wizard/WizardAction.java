package de.fenmedor.gui.wizard;

/**
 * Runs when a wizard closes, with the code of its result ({@link javax.swing.JOptionPane#OK_OPTION}
 * after the last step, {@link javax.swing.JOptionPane#CANCEL_OPTION} on cancel). An
 * implementation overrides either method.
 */
public interface WizardAction {

    default void perform(int result) {
        execute(result);
    }

    default void execute(int result) {
    }
}
