/*
 * Builds the on-screen keypad that edits a FormulaTextEditor, with one grid cell for each entry of
 * FormulaKeys.keys in array order. Null entries become empty labels, so the remaining keys keep
 * their grid positions. Each button carries its key string as its action command, and
 * actionPerformed routes all clicks. The delete, left and right keys map to editor deletion and
 * caret moves, and every other key inserts its own string at the caret, replacing any selection.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.sysdyn.FormulaKeys;
import de.fenmedor.i18n.I18N;
import de.fenmedor.Resources;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Keypad to input formula elements.
 */
public class FormulaKeyPad extends JPanel implements ActionListener {

    private FormulaTextEditor editor;
    
    public FormulaKeyPad(FormulaTextEditor editor) {
        this.editor = editor;
        // Six rows of five cells are filled left to right in the order keys are added below.
        this.setLayout(new GridLayout(6,5));
        
        for (int i = 0; i < FormulaKeys.keys.length; i++) {
            if (FormulaKeys.keys[i] != null) {
                JButton button;
                // The arrow keys show icons and the delete key shows translated text, but all
                // three still use the raw key as their action command.
                if (FormulaKeys.keys[i].equals("IFormulaEditorTool.leftKey")) {
                    ImageIcon icon = new ImageIcon(Resources.getResource("de/fenmedor/resources/icons/backward_nav.gif"));
                    button = new DecisiveButton(icon);
                } else if (FormulaKeys.keys[i].equals("IFormulaEditorTool.rightKey")) {
                    ImageIcon icon = new ImageIcon(Resources.getResource("de/fenmedor/resources/icons/forward_nav.gif"));
                    button = new DecisiveButton(icon);
                } else if (FormulaKeys.keys[i].equals("IFormulaEditorTool.deleteKey")) {
                    String letters = I18N.get("GUI").getString(FormulaKeys.keys[i]);
                    button = new DecisiveButton(letters);
                } else {
                    // An ordinary key's string is both its visible label and the text inserted by
                    // actionPerformed.
                    button = new DecisiveButton(FormulaKeys.keys[i]);
                }
                button.setActionCommand(FormulaKeys.keys[i]);
                button.addActionListener(this);
                // A non-focusable button leaves keyboard focus, and so the caret and selection, in
                // the text area when clicked.
                button.setFocusable(false);
                button.setMargin(new Insets(1, 1, 1, 1));
                
                this.add(button);

            } else {
                // The placeholder label keeps later keys in their intended grid cells.
                DecisiveLabel label = new DecisiveLabel();
                label.setFocusable(false);
                this.add(label);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        String keyLabel = e.getActionCommand();
        if ("IFormulaEditorTool.deleteKey".equals(keyLabel)) {
            editor.deleteAtCaret();
        } else if ("IFormulaEditorTool.leftKey".equals(keyLabel)) {
            editor.moveCaret(-1);
        } else if ("IFormulaEditorTool.rightKey".equals(keyLabel)) {
            editor.moveCaret(+1);
        } else {
            // Passing true makes a selected range get deleted before the key text goes in.
            editor.insertText(keyLabel, true);
        }
    }
}
