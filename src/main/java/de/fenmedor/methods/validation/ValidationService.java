package de.fenmedor.methods.validation;

import de.fenmedor.Identifiable;

import java.util.List;

import javax.swing.event.ChangeListener;

public interface ValidationService extends Identifiable {
    /**
     * Type names the service knows; runValidator and getIssues match them against each validator's
     * getValidatorName.
     */
    public final static String[] VALIDATOR_TYPES = { "semantics", "units", "loops", "model",
                                                     "quantification", "qualitative" };

    void addChangeListener(ChangeListener changeListener);

    List getIssues(String key);

    boolean isRunning();
    void start();
    void stop();

    boolean isValid();

    void removeChangeListener(ChangeListener changeListener);
}
