package de.fenmedor.undo;

import javax.swing.undo.UndoableEdit;

/**
 * Handle on an open undo transaction of an {@link UndoStorage}. Callers end it in a finally block
 * and call rollback when the work inside it failed. An instance made with the no-argument
 * constructor belongs to no storage and does nothing.
 */
public class UndoTransaction implements UndoSession {

	/**
	 * The open transaction behind the handle; a nested one collects its edits into its parent.
	 */
	public static abstract class Transaction {
		private final boolean deferred;

		protected Transaction(boolean deferred) {
			this.deferred = deferred;
		}

		public boolean isDeferred() {
			return deferred;
		}

		public abstract void addEdit(UndoableEdit edit);

		public abstract Transaction getParent();

		public abstract void end();

		public abstract void reportError(Throwable cause, String presentationName);

		public abstract boolean isActive();

		public abstract boolean isEditing();

		public abstract boolean commit();
	}

	/**
	 * Null for a handle made with the no-argument constructor; every method then does nothing,
	 * returns false or reports the handle as ended.
	 */
	private final Transaction transaction;

	public UndoTransaction() {
		this(null);
	}

	protected UndoTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * Closes the transaction; the outermost one hands its edits to the undo listeners.
	 */
	public void end() {
		if (transaction != null) {
			transaction.end();
		}
	}

	/**
	 * Takes back what was changed inside the transaction and reports the cause.
	 */
	public void rollback(Throwable t, String transactionName) {
		if (transaction != null) {
			transaction.reportError(t, transactionName);
		}
	}

	public boolean isDeferred() {
		// False without a transaction, so callers need no null check before asking.
		return transaction != null && transaction.isDeferred();
	}

	public boolean commit() {
		return transaction != null && transaction.commit();
	}

	/** Same as end(). */
	public void dispose() {
		end();
	}

	public boolean isActive() {
		return transaction != null && transaction.isActive();
	}

	public boolean isEnded() {
		// Not the negation of isActive only by name: a handle without a transaction is both
		// inactive and ended.
		return transaction == null || !transaction.isActive();
	}


	/** Takes the changes back and ends the transaction; callers that only commit or abort rely on it. */
	public void abort(Throwable t, String name) { rollback(t, name); end(); }

	/**
	 * Rolls back but does not end the transaction, unlike abort; the caller still has to call end.
	 */
	public void reportError(Throwable t, String name) {
		rollback(t, name);
	}
}
