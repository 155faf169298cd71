/*
 * Logging contract with fine, finer and finest message levels, plus warn, error, info and config
 * variants. These take a module name and a single message object or an array of values, optionally
 * with a Throwable. setLevel and setMinimumLevel take integer levels.
 */
package de.fenmedor;

public interface ComponentLogger {
	public void warn(String moduleName, Throwable e);
	
	public void error(String moduleName, Throwable e);
	
	public void info(String moduleName);
	
	public void fine(String message);
	
	public void finer(String message);

	public void finest(String message);

	public void error(String moduleName, Object message, Throwable e);
	
	public void info(String moduleName, Object message);
	
	public void warn(String moduleName, Object message );

    public void config( String message, Object value );

	public void error( String moduleName, Object[] message, Throwable e );
	
	public void info( String moduleName, Object[] message);
	
	public void warn( String moduleName, Object[] message);

	public void config( String message, Object[] value );
	
	public void fine ( String message, Object[] values );

    public void setLevel(int printLevel);

    public void setMinimumLevel(int minimumLevel);

}
