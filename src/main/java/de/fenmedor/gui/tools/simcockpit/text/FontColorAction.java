/*
 * Lets the user pick the label's font color from the text popup menu and applies it to the label
 * model and to the text area's foreground inside one undo edit.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class FontColorAction
    extends AbstractDecisiveAction
{

    final TextPopupMenu owner;

    FontColorAction(TextPopupMenu owner, String key)
    {
        super(key);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Color choosenColor = owner.control.label.getFontcolor();
        Color newColor = JColorChooser.showDialog(owner.control.textArea, owner.title, choosenColor);
        // Null means the dialog was cancelled, so the font color stays as it was.
        if (newColor != null)
        {
            final String editName = de.fenmedor.i18n.I18N.get("Undo").getString(
                "UndoableEdit.addSimulationLabelForegroundColor");
            UndoTransaction trans = owner.control.label.getStorage().createEdit(editName, true);
            try
            {
                owner.control.label.setFontcolor(newColor);
                owner.control.textArea.setForeground(newColor);
            }
            catch (Exception ex)
            {
                // On failure the transaction is rolled back, and end() in finally closes it on
                // every path.
                trans.rollback(ex, editName);
            }
            finally
            {
                trans.end();
            }
        }
    }
}
