package de.fenmedor;

/**
 * Logging and message interface of the editor.
 */
public interface MessageLogger {
	
    /**
     * Logs at warning level together with the given throwable.
     */
    void logWarning(String message, Throwable t);

    /**
     * Logs as an error together with the given throwable.
     */
    void logError(String message, Throwable t);

    void logInfo(String message);

    void logFine(String message);

    void logFiner(String message);

    void logFinest(String message);

    /**
     * Logs the message with Level.SEVERE and the provided arguments. In case that the Logger is configured to log
     * severe messages the passed message is formatted using {@link java.text.MessageFormat}
     * <code>MessageFormat.format(message, new Object[] {arg0})</code>.
     *
     * @param message the message format string
     * @param arg0 the first argument to format the message
     * @param t a throwable for the log record to be produced
     */
    void severe(String message, Object arg0, Throwable t);

    /**
     * Logs the message with Level.SEVERE and the provided arguments. In case that the Logger is configured to log
     * severe messages the passed message is formatted using {@link java.text.MessageFormat}
     * <code>MessageFormat.format(message, new Object[] {arg0})</code>.
     *
     * @param message the message format string
     * @param arg0 the first argument to format the message
     */
    void severe(String message, Object arg0);

    /**
     * Logs the message with Level.INFO and the provided arguments. In case that the Logger is configured to log
     * info messages the passed message is formatted using {@link java.text.MessageFormat}
     * <code>MessageFormat.format(message, new Object[] {arg0})</code>.
     *
     * @param message the message format string
     * @param arg0 the first argument to format the message
     */
    void info(String message, Object arg0);

    /**
     * Shows the message with the provided argument and returns the option chosen by the user.
     *
     * @param message the message format string
     * @param arg0 the first argument to format the message
     * @param noCancelButton whether the cancel option is left out
     * @return the chosen option
     */
    int confirm(String message, Object arg0, boolean noCancelButton);

    /**
     * Logs the message with Level.WARNING and the provided arguments. In case that the Logger is configured to log
     * warning messages the passed message is formatted using {@link java.text.MessageFormat}
     * <code>MessageFormat.format(message, new Object[] {arg0})</code>.
     *
     * @param message the message format string
     * @param arg0 the first argument to format the message
     */
    void warning(String message, Object arg0);

    /**
     * Logs the message with Level.SEVERE and the provided arguments. The passed message is formatted using
     * {@link java.text.MessageFormat} and the String is passed to the logger with the throwable.
     *
     * @param message the message format string
     * @param args the Arguments to format the message
     * @param throwable A throwable
     */
    void severe(String message, Object[] args, Throwable throwable);

    /**
     * Logs the message with Level.SEVERE and the provided arguments. The passed message is formatted using
     * {@link java.text.MessageFormat}.
     *
     * @param message the message format string
     * @param args the Arguments to format the message
     */
    void severe(String message, Object[] args);

    /**
     * Logs the message with Level.INFO and the provided arguments. The passed message is formatted using
     * {@link java.text.MessageFormat}.
     *
     * @param message the message format string
     * @param args the Arguments to format the message
     */
    void info(String message, Object[] args);

    /**
     * Logs the message with Level.WARNING and the provided arguments. The passed message is formatted using
     * {@link java.text.MessageFormat}.
     *
     * @param message the message format string
     * @param args the Arguments to format the message
     */
    void warning(String message, Object[] args);

    /**
     * Sets the severity level for messages shown in dialogs.
     * 
     * @param newLevel the severity level
     */
    void setDialogLevel(int newLevel);

    /**
     * Sets the severity threshold for messages written to the log.
     */
    void setLogLevel(int newLevel);

    /**
     * Provides a modal message box with a temporarily changed level of interception.
     * 
     * @param messageType the type of the message
     * @param threshold the temporary level needed for the message.
     */
    void showMessage(int messageType, int threshold);
    
    
    /**
     * 
     * @param tabName
     * @param tabText
     * @return the index of the added tab
     */
    int addTab(String tabName, String tabText);

	

}
