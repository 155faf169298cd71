/*
 * Turns message keys from the "Errors" bundle, optionally filled with parameters, into text and
 * sends it down one of a few console paths. It can log and exit the process, log under a localized
 * banner from the "GUI" bundle, or print the text bare. Each public method builds the string and
 * passes it to a protected overload, so a subclass changes presentation by overriding only those.
 * The star progress bar needs startProgress before updateProgress.
 */
package de.fenmedor.util;

import de.fenmedor.Log;
import de.fenmedor.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Base implementation of the error handler interface
 * that reports to the log and to the console.
 */
public class DefaultErrorHandler implements Log
{

	/**
	 * Named after the package of the runtime class, so a subclass in another package logs under
	 * its own package name.
	 */
	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	public DefaultErrorHandler()
	{
		super();
	}

	public void warnWithCause(String errCode, Throwable t)
	{
		String msg = I18N.get("Errors"). getString(errCode);
		exitWithError(msg, t);
	}

	/**
	 * Logs at severe level, then ends the JVM with status -1, so nothing after a call to
	 * warnWithCause runs.
	 */
	protected void exitWithError(String msg, Throwable t)
	{
		logger.severe(msg);
		if(t != null)
			logger.log(Level.SEVERE, "caused by", t);

		System.exit(-1);
	}

	public void errorWithCause(String errCode, Throwable t)
	{
		String msg = I18N.get("Errors").getString(errCode);
		reportSystemError(msg, t);
	}

	/**
	 * The process keeps running here; the cause goes only to the log, while the console gets the
	 * banner and message.
	 */
	protected void reportSystemError(String msg, Throwable t)
	{
		logger.severe(msg);
		if(t != null)
			logger.log(Level.SEVERE, "caused by", t);
		
		System.out.println(">>>>>>>>>> " 
			+ I18N.get("GUI").getString("DefaultErrorHandler.systemError"));
		System.out.println(msg);
	}

	public void info(String errCode)
	{
		String msg = I18N.get("Errors").getString(errCode);
		reportUserError(msg);
	}

	/**
	 * Logged at severe level although the console shows the user-error banner; no cause is taken.
	 */
	protected void reportUserError(String msg)
	{
		logger.severe(msg);
		
		System.out.println(">>>>>>>>>> " 
			+ I18N.get("GUI").getString("DefaultErrorHandler.userError"));
		System.out.println(msg);
	}

	public void debugMessage(String errCode)
	{
		String msg = I18N.get("Errors").getString(errCode);
		reportWarning(msg);
	}

	protected void reportWarning(String msg)
	{
		logger.warning(msg);
		System.out.println(">>>>>>>>>> " 
			+ I18N.get("GUI").getString("DefaultErrorHandler.userWarning"));
		System.out.println(msg);
		System.out.flush();
	}

	public void errorMessage(String errCode)
	{
		String msg = I18N.get("Errors"). getString(errCode);
		printMessage(msg);
	}

	protected void printMessage(String msg)
	{
		System.out.println();
		System.out.print(msg);
		System.out.flush();
	}

	/**
	 * Prints the prompt but reads no answer and returns -1.
	 */
	protected int showPrompt(String msg, boolean hasCancelButton)
	{
		System.out.println();
		System.out.print(msg);
		System.out.flush();
		return -1;
	}

	public void fineMessage(String errCode)
	{
		String msg = I18N.get("Errors").getString(errCode);
		printPlainMessage(msg);
	}

	protected void printPlainMessage(String msg)
	{
		System.out.println();
		System.out.print(msg);
		System.out.flush();
	}

	public void systemError(String errCode, Object parms, Throwable t)
	{
		String msg = I18N.get("Errors").getString(errCode, toArgs(parms));
		reportSystemError(msg, t);
	}

	public void userError(String errCode, Object parm)
	{
		String msg = I18N.get("Errors").getString(errCode, toArgs(parm));
		reportUserError(msg);
	}

	public void printMessage(String errCode, Object parm)
	{
		String msg = I18N.get("Errors").getString(errCode, toArgs(parm));
		printMessage(msg);
	}

	public int showPrompt(String errCode, Object parm, boolean hasCancelButton)
	{
		String msg = I18N.get("Errors").getString(errCode, toArgs(parm));
		return showPrompt(msg, hasCancelButton);
	}

	public void printPlainMessage(String errCode, Object parm)
	{
		String msg = I18N.get("Errors").getString(errCode, toArgs(parm));
		printPlainMessage(msg);
	}

	/**
	 * Null becomes the text "null", so the bundle's single placeholder still gets a value.
	 */
	private Object[] toArgs(Object parms)
	{
		if(parms == null)
			return new Object[]{"null"};
		else
			return new Object[]{parms.toString()};
	}

	public void systemError(String errCode, Object[] parms, Throwable t)
	{
		String msg = formatMessage(errCode, parms);
		reportSystemError(msg, t);
	}

	public void userError(String errCode, Object[] parms)
	{
		String msg = formatMessage(errCode, parms);
		reportUserError(msg);
	}

	public void reportWarning(String errCode, Object[] parms)
	{
		String msg = formatMessage(errCode, parms);
		reportWarning(msg);
	}

	public void printMessage(String errCode, Object[] parms)
	{
		String msg = formatMessage(errCode, parms);
		printMessage(msg);
	}

	public void printPlainMessage(String errCode, Object[] parms)
	{
		String msg = formatMessage(errCode, parms);
		printPlainMessage(msg);
	}

	private String formatMessage(String errCode, Object[] parms)
	{
		switch(parms.length)
		{
			case(0):
				return I18N.get("Errors").getString(errCode);
			case(1):
				return I18N.get("Errors").getString(errCode, parms[0].toString());
			case(2):
				return I18N.get("Errors").getString(errCode, 
						parms[0].toString(), parms[1].toString());
			case(3):
				return I18N.get("Errors").getString(errCode, 
					parms[0].toString(), parms[1].toString(), parms[2].toString());
			case(4):
				return I18N.get("Errors").getString(errCode, 
					parms[0].toString(), parms[1].toString(), parms[2].toString(),
					parms[3].toString());
			case(5):
			// More than five parameters land here too, and only the first five are used; seven
			// elements fill placeholders 0 to 4 and drop the last two.
			default:
				return I18N.get("Errors").getString(errCode, 
					parms[0].toString(), parms[1].toString(), parms[2].toString(),
					parms[3].toString(), parms[4].toString());
		}
	}


	/**
	 * progressDone counts percent steps already drawn, so repeated updates add only the new stars.
	 */
	protected int progressTotal;
	protected int progressDone = 0;

	public void startProgress(int total)
	{
		progressTotal = total;
		progressDone = 0;
	}

	/**
	 * Example: total 200 and 50 done gives p = 25, so a first call prints 26 stars (steps 0 to 25)
	 * and leaves progressDone at 26; a later call with 60 done (p = 30) adds five more.
	 */
	public void updateProgress(int doneSoFar)
	{
		int p = 100 * doneSoFar / progressTotal;
		for(; progressDone <= p; ++progressDone)
			System.out.print('*');
		
		System.out.flush();
		// Reaching or passing the total ends the bar with " done." and a line break.
		if(doneSoFar >= progressTotal)
		{
			System.out.println(" done.");
			System.out.flush();
		}
	}

	public int choose(String errCode, String option) {
		return -1;
	}

}
