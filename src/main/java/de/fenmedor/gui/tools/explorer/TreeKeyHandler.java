/*
 * Abstract base for explorer-tree key handling; subclasses get the tree and screen state and
 * implement key presses and moves.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.gui.ScreenState2;

import java.awt.event.KeyEvent;

import javax.swing.JTree;

/**
 * Handles key input for an explorer tree.
 */
public abstract class TreeKeyHandler {
  
  protected JTree tree;

  protected ScreenState2 sheet;

  public abstract void handleKeyPressed(KeyEvent ev);

  public abstract void handleMove(int dir, int selected);
}
