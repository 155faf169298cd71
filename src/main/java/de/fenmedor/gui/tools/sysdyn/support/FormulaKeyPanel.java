/*
 * Builds a grid of on-screen formula keys from FormulaEditorKeys.keys and sends each key press to
 * the FormulaTextArea. Each non-null entry becomes a button whose action command is the key string
 * itself, and each null entry becomes an empty label that keeps its grid cell. actionPerformed
 * maps the delete, left and right commands to backspace and caret moves. It types any other
 * command into the editor, replacing any selection.
 */
package de.fenmedor.gui.tools.sysdyn.support;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.sysdyn.FormulaEditorKeys;
import de.fenmedor.i18n.I18N;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class FormulaKeyPanel extends JPanel implements ActionListener {
  private FormulaTextArea editor;

  public FormulaKeyPanel(FormulaTextArea editor) {
    this.editor = editor;
    // Because the row count is nonzero, GridLayout ignores the 5 and derives the column count from
    // the number of added components, spread over six rows.
    setLayout(new GridLayout(6, 5));

    for (int i = 0; i < FormulaEditorKeys.keys.length; i++) {
      JButton b;
      if (FormulaEditorKeys.keys[i] != null) {
        if (FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.leftKey")) {
          b = new StyledButton(new ImageIcon(ResourceLoader.getResourceUrl("de/fenmedor/resources/icons/backward_nav.gif")));
        } else if (FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.rightKey")) {
          b = new StyledButton(new ImageIcon(ResourceLoader.getResourceUrl("de/fenmedor/resources/icons/forward_nav.gif")));
        } else if (FormulaEditorKeys.keys[i].equals("IFormulaEditorTool.deleteKey")) {
          b = new StyledButton(I18N.get("GUI").getString(FormulaEditorKeys.keys[i])); //$NON-NLS-1$
        } else {
          b = new StyledButton(FormulaEditorKeys.keys[i]);
        }
        
        // The raw key string is the command that actionPerformed compares against or types
        // verbatim.
        b.setActionCommand(FormulaEditorKeys.keys[i]);
        b.addActionListener(this);
        // An unfocusable button leaves focus, caret and selection in the formula editor when
        // clicked.
        b.setFocusable(false);
        b.setMargin(new Insets(1, 1, 1, 1));
        add(b);
      } else {
        // add a dummy
        DecisiveLabel l = new DecisiveLabel();
        l.setFocusable(false);
        add(l);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    if ("IFormulaEditorTool.deleteKey".equals(action)) {
      editor.backspace();
    } else if ("IFormulaEditorTool.leftKey".equals(action)) {
      editor.moveCaret(-1);
    } else if ("IFormulaEditorTool.rightKey".equals(action)) {
      editor.moveCaret(1);
    } else {
      // Any other key, for example "+", is typed at the caret, and an existing selection is
      // deleted first.
      editor.typeText(action, true);
    }
  }
}
