/*
 * Menu action that lets the user pick a new font color for a table element and applies it inside
 * an undoable transaction. The chooser opens with the element's current color. On confirmation the
 * color is stored on the element and set on the title and description fields. Cancelling the
 * chooser changes nothing and opens no transaction.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class FontColorAction extends AbstractDecisiveAction {
final TableControl.ColorPopupMenu owner;
  FontColorAction(TableControl.ColorPopupMenu owner, String name) {
    super(name);
        this.owner = owner;
  }
  public void actionPerformed(ActionEvent e) {
  	 Color c = owner.tableControl.tableElement.getFontcolor();
    // showDialog returns null when the user cancels, which skips the whole update.
    Color nc = JColorChooser.showDialog(owner.component, owner.title, c);
    if(nc != null) {
      boolean batch = false;
      String name = I18N.get("Undo").getString("UndoableEdit.addSimulationLabelForegroundColor");
      // The edit is opened before any change so the three updates are recorded under one undo
      // name.
      UndoTransaction transaction = owner.tableControl.tableElement.getStorage().createEdit(name, batch);
      try {
        owner.tableControl.tableElement.setFontcolor(nc);
        owner.tableControl.titleField.setForeground(nc);
        owner.tableControl.descriptionField.setForeground(nc);
      } catch (Exception ex) {
        // Any failure during the updates is handed to rollback together with the edit's name.
        transaction.rollback(ex, name);
      } finally {
        // The transaction is ended even when a step fails, after rollback has processed the
        // failure.
        transaction.end();
      }
    }
  }
}
