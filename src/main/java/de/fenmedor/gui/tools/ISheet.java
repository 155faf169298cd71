package de.fenmedor.gui.tools;

import de.fenmedor.gui.controls.Control;

import javax.swing.Icon;

/**
 * Basic layout of a specific sheet in the represantation tool. Keeps a reference to the tool it is associated with
 * and allows this tool to get access to the sheet's content (e.g. label, icon, presentation)
 * as well as to the sheet's selection. 
 *
 */
public interface ISheet extends Control, Selectable {
    /**
     * Gets a textual representation of this sheet.
     * 
     * @return the sheet's label
     */
    String getLabel();

    /**
     * Gets a icon representation of this sheet.
     * 
     * @return the sheet's icon
     */
    Icon getIcon();

    /**
     * Returns the tool this sheet is associated with.
     * @return the relative SheetTool
     */
    SheetTool getTool();

    /**
     * Sets the current selection of the current sheet.
     * 
     * @param selection
     *            the sheet's new selection
     */
    void setSelection(final Object selection);

    /**
     * Gets the current selection of the current sheet.
     * 
     * @return the current selection
     */
    Object getSelection();

    /**
     * Performs activation actions which are necessary everytime the sheet
     * is shown.
     */
    void activate();

    /**
     * Performs deactivation actions which are necessary everytime the sheet
     * is closed.
     */
    void deactivate();

    /**
     * Updates this sheet.
     */
    void update();
}
