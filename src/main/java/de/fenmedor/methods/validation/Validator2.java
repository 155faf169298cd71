package de.fenmedor.methods.validation;

import de.fenmedor.model.elems.Scenario;

import java.util.List;

/**
 * A validator that checks a scenario and returns the issues found.
 */
public interface Validator2 {
    /**
     * Validates the given scenario.
     *
     *@param  s      the scenario to check
     *@param  fresh  whether a fresh check is requested
     *@return        the issues found
     */
    List validate(Scenario s, boolean fresh);

    /**
     * Returns the type name of this validator.
     *
     *@return    The name value
     */
    String getValidatorName();
}
