package de.fenmedor.gui.controls;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A composite validation result that merges validation results of subordinate
 * controls and their buddies.
 *
 */
public class CompositeValidationResultModel extends DefaultValidationResultModel {
    /**
     * Merged validation result of all keys.
     */
    private ValidationResult result;
    /**
     * Map of validation results per key.
     */
    private Map results = new HashMap();

    /**
     * Instantiates this composite result model.
     */
    public CompositeValidationResultModel() {
        super();
    }

    /**
     * Registers the keyed result and merges all results.
     *
     * @param key    where to store the result.
     * @param result to be registered.
     */
    public void putResult(Object key, ValidationResult result) {
        // A result under an existing key replaces the earlier one for that key.
        results.put(key, result);
        mergeResults();
    }

    /**
     * Merges all registered results into one and publishes it.
     */
    private void mergeResults() {
        // Rebuilt from scratch on each put, so the merged result holds only the current per-key
        // results. The order follows HashMap iteration.
        result = new ValidationResult();
        for (final Iterator it = this.results.keySet().iterator(); it.hasNext();) {
            final ValidationResult sr = (ValidationResult) this.results.get(it.next());
            result.addAllFrom(sr);
        }
        setValidationResult(result);
    }

    /**
     * Publishes the given result as this model's result.
     */
    public void setValidationResult(ValidationResult result) {
        setResult(result);
    }
}
