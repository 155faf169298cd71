package de.fenmedor.gui.tools.simcockpit;

/**
 * A control placed on a simulation cockpit whose colour menu items other menus (the manipulator
 * and parameter list popups) take over.
 */
public interface Cockpit {

    /** The control's colour popup menu. */
    PopupMenuProvider getPopupMenu();
}
