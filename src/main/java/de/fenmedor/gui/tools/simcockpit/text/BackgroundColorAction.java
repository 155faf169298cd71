/*
 * Lets the user pick a background color for the label behind a text popup menu. It stores the
 * color on the label and mirrors it on the text area, all within one undo edit.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class BackgroundColorAction
    extends AbstractDecisiveAction
{

    final TextPopupMenu owner;

    BackgroundColorAction(TextPopupMenu owner, String key)
    {
        super(key);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Color choosenColor = owner.control.label.getColor();
        Color newColor = JColorChooser.showDialog(owner.control.textArea, owner.title, choosenColor);
        // A cancelled dialog returns null, so nothing changes and no undo edit is opened.
        if (newColor != null)
        {
            final String editName = de.fenmedor.i18n.I18N.get("Undo").getString(
                "UndoableEdit.addSimulationLabelBackgroundColor");

            UndoTransaction trans = owner.control.label.getStorage().createEdit(editName, true);
            try
            {
                owner.control.label.setColor(newColor);
                // Black counts as no background: the text area becomes non-opaque, so Swing does
                // not paint its background.
                owner.control.textArea.setOpaque(!Color.BLACK.equals(newColor));
                owner.control.textArea.setBackground(newColor);
            }
            catch (Exception ex)
            {
                trans.rollback(ex, editName);
            }
            finally
            {
                trans.end();
            }
        }
    }

}
