package de.fenmedor.gui.tools.explorer;

import de.fenmedor.gui.ScreenState2;

import java.awt.event.KeyEvent;

import javax.swing.JTree;

/**
 * Opens the popup menu of an explorer tree and handles the keys the menu's items stand for.
 */
public abstract class PopupMenuHandler {

    /** The explorer tree the menu belongs to. */
    protected JTree tree;

    /** The application's screen state, source of the action registry. */
    protected ScreenState2 screenState;

    /** Shows the popup menu at the given tree position. */
    public abstract void showPopup(int x, int y);

    /** Handles a key pressed in the tree. */
    public abstract void handleKey(KeyEvent e);
}
