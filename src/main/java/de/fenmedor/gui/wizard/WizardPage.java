package de.fenmedor.gui.wizard;

/**
 * A page shown by a wizard step that reports its state changes to listeners.
 */
public interface WizardPage {

    /**
     * Every added listener hears each state the page reports, such as "ISVALID".
     */
    void addListener(WizardListener listener);

    void removeListener(WizardListener listener);
}
