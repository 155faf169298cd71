package de.fenmedor.gui;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.layout.ToolBarHolder;
import de.fenmedor.gui.tools.Selectable;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;

import javax.swing.undo.UndoableEdit;

/**
 * ScreenState simply holds the gui state shared between components.
 */
public interface ScreenState2 extends Selectable {

    /**
     * Add a new element to the Modelcontroller
     * 
     * @param elem
     */
    void addModelElement(final Element2 elem);

    /**
     * Shows the diagram in the sheet pane of the diagram tool.
     */
    void showDiagram(final Diagram diagram);

    /**
     * Return the current selected Tool
     * 
     * @return the current selected tool
     */
    SheetTool getToolPanel();

    /**
     * @param role
     *            role of the tool to select
     */
    void selectTool(final String role);

    /**
     * Method to repaint the View Component
     */
    void repaintView();

    /**
     * Getter to receive the ActionHandle. Using this handle you can easy get
     * actions
     * 
     * @return the ActionHandle
     */
    IActionRegistry getActionRegistry();

    /**
     * Receive the reference to the dialog component
     * 
     * @return component
     */
    ConfirmDialog getDialogHandler();

    /**
     * Retrieve the reference for the model handler.
     * 
     * @return component
     */
    ContextManager2 getModel();

    /**
     * @return the methods
     */
    ComponentLookup getMethods();

    /**
     * Validation service used by the screen's components.
     */
    ValidatorService getValidator();

    /**
     * Layout state shared by the components of this screen.
     */
    ToolBarHolder getLayoutState();

    /**
     * Adds a new undoable modification to the current Undo sytstem.
     * 
     * @param edit
     *            the modification
     */
    void postUndoableEdit(UndoableEdit edit);

    /**
     * @return The ApplicationFrame in which the main-wondow is shown.
     */
    IApplicationFrame getApplicationFrame();

    /**
     * With the dirty flag it can be noted that the current model has change
     * since the last save
     */
    void setDirty(final boolean dirty);

    /**
     * It sets the wait dialog of the MainWindow.
     * 
     * @param waitDialog
     */
    void setWaitDialog(final WaitDialogThread waitDialog);

    /**
     * It gets the wait dialog of the MainWindow
     * 
     * @return the wait dialog
     */
    WaitDialogThread getWaitDialog();

}
