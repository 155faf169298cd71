package de.fenmedor.gui.wizard;

/**
 * Runs when a wizard closes, with the code of its result ({@link javax.swing.JOptionPane#OK_OPTION}
 * after the last step, 1 on Cancel, {@link javax.swing.JOptionPane#CANCEL_OPTION} when the window
 * is closed).
 */
public interface WizardAction {

    /**
     * The result is one of the three codes listed above; check it before acting on what the wizard
     * collected.
     */
    void perform(int result);
}
