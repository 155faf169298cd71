package de.fenmedor.methods.validation;

import de.fenmedor.DiagramProvider;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * Interface for validator control and status.
 */
public interface ValidatorControl extends DiagramProvider {
    /**
     * Unique identifiers for the validators registered.
     */
    public final static String validatorNames[] = {
        "semantics", "loops", "model", "quantification", "qualitative"
    };

    /**
     * starts the backend that runs all registered validators
     */
    public void start();


    /**
     * stops the backend that runs all registered validators
     */
    public void stop();


    /**
     * returns true while the backend that runs all registered validators is
     * running
     *
     * @return a boolean.
     */
    public boolean isStopped();


    /**
     * gets the current list of issues.
     *
     * @param key The name of the items' validator used to create the list
     *      returned
     * @return a list of IIssueElement
     */
    public List getResults(String key);


    /**
     * registers a listener that is notified when the results of a validator
     * change
     *
     * @param l the listener.
     */
    public void addChangeListener(ChangeListener l);

    /**
     * Stops the listener from receiving further change events.
     */
    public void removeChangeListener(ChangeListener l);


	/**
	 * return true if no errors are found.
	 */
	public boolean hasNoErrors();

}
