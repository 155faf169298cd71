/*
 * Swing action that commits the owner's text field edit and then fires that field's action event,
 * but only while the edit is valid.
 */
package de.fenmedor.gui.controls;

import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;

class CommitAction extends AbstractAction {

    final TableControl$4 owner;

    CommitAction(TableControl$4 owner) {
       super();
       this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
       if(this.owner.textField.isEditValid()) {
          try {
             this.owner.textField.commitEdit();
             // Reached only after a successful commit; a ParseException from commitEdit is
             // swallowed, so no event is posted.
             this.owner.textField.postActionEvent();
          } catch (ParseException e) {
          }
       }
    }
}
