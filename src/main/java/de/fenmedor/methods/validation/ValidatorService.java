package de.fenmedor.methods.validation;

import de.fenmedor.Method2;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
    Runs the registered validation methods (as background jobs).
    
 */
public interface ValidatorService extends Method2 {
	/**
	 * Keys accepted by getIssues; each result list comes from the registered validator whose
	 * getValidatorName matches.
	 */
	String[] VALIDATOR_TYPES = new String [] {
		"semantics", 
		"units",
		"loops", 
		"model",
		"quantification",
		"qualitative",
	};

	/** starts validation in background... */
	void start();
	/** stops background validation. */
	void stop();
	/** true if background validation is running. */
    boolean isRunning();
    /**
        Returns the validation results. 
        (Note that keys in {@link #VALIDATOR_TYPES} are permitted arguments 
        for this method).
     */
	List getIssues(String key);

    /** Add a listener that gets notified when validation results change. */
	void addChangeListener(ChangeListener listener);
	/** Remove listener that gets notified when validation results change. */
	void removeChangeListener(ChangeListener listener);
	/** true if no errors are found */
	boolean hasNoErrors();
}
