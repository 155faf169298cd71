/*
 * Commits the text of the cell editor's formatted field, but only when the field reports it as
 * valid, and then posts the field's action event; invalid text leaves the field as it is.
 */
package de.fenmedor.gui.controls;

import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;

class CommitEditAction extends AbstractAction {
    final TableControl tableControl;
    final NumberCellEditor cellEditor;

    CommitEditAction(NumberCellEditor cellEditor, TableControl tableControl) {
        super();
        this.cellEditor = cellEditor;
        this.tableControl = tableControl;
    }



    public void actionPerformed(ActionEvent e) {
        if (cellEditor.formattedField.isEditValid()) { //The text is valid,
            try {
                cellEditor.formattedField.commitEdit(); //so use it.
                // Runs only after a successful commit, so listeners see the parsed value.
                cellEditor.formattedField.postActionEvent(); //stop editing
            } catch (ParseException exc) { }
        }
    }
}
