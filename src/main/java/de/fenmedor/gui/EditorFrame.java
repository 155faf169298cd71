/*
 * Declares what an editor exposes to its collaborators: its editor context model, action registry,
 * component lookup, validation rules, dialog service, toolbar layout and application frame, plus
 * operations to add model elements, record Swing undoable edits, show messages, refresh the view,
 * switch editing on or off, run tasks in its context and hold a WaitDialogThread.
 */
package de.fenmedor.gui;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.layout.ToolBarHolder;
import de.fenmedor.gui.tools.ContextProvider;
import de.fenmedor.Tool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorControl;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.EditorContext;

import javax.swing.undo.UndoableEdit;

/**
 * This interface provides accessors to required components for editors.
 */
public interface EditorFrame extends ContextProvider {

    public abstract void addElement(ModelElement modelElement );

    public abstract Tool getToolPanel();

    public abstract void showMessage(String string);

    public abstract void updateView();

    public abstract IActionRegistry getActionRegistry();

    public abstract DialogService getDialogService();

    public abstract EditorContext getModel();

    public abstract ComponentLookup getActionMethods();

    public abstract ValidatorControl getValidationRules();

    public abstract ToolBarHolder getLayout();

    public abstract void addUndoableEdit(UndoableEdit edit);

    public abstract IApplicationFrame getFrame();

    public abstract void setEditable(boolean b);

    /**
     * The wait dialog thread currently attached to this editor, if any.
     */
    public WaitDialogThread getWaitDialog();

    /**
     * A WaitDialogThread attached here keeps animating until its destroy() sets the stop flag,
     * which its run() loop checks only once per three-delay cycle.
     */
    public void setWaitDialog(WaitDialogThread waitDialog);

    /**
     * Runs the given task inside this editor's context.
     */
    public void runInContext (Runnable runnable);
    
}
