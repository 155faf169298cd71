package de.fenmedor.undo;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * The undo storage of one project tree: it records the changes made inside transactions as
 * {@link PersistentEdit}s, hands each finished outermost transaction that changed something to the
 * undo listeners as one {@link PersistentCompoundEdit}, and sends every change to the property
 * listeners registered for the changed element, one of its ancestors or the whole model.
 */
public class UndoStorage implements UndoRecorder {

	private final Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/** of UndoableEditListener */
	private final List undoListeners = new ArrayList();

	/** of Object[] { element or null, property name or null, PropertyChangeListener } */
	private final List listeners = new ArrayList();

	/** the innermost open transaction of each thread: a transaction belongs to the thread that opened it */
	private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

	/** while above 0, changes are not recorded (rollback in progress) */
	private int suspended = 0;


	private class Tx extends UndoTransaction.Transaction {
		private final Tx parent;
		private final PersistentCompoundEdit edit;
		private final boolean recording;
		private final boolean quiet;
		private boolean active = true;
		private boolean failed = false;

		Tx(String name, boolean significant, boolean deferred, boolean recording, boolean quiet) {
			super(deferred);
			// Constructing a Tx opens it: it nests inside this thread's innermost transaction and
			// becomes the new innermost one.
			this.parent = current.get();
			this.edit = PersistentCompoundEdit.create(name, deferred ? "deferred" : "transaction", significant);
			this.recording = recording;
			this.quiet = quiet;
			current.set(this);
		}

		public void addEdit(UndoableEdit e) {
			// A transaction that does not record drops its edits. Its changes still reach the
			// listeners unless it is quiet.
			if (recording) {
				edit.addEdit(e);
			}
		}

		public UndoTransaction.Transaction getParent() {
			return parent;
		}

		public void end() {
			// Ending a transaction a second time does nothing.
			if (!active) {
				return;
			}
			active = false;
			// transactions are closed innermost first; one left open inside is closed with this,
			// one already ended is only stepped over
			while (current.get() != null && current.get() != this && current.get().parent != null) {
				if (current.get().active) {
					current.get().end();
				} else {
					current.set(current.get().parent);
				}
			}
			if (current.get() == this) {
				current.set(parent);
			}
			edit.close();
			// A failed transaction was already rolled back by reportError, so its edits are not
			// handed on.
			if (failed || edit.isEmpty()) {
				return;
			}
			if (parent != null) {
				// A nested transaction becomes one edit in its parent, so the parent's recording
				// flag decides whether it is kept.
				parent.addEdit(edit);
			} else if (edit.changesSomething()) {
				// a transaction whose changes leave all as it was is no undo step
				fireUndoableEdit(edit);
			}
		}

		public void reportError(Throwable cause, String presentationName) {
			// A second report only logs the cause; the rollback runs once.
			if (!failed) {
				failed = true;
				edit.close();
				if (!edit.isEmpty() && edit.canUndo()) {
					// The changes the rollback makes are not recorded, but they still reach the
					// property listeners.
					suspended++;
					try {
						edit.undo();
					} catch (RuntimeException e) {
						logger.log(Level.WARNING, "rollback of " + presentationName, e);
					} finally {
						suspended--;
					}
				}
			}
			if (cause != null) {
				LogConfigurator.getErrorHandler().systemError(presentationName, (Object) null, cause);
			}
		}

		public boolean isActive() {
			return active;
		}

		public boolean isEditing() {
			return active && !edit.isEmpty();
		}

