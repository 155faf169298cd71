package de.fenmedor;

public interface Log {

	void errorWithCause(String aString, Throwable aCause);

	void warnWithCause(String aString, Throwable aCause);

	void info(String aString);

	void debugMessage(String aString);

	void errorMessage(String aString);

	void fineMessage(String aString);

	/**
	 * The table argument is used as a message key with the key argument as its parameter.
	 */
	void errorWithArgument( String table, Object key, Throwable t );

	void warnWithArgument(String table, Object key);

	void infoWithArgument(String table, Object key);

	/**
	 * Returns the user's choice as an int.
	 */
	int confirmWithArgument(String table, Object key, boolean isWarning);

	void debugWithArgument(String table, Object key);

	void errorWithArguments(String table, Object[] args, Throwable t);

	void warnWithArguments(String table, Object[] args);

	void infoWithArguments(String table, Object[] args);
	void debugWithArguments(String table, Object[] args);
	void fineWithArguments(String table, Object[] args);

	void setLoggingLevel(int loggingLevel);

	void setPrintStackTraceCounter(int printStackTraceCounter);

	/**
	 * Returns an int answer chosen from the given list.
	 */
	int query(String list, String table);
	
}
