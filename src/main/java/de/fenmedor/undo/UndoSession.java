/*
 * Handle for a recording session: disposable, reports errors, tells whether still active.
 */
package de.fenmedor.undo;

public interface UndoSession {

	void dispose();
	
	void reportError( Throwable e, String message);
	
	boolean isActive();
}