		public boolean commit() {
			end();
			// Returns false when reportError rolled the transaction back.
			return !failed;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// transactions

	/**
	 * Opens a transaction. All changes up to its end form one undo step, which is significant
	 * (a step of its own in the undo history) if significant is true.
	 */
	public UndoTransaction createEdit(String name, boolean significant) {
		return new UndoTransaction(new Tx(name, significant, false, true, false));
	}

	/**
	 * Opens a transaction whose changes are not sent to the property listeners; they are
	 * recorded for undo only if handleUndoAsWell is true.
	 */
	public UndoTransaction beginSilentTransaction(String name, boolean handleUndoAsWell) {
		return new UndoTransaction(new Tx(name, true, false, handleUndoAsWell, true));
	}

	/**
	 * Opens a transaction whose handle reports isDeferred() when deferred is true.
	 */
	public UndoTransaction beginTransaction(String name, boolean significant, boolean deferred) {
		return new UndoTransaction(new Tx(name, significant, deferred, true, false));
	}

	/**
	 * Opens a transaction named by the text the key stands for in the "Undo" bundle.
	 */
	public UndoTransaction beginTransactionByKey(String key, boolean significant) {
		return createEdit(I18N.get("Undo").getString(key), significant);
	}

	/**
	 * With changedByUndo the changes are made by an undo or redo and are not recorded again.
	 */
	public UndoTransaction createEditWithFlags(String text, boolean move, boolean changedByUndo) {
		// move is the significance flag of the undo step.
		return new UndoTransaction(new Tx(text, move, false, !changedByUndo, false));
	}

	public UndoTransaction createDeferredEdit(String undoText, boolean move) {
		return new UndoTransaction(new Tx(undoText, move, true, true, false));
	}

	/**
	 * Drops the open transactions without handing their edits on.
	 */
	public void discardEdits() {
		// Only the calling thread's transactions are ended; those of other threads stay open.
		while (current.get() != null) {
			current.get().failed = true;
			current.get().end();
		}
	}

	/**
	 * Detaches the storage from its project: listeners and open transactions are dropped.
	 */
	public void release() {
		// Open transactions of other threads are not affected here.
		discardEdits();
		listeners.clear();
		undoListeners.clear();
	}

	private void record(UndoableEdit edit) {
		// Edits go only into the calling thread's innermost transaction. Without one, a change
		// still fires but is not recorded.
		if (current.get() != null && suspended == 0) {
			current.get().addEdit(edit);
		}
	}

	private void fireUndoableEdit(UndoableEdit edit) {
		UndoableEditEvent event = new UndoableEditEvent(this, edit);
		Object[] ls = undoListeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((UndoableEditListener) ls[i]).undoableEditHappened(event);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// changes

	public void recordAttributeChange(Element2 source, String key, Object oldAttr, Object newAttr) {
		firePropertyChange(source, key, oldAttr, newAttr);
	}

	/**
	 * Records a property change of an element and sends it to the listeners.
	 */
	public void firePropertyChange(Object source, String name, Object oldValue, Object newValue) {
		// as with java.beans.PropertyChangeSupport, a value set to what it was is no change
		if (oldValue != null && oldValue.equals(newValue)) {
			// A null old value always passes, even when the new value is null too.
			return;
		}
		// only the declared properties can be set back; link lists such as "references" follow them
		if (source instanceof Element2 && name != null && current.get() != null && suspended == 0
				&& ModelUtilities.hasProperty((Element2) source, name)) {
			PersistentEdit edit = PersistentEdit.create();
			edit.initPropertyEdit((Element2) source, name, oldValue, newValue);
			record(edit);
		}
		firePropertyEvent(new PropertyChangeEvent(source, name, oldValue, newValue), null);
	}

	/**
	 * Records that an element moved from oldParent (null: it was new) to parent (null: it was
	 * removed).
	 */
	public void recordMove(Element2 element, Element2 oldParent, int oldPosition, Element2 parent, int index) {
		// Moves are recorded for every element, with no check of declared properties.
		if (current.get() != null && suspended == 0) {
			PersistentEdit edit = PersistentEdit.create();
			edit.initElementEdit(element, oldParent, oldPosition, parent, index);
			record(edit);
		}
		// the element tells of its new parent ("parentElement"), or of its new place in the same
		// parent ("parentIndex"); listeners on the old parent hear of a removal as well
		if (oldParent != parent) {
			// isWithin follows the element's current parent, which is already the new one, so the
			// old parent is checked separately.
			firePropertyEvent(new PropertyChangeEvent(element, "parentElement", oldParent, parent), oldParent);
		} else {
			firePropertyEvent(new PropertyChangeEvent(element, "parentIndex",
				Integer.valueOf(oldPosition), Integer.valueOf(index)), null);
		}
	}

	public void recordWorkstepChange(ContextManager2 source, Workstep oldWorkstep, Workstep newWorkstep) {
		// A change to or from no workstep is not recorded, but it is still fired.
		if (current.get() != null && suspended == 0 && oldWorkstep != null && newWorkstep != null) {
			record(UndoEditFactory.getInstance().createWorkstepEdit(source, oldWorkstep, newWorkstep));
		}
		firePropertyEvent(new PropertyChangeEvent(source, "workstep", oldWorkstep, newWorkstep), null);
	}

	/**
	 * A listener registered for an element also hears the changes of the elements inside it.
	 */
	private void firePropertyEvent(PropertyChangeEvent event, Object alsoWithin) {
		// a silent transaction keeps the changes of its own thread from the listeners
		for (Tx t = current.get(); t != null; t = t.parent) {
			// The whole chain is checked, so a silent outer transaction also silences the
			// transactions nested in it.
			if (t.quiet && t.active) {
				return;
			}
		}
		// The list is copied so that listeners may add or remove listeners while the event is
		// sent.
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			Object[] entry = (Object[]) ls[i];
			// A null key means the listener hears every property.
			if (entry[1] != null && !entry[1].equals(event.getPropertyName())) {
				continue;
			}
			// A null element means the listener hears the whole model.
			if (entry[0] == null || isWithin(event.getSource(), entry[0])
					|| (alsoWithin != null && isWithin(alsoWithin, entry[0]))) {
				try {
					((PropertyChangeListener) entry[2]).propertyChange(event);
				} catch (RuntimeException e) {
					// A failing listener does not stop the event from reaching the rest.
					logger.log(Level.WARNING, "listener failed: " + entry[2], e);
				}
			}
		}
	}

	private static boolean isWithin(Object source, Object target) {
		Object o = source;
		while (o != null) {
			if (o == target) {
				return true;
			}
			// A source that is not an Element2, such as a ContextManager2, matches only itself.
			o = (o instanceof Element2) ? ((Element2) o).getParentElement() : null;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////
	// listeners

	public void addModelListener(PropertyChangeListener l) {
		addKeyedListener(null, null, l);
	}

	public void addObjectListener(Object object, PropertyChangeListener listener) {
		addKeyedListener(object, null, listener);
	}

	public void addKeyedListener(Object object, String key, PropertyChangeListener listener) {
		// Duplicates are allowed: a listener added twice hears each event twice.
		listeners.add(new Object[] { object, key, listener });
	}

	public void addPropertyChangeListener(Object object, String key, PropertyChangeListener listener) { addKeyedListener(object, key, listener); }
	public void addPropertyChangeListener(PropertyChangeListener listener) { addModelListener(listener); }

	/**
	 * Removes the listener from the given element, or from everywhere if object is null.
	 */
	public void removePropertyChangeListener(Object object, PropertyChangeListener listener) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) listeners.get(i);
			// With a null object, every registration of the listener is removed, including
			// model-wide ones.
			if (entry[2] == listener && (object == null || entry[0] == object)) {
				listeners.remove(i);
			}
		}
	}

	public void addUndoListener(UndoableEditListener listener) {
		// Undo listeners are kept unique, unlike property listeners.
		if (!undoListeners.contains(listener)) {
			undoListeners.add(listener);
		}
	}

	public void removeUndoListener(UndoableEditListener listener) {
		undoListeners.remove(listener);
	}
}
