package de.fenmedor.gui.tools;

import de.fenmedor.Tool;
import de.fenmedor.gui.ToolScreen;

import javax.swing.JComponent;

/**
 * The interface for sheet tools. Sheet tools create sheets for model elements and manage their selection.
 * 
 */
public interface SheetTool extends Tool, Selectable {

  String getName();

  void setName(String name);

  ToolScreen getParentPane();

  void refresh();

  void reset();

  void updateView();

  /**
   * Builds the sheet object for the given abstraction; createSheetView takes the same argument and
   * also returns an ISheet.
   */
  ISheet createSheet(Object abstraction);

  void setAbstraction(Object abstraction);

  ISheet createSheetView(Object abstraction);

  ISheet[] getSheets();

  void select(Object element);

  ISheet getActiveSheet();

  Object getAbstraction();

  /**
   * Resolves a token to an object; the token type is left to implementations.
   */
  Object lookup(Object token);

  /**
   * Same contract as Selectable.setSelection, redeclared here for sheet tools.
   */
  void setSelection(Object abstraction);

  Object getSelection();

  JComponent getPresentation();

  String getTitle();

}
