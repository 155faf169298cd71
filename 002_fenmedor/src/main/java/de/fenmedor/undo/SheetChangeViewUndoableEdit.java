/*
 * Undoes and redoes sheet changes of a GUI tool's view. Each change is described by a key of
 * "set", "added" or "removed" plus an old and a new value. The Swing base class tracks the
 * done/undone state and throws when undo or redo comes out of turn. After that check, the edit
 * calls the matching sheet method on the tool. create returns an empty edit that init then fills.
 */
package de.fenmedor.undo;

import de.fenmedor.gui.tools.GuiTool;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Hilfsklasse fuer Undo/Redo von Sheet-Aenderungen einer Ansicht.
 *  	 
 */
public class SheetChangeViewUndoableEdit	extends AbstractUndoableEdit
		implements UndoableEdit {

	private GuiTool source;
	private String key;
	private Object 	oldValue;
	private Object	newValue;
	
	private Logger logger;
	{
		logger = Logger.getLogger( getClass().getPackage().getName());
	}
	
	public static SheetChangeViewUndoableEdit create() {
		return new SheetChangeViewUndoableEdit();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer( "SheetChangeViewUndoableEdit[");
		buf.append( "source = ");
		buf.append( this.source);
		buf.append( ", key = ");
		buf.append( this.key);
		buf.append( ", oldElem = ");
		buf.append( this.oldValue);
		buf.append( ", newElem = ");
		buf.append( this.newValue);
		buf.append( "]");
		return buf.toString();
	}

	/**
	 * Must run before undo or redo, since both dispatch on key and call methods on source.
	 */
	public void init( GuiTool source, String key, Object oldElem, Object newElem) {
		if( this.logger.isLoggable( Level.FINEST))
			this.logger.log( Level.FINEST, "ViewUndoableEdit, init: source={0} key={1} oldA={2} newA={3}", new Object[] {source, key, oldElem, newElem});
		this.source = source;
		this.key = key;
		this.oldValue = oldElem;
		this.newValue = newElem;
	}

	//##########################################################################
	//	Implementierte Methoden von UndoableEdit

	public void redo() throws CannotRedoException {
		super.redo();
		// For additions and removals only newValue is used; it holds the sheet that was added or
		// removed.
		if( "set".equals( this.key)) {
			this.source.setSheet( this.newValue);
		} else if( "added".equals( this.key)) {
			this.source.addSheet( this.newValue);
		} else if( "removed".equals( this.key)) {
			this.source.removeSheet( this.newValue);
		} else {
			throw new RuntimeException( "SheetChangeUndoableEdit, redo, wrong key=" + this.key);
		}
	}

	public void undo() throws CannotUndoException {
		super.undo();
		// Undo of "set" restores the old sheet, while added sheets are removed and removed sheets
		// are added back, both using newValue.
		if( "set".equals( this.key)) {
			this.source.setSheet( this.oldValue);
		} else if( "added".equals( this.key)) {
			this.source.removeSheet( this.newValue);
		} else if( "removed".equals( this.key)) {
			this.source.addSheet( this.newValue);
		} else {
			throw new RuntimeException( "SheetChangeUndoableEdit, undo, wrong key=" + this.key);
		}
	}
	
	/**
	 * Insignificant, so a Swing UndoManager undoes it together with the next significant edit
	 * rather than as a step of its own.
	 */
	public boolean isSignificant() {
		return false;
	}

}
