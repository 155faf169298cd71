package de.fenmedor.gui.tools.sysdyn.support;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Opens the completion menu of the formula area at the caret when Ctrl+Space is pressed.
 */
public class FormulaKeyListener extends KeyAdapter {

  private final FormulaPopupMenu menu;

  private final JTextArea textArea;

  public FormulaKeyListener(FormulaPopupMenu menu, JTextArea textArea) {
    this.menu = menu;
    this.textArea = textArea;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown()) {
      // Consumed so that the text area's own key handling does not also act on this press.
      e.consume();
      // These stay 0 when the caret cannot be mapped to a position, so the menu then opens at the
      // area's top-left corner.
      int x = 0, y = 0;
      try {
        Rectangle caret = textArea.modelToView(textArea.getCaretPosition());
        if (caret != null) {
          x = caret.x;
          // Adding the line height opens the menu below the caret's line, so it does not cover the
          // text being typed.
          y = caret.y + caret.height;
        }
      } catch (BadLocationException ex) {
        // the menu opens at the corner of the area
      }
      menu.show(textArea, x, y);
    }
  }
}
