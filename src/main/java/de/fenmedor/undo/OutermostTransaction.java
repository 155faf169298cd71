/*
 * The root of the transaction chain: it has no parent, is never active or editing, and adds every
 * edit it gets to a private list. end(), commit() and reportError() throw
 * UnsupportedOperationException, so code that closes transactions must stop before reaching this
 * level.
 */
package de.fenmedor.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class OutermostTransaction extends UndoTransaction {

	public OutermostTransaction() {
		super(new UndoTransaction.Transaction(false) {
			protected final List edits = new ArrayList();

			public void addEdit(UndoableEdit edit) {
				edits.add(edit);
			}

			public Transaction getParent() {
				return null;
			}

			public void end() {
				throw new UnsupportedOperationException("in outmost transaction");
			}

			public void reportError(Throwable cause, String presentationName) {
				throw new UnsupportedOperationException("in outmost transaction");
			}

			public boolean isActive() {
				return false;
			}

			public boolean isEditing() {
				return false;
			}

			public boolean commit() {
				throw new UnsupportedOperationException("in outmost transaction");
			}
		});
	}
}
