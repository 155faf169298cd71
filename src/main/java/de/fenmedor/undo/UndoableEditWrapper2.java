/*
 * Wraps a persistent undoable edit so that undo and redo each run inside a session opened on the
 * UndoService. Each checks the delegate's can-flag, calls beginEdit, runs the delegate and resets
 * the returned ErrorSink in a finally block. The other edit methods forward unchanged to the
 * delegate, and toString appends the delegate's text to this object's own.
 */
package de.fenmedor.undo;

import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoableEditWrapper2 implements PersistentUndoableEdit {
  private PersistentUndoableEdit delegate;
  UndoService monitor;

  public UndoableEditWrapper2(PersistentUndoableEdit delegate, UndoService monitor) {
    this.delegate = delegate;
    this.monitor = monitor;
  }

  public void undo() throws CannotUndoException {
    // Checked before beginEdit, so a refused undo throws without opening a session.
    if (!canUndo())
      throw new CannotUndoException();
    ErrorSink sink = monitor.beginEdit("undo", true);
    try {
      delegate.undo();
    } finally {
      // Reset in finally, so the session ends even when the delegate throws.
      sink.reset();
    }
  }

  public boolean canUndo() {
    return delegate.canUndo();
  }

  public void redo() throws CannotRedoException {
    if (!canRedo())
      throw new CannotRedoException();
    ErrorSink sink = monitor.beginEdit("redo", true);
    try {
      delegate.redo();
    } finally {
      sink.reset();
    }
  }

  public boolean canRedo() {
    return delegate.canRedo();
  }

  public void die() {
    delegate.die();
  }

  public boolean addEdit(UndoableEdit anEdit) {
    return delegate.addEdit(anEdit);
  }

  public boolean replaceEdit(UndoableEdit anEdit) {
    return delegate.replaceEdit(anEdit);
  }

  public boolean isSignificant() {
    return delegate.isSignificant();
  }

  public String getPresentationName() {
    return delegate.getPresentationName();
  }

  public String getUndoPresentationName() {
    return delegate.getUndoPresentationName();
  }

  public String getRedoPresentationName() {
    return delegate.getRedoPresentationName();
  }

  public Set collectElements() {
    return delegate.collectElements();
  }

  @Override
  public String toString() {
    // Shows both the wrapper's identity and the wrapped edit.
    return super.toString() + ": " + delegate.toString();
  }

}
