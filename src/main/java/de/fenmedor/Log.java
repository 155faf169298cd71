/*
 * Reporting contract used by components: plain messages at several levels, errors and warnings
 * with a cause, key-based user and system messages taking either one argument or an argument
 * array, a prompt and a choice that return an int, and progress reporting from a total down to
 * counts done so far.
 */
package de.fenmedor;

public interface Log {

	void errorWithCause(String aString, Throwable aCause);

	void warnWithCause(String aString, Throwable aCause);

	void info(String aString);

	void debugMessage(String aString);

	void errorMessage(String aString);

	void fineMessage(String aString);

	/**
	 * The code is used as a message key with the argument as its parameter.
	 */
	void systemError(String errCode, Object parm, Throwable t);

	void userError(String errCode, Object parm);

	void printMessage(String errCode, Object parm);

	int showPrompt(String errCode, Object parm, boolean hasCancelButton);

	void printPlainMessage(String errCode, Object parm);

	void systemError(String errCode, Object[] parms, Throwable t);

	void userError(String errCode, Object[] parms);

	void reportWarning(String errCode, Object[] parms);
	void printMessage(String errCode, Object[] parms);
	void printPlainMessage(String errCode, Object[] parms);

	void startProgress(int total);

	void updateProgress(int doneSoFar);

	int choose(String errCode, String option);
	
}
