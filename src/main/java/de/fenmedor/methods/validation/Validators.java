package de.fenmedor.methods.validation;

import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.AppUtils;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextListener;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
    Runs the registered validation methods in a possibly infinite loop.
*/
class Validators extends AbstractContainerComponent 
	implements ValidatorService, ValidationManager, Runnable {

	/**
	 * Guarded by this object's monitor: written in addValidator and copied inside run's
	 * synchronized block.
	 */
	private final Set validators 
		= new HashSet();

	private Thread thread;
	/**
	 * Read by the validation thread and written by callers without synchronization; starts true,
	 * so a fresh instance reports not running.
	 */
	private boolean stopped = true;
	
	private static double usedMemory() {
		return Runtime.getRuntime().totalMemory() -
			Runtime.getRuntime().freeMemory();
	}

	/** Add a validation method to be run in cycles. */
	public synchronized void addValidator(Validator2 obj) {
		validators.add(obj);
	}

	/** Tells if this validator controller is running. */
	public boolean isRunning() {
		return ! stopped;
	}

	/**
		Starts validation in a thread with low priority.
		While running, the validation methods are called in a loop;
		their result is cached in this component.
	*/
	public void start() {
		// When validation is globally disabled, start does nothing and isRunning stays false.
		if (AppUtils.validationDisabled)
			return;
		logger.finer("Validators.start()");
		// Like stop, start acts only on a change: a running validation keeps its one thread.
		if (!stopped)
			return;
		stopped = false;

		// Forces the first cycle to fire change events for every key, even when results equal the
		// cached ones.
		revalidate = true;
		// Scenario or project switches restart the thread through contextListener; the listener is
		// removed again in stop.
		contextService.addContextListener(contextListener);
		
		thread = new Thread(this);
		thread.setName(getRole());
		thread.setPriority(Thread.NORM_PRIORITY-1);
		thread.setDaemon(true);
		thread.start();
		// Gives the new thread a chance to begin before the caller continues.
		Thread.yield();
	}

	/** blocks until this validator controller is stopped. */
	public void stop() {
	    logger.finer("Validators.stop()");
	    if (stopped) {
	        return;
	    }
	    stopped = true;
	    // The interrupt cuts short the sleep between cycles, so the loop checks stopped right away
	    // instead of waiting up to intervalMillis.
	    thread.interrupt();
	    try {
	        thread.join();
	    } catch (InterruptedException e) {
	        // we don't care
	    }
	    contextService.removeContextListener(contextListener);
	    thread = null;
	    
	    // Clearing the cache makes getIssues return empty lists until the next start produces
	    // results.
	    results.clear();
	}

	/** 
	    Returns the validation results.
	*/
	public List getIssues(String key) {
		return getCachedIssues(key);
	}
	/**
	 * Runs the first registered validator whose key matches, directly on the calling thread. The
	 * cache is not updated. An unknown key throws.
	 */
	public List validate(Scenario scenario, String key, boolean copy) {
	    Validator2 v = null;
	    for (Iterator iter = validators.iterator(); iter.hasNext();) {
            Validator2 vc = (Validator2) iter.next();
            if (vc.getValidatorName().equals(key)) {
                v = vc;
                break;
            }
        }
	    if (v == null) {
	        throw new RuntimeException("no validator found, use other type");
	    } else {
	        return v.validate(scenario, copy);
	    }
	}

	
	/**
		The actual validation ("validation thread body").
		Wrapped in a {@link #thread}.
	*/
	public void run() {
		Validator2[] cMethods = new Validator2[0];
		logger.config(
		    I18N.get("GUI").getString("Validators.Messages.Starting_validators_1")
		);

		double oldMem = usedMemory();
		
		// Each cycle snapshots the validators and the scenario under the lock, runs every
		// validator, caches the results, then sleeps intervalMillis.
		while (! stopped) {
			// trigger garbage collection when memory use grew by more than 20%
			if (usedMemory() > oldMem*1.2) {
				logger.fine("GC " + (long) usedMemory());
				System.gc();
				oldMem = usedMemory();
			}
			
			int size;
			synchronized (this) {
				// Reusing the array lets toArray fill it in place when the set has not grown.
				cMethods = (Validator2[])
					validators.toArray(cMethods);
				size = validators.size();
				scen = contextService.getScenario();
			}
			if (scen == null) {
			    String msg = I18N.get("Errors").getString(
			        "Validators.Context.has.no.scenario");
			    logger.warning(msg);
			    // With no scenario, the next cycle that has one will fire events for all keys.
			    revalidate = true;
			} else {
    			long time = System.currentTimeMillis();
    			
    			for (int mix = 0; mix < size ; mix++) {
    			    
    				try {
    				    String key = cMethods[mix].getValidatorName();
    				    List issues = cMethods[mix].validate(scen, true);
    				    
    				    List oldIssues = getCachedIssues(key);
    					// The new list replaces the cached one before listeners are told, so a
    					// listener calling getIssues sees the new result.
    					results.put(key, issues); // store results
    					
    					// send event if result changed or revalidation forced [of this validator]
    					if (! issues.equals(oldIssues) || revalidate) { 
							fireChanged(key);
    					}
    				} catch (Throwable e) {
    					String msg = I18N.get("Errors").getString(
    					    "Validators.validator_threw_error_{0}",
    					    cMethods[mix].toString()
    					);
    					logger.warning(
    							msg
    					);
    					logger.log(
    						Level.INFO, 
    						cMethods[mix].getClass().toString(), 
    						e
    					);
    				}
    			}
    			// The flag is cleared only after every validator has fired once.
    			revalidate = false;
    			if (logger.isLoggable(Level.FINEST))
    				logger.log(Level.FINEST,
    					"done running validators, time={0} ms, now sleeping for {1} ms",
    					new Object [] { 
    					    new Long (System.currentTimeMillis() - time),
    					    new Integer (intervalMillis)
    					}
    			);
			
			}

			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				logger.fine("Validators.run() interrupted");
			}
		}
		logger.fine("Validators.run() done");
	}

	private Scenario scen;
	private int intervalMillis = 1000;
	private boolean revalidate = false;
	private boolean autoStart = false;
	private final Map/*<String, List>*/ results = new HashMap ();
	private final List listeners = new ArrayList();
	private ContextManager2 contextService;

	/** returns the cached results. */
	private List getCachedIssues(String key) {
	    List res = (List) results.get(key);
	    if (res == null) {
	        // Unknown or not-yet-run keys yield the shared immutable empty list, never null.
	        res = Collections.EMPTY_LIST;
	    }
	    return res;
	}

	/** 
	 * sends change event for given validator.
	 * @see #validate(Scenario, String, boolean)
	 * @param key the validator key, used as event source 
	 */
	private void fireChanged(String key) {
	    final ChangeEvent event = new ChangeEvent (key);
	    // Iterating over a copy lets listeners add or remove listeners during the callback.
	    final List newList = new ArrayList(listeners);
	    // The listeners are views: they hear of the change on the event dispatch thread, not on
	    // the validators' thread.
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	    for (Iterator iter = newList.iterator(); iter.hasNext();) {
            ChangeListener element = (ChangeListener) iter.next();
			element.stateChanged(event);
        }
	        }
	    });
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
		// A newly added listener gets events on the next cycle even if results have not changed.
		revalidate = true;
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	

	@Override
	public void parametrize(Properties p) {
		super.parametrize(p);
		String autostart = (String) p.get(getRole() + ".AUTOSTART");
		// Any value starting with "y" or "Y" turns auto-start on; it takes effect in initialize.
		if (autostart != null && (autostart.startsWith("y") || autostart.startsWith("Y")))
			autoStart = true;
	}

	private final ContextListener contextListener = new ModelAdapter() {
	    @Override
	    public void scenarioRenamed(Scenario oldScen, Scenario newScen) {
	        if (! stopped ) {
	            // A restart clears the cached results and forces fresh events for the new context.
	            stop();
	            start();
	        }
	    }
	    @Override
	    public void projectRenamed(Project oldProj, Project newProj) {
	        if (! stopped ) {
	            stop();
	            start();
	        }
	    }
	};
	
	@Override
	public void initialize() {
		super.initialize();
		logger = Logger.getLogger(this.getClass().getPackage().getName());
		contextService = (ContextManager2) children.get("ContextManager");
		ComponentLookup factory = (ComponentLookup) children.get("ComponentFactory");
		for (Iterator itor = childRoles.iterator(); itor.hasNext();) {
			String key = (String) itor.next();
			Validator2 comp = (Validator2) factory.findComponent(key);
			addValidator(comp);
		}
		if (autoStart)
			start();
	}
	
    /**
     * Runs the "quantification" and "model" validators on the current scenario. Returns false as
     * soon as an issue of type "error" is found.
     */
    public boolean hasNoErrors() {
        Scenario scen = this.contextService.getScenario();
        String[] typesOfInterest = { "quantification" , "model" };
    
    
        for (int i = 0; i < typesOfInterest.length; i++) {
            String type = typesOfInterest[i];
            List res = validate(scen, type, false);
            if (res != null && res.size() > 0) {
                for (Iterator iter = res.iterator(); iter.hasNext();) {
                    IIssueElement element = (IIssueElement) iter.next();
                    // This compares string contents, so any issue whose type equals "error"
                    // matches.
                    if ("error".equals(element.getType()))  {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
