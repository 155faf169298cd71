package de.fenmedor.gui.tools;

import javax.swing.event.ChangeListener;

/**
 * Something whose selection can be read, set and observed.
 * 
 */
public interface Selectable {

  Object getSelection();

  void setSelection(Object obj);

  /**
   * Listeners get a ChangeEvent, not the new selection, and must call getSelection themselves.
   */
  void addSelectionListener(ChangeListener l);

}
