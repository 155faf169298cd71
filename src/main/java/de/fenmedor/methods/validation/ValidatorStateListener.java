/*
 * Listens for change events and keeps the action registry and ValidatorService from its
 * constructor, a logger named after its package, and two issue type names; stateChanged ignores
 * each event it receives.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.actions.IActionRegistry;

import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ValidatorStateListener implements ChangeListener {

    private IActionRegistry actionRegistry;

    private ValidatorService validationService;

    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * Two of the names also listed in ValidationService.VALIDATOR_TYPES.
     */
    private final String[] issueTypes = new String[] { "quantification", "model" };

    public ValidatorStateListener(IActionRegistry actionRegistry, ValidatorService validator) {
        this.actionRegistry = actionRegistry;
        validationService = validator;
    }

    public void stateChanged(ChangeEvent event) {
        // changes of the validation state are not handled
    }
}
