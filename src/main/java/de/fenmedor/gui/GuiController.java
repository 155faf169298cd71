package de.fenmedor.gui;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.layout.ToolBarHolder;
import de.fenmedor.gui.tools.SelectionChooser;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidationService;
import de.fenmedor.model.EditContext;
import de.fenmedor.model.elems.ModelElement;

import javax.swing.undo.UndoableEdit;

/**
 * Central access point for GUI services, such as views, dialogs, actions, model and undo, for
 * actions and tools.
 */
public interface GuiController extends SelectionChooser
{

   /**
    * Add a new Element to the diagram and the model.
    */
   public void addElement(ModelElement element);

   // diagramSheet
   public SheetTool getCurrentView();
   
   /**
    * Show message in the message area.
    */
   public void showMessage(String m);
   
   /**
    *  Refreshes the sheetTool canvas
    */
   public void refresh();

   /**
    * Provide access to the shared registry with Decisive(Stateless)Actions.
    */
   public IActionRegistry getActionRegistry();

   /**
    * Access the service that shows dialogs.
    */
   public DialogService getDialogService();
   
   /**
    * The edit context of the model shown in the GUI.
    */
   public EditContext getModel();
   
   /**
    * Provides the components of the modelling methods.
    */
   public ComponentLookup getMethods();
   
   /**
    * The validation service for the current model.
    */
   public ValidationService getValidator();

   /**
    * Provide Access to the Manager of layout changes and GUI-Visibility.
    */
   public ToolBarHolder getLayoutManager();
   
   /**
    * Add a layout-action to the undo/redo list.
    */
   public void postUndoableEdit(UndoableEdit edit);

   /**
    * Provides access to the application frame.
    */
   public IApplicationFrame getApplicationFrame();
   /**
    * edit status
    */
   public void setEditable( boolean status );
   
   
   
}
