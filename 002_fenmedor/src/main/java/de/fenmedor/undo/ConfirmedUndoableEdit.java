/*
 * Wraps another undoable edit so that undoing or redoing it first asks the user, in a
 * Yes/No/Cancel dialog, whether the wrapped edit should really be reverted or reapplied. Answering
 * No still moves this wrapper through the history but leaves the delegate as it is. Cancel or
 * closing the dialog throws instead. Two flags track the wrapper's position and the delegate's
 * position separately, and canUndo, canRedo and isSignificant are derived from how the two relate.
 */
package de.fenmedor.undo;

import de.fenmedor.i18n.I18N;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Hilfsklasse fuer das Undo/Redo mit Rueckfrage. Vor dem Weiterreichen
 * an den Delegate wird die angegebene Nachricht in einem Dialog
 * (Ja/Nein/Abbrechen) gezeigt.
 * 
 */
public class ConfirmedUndoableEdit
	implements UndoableEdit {

	/**
	 * True while the delegate is in its done state. A confirmed undo sets it to false, and a
	 * confirmed redo sets it back to true.
	 */
	private boolean confirmEnabled = true;
	/**
	 * Position of this wrapper itself: true means done and false means undone, whether or not the
	 * delegate followed.
	 */
	private boolean executed = true;
	
	private Object undoMessage;
	private Object redoMessage;
	
	private UndoableEdit delegate;

	public ConfirmedUndoableEdit( UndoableEdit delegate, Object undoMessage, Object redoMessage) {
		this.delegate = delegate;
		this.undoMessage = undoMessage;
		// A null redo message falls back to the undo message, so both dialogs then show the same
		// text.
		if( redoMessage == null)
			this.redoMessage = this.undoMessage;
		else
			this.redoMessage = redoMessage;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer( "ConfirmedUndoableEdit[");
		buf.append( "delegate = ");
		buf.append( this.delegate);
		buf.append( ", confirmUndoMessage = ");
		buf.append( this.undoMessage);
		buf.append( ", confirmRedoMessage = ");
		buf.append( this.redoMessage);
		buf.append( "]");
		return buf.toString();
	}
	
	// Implementierte Methoden von UndoableEdit

	public void undo() throws CannotUndoException {
		if( !canUndo()) throw new CannotRedoException();

		// The delegate was already left undone, so only the wrapper steps back, without asking.
		// Example: undo Yes gives (false,false), redo No gives (false,true), and a further undo
		// ends at (false,false) with no dialog.
		if( !this.confirmEnabled) {
			this.executed = false;
		} else {
			int btn = JOptionPane.showConfirmDialog( 
				null, this.undoMessage,
				I18N.get( "Undo").getString( "UndoableEdit.DialogUndo"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
			);

			// Yes reverts the delegate and records that it is undone. No moves only the wrapper,
			// so a later redo runs without a dialog.
			switch( btn) {
				case JOptionPane.YES_OPTION :
					this.confirmEnabled	= false;
					this.executed		= false;
					this.delegate.undo();
					break;
				case JOptionPane.NO_OPTION :
					this.confirmEnabled	= true;
					this.executed		= false;
					break;
				case JOptionPane.CLOSED_OPTION :
				case JOptionPane.CANCEL_OPTION :
					// Cancel or a closed dialog aborts and leaves both flags as they were.
					throw new CannotUndoException();
				default :
					break;
			}
		}
	}

	public boolean canUndo() {
		if( !this.executed) return false;
		// The delegate's own canUndo only matters while it is still done. If it was left undone,
		// the wrapper steps back on its own.
		if( this.confirmEnabled && !this.delegate.canUndo()) return false;
		return true;
	}

	public void redo() throws CannotRedoException {
		if( !canRedo()) throw new CannotRedoException();

		if( this.confirmEnabled) {
			this.executed = true;
		} else {
			int btn = JOptionPane.showConfirmDialog( 
				null,
				this.redoMessage,
				I18N.get( "Undo").getString( "UndoableEdit.DialogRedo"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE
			);

			switch( btn) {
				case JOptionPane.YES_OPTION :
					this.confirmEnabled	= true;
					this.executed		= true;
					this.delegate.redo();
					break;
				case JOptionPane.NO_OPTION :
					this.confirmEnabled	= false;
					this.executed		= true;
					break;
				case JOptionPane.CLOSED_OPTION :
				case JOptionPane.CANCEL_OPTION :
					throw new CannotRedoException();
				default :
					break;
			}
		}
	}
	
	public boolean canRedo() {
		if( this.executed) return false;
		// Mirror of canUndo: the delegate's canRedo is checked only when the delegate is currently
		// undone.
		if( !this.confirmEnabled && !this.delegate.canRedo()) return false;
		return true;
	}

	public void die() {
		this.delegate.die();
	}

	public boolean addEdit( UndoableEdit anEdit) {
		return this.delegate.addEdit( anEdit);
	}

	public boolean replaceEdit( UndoableEdit anEdit) {
		return this.delegate.replaceEdit( anEdit);
	}

	public boolean isSignificant () {
		// Significant only while the wrapper and the delegate agree, that is both done or both
		// undone, and the delegate itself is significant.
		if( this.confirmEnabled != this.executed || !this.delegate.isSignificant()) return false;

		return true;
	}

	public String getPresentationName() {
		return this.delegate.getPresentationName();
	}

	public String getUndoPresentationName() {
		return this.delegate.getUndoPresentationName();
	}
	
	public String getRedoPresentationName() {
		return this.delegate.getRedoPresentationName();
	}
	
}
