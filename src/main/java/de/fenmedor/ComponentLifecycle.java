package de.fenmedor;

import java.util.Map;
import java.util.Properties;

/**
 * Order of calls: compose, parametrize, initialize.
 */
public interface ComponentLifecycle {

	/**
	 * The container will provide us with a map of the other components it created.
	 * 
	 * @param components
	 */
	public void compose(Map components);
	/**
	 * We let ourselves be parameterized and do all needed 'reading' of configuration aspects
	 * at this point of time.
	 * 
	 * @param properties
	 */
	public void parametrize(Properties properties);
	
	/**
	 * Starts the component up, after it has been composed and parameterized.
	 *
	 */
	public void initialize();
	
}
