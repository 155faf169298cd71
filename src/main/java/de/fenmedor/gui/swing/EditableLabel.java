/*
 * Shows a label that, on double click, puts a text field over itself on the root pane's popup
 * layer, positioned over the label, and removes it again. Enter copies the field's text into the
 * label, Escape drops it, and any invalidate also commits. The editing flag links these steps, so
 * stopEditing does nothing unless startEditing ran first.
 */
package de.fenmedor.gui.swing;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A label whose text can be changed by double clicking on it.
 */
@SuppressWarnings("serial")
public class EditableLabel extends AppLabel
{
   /**
    * Only an exact double click starts editing; single and triple clicks are ignored.
    */
   private MouseListener mouseListener = new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            if (e.getClickCount() == 2)
               startEditing();
         }
      };
   private KeyListener keyListener = new KeyAdapter()
      {
         @Override
         public void keyReleased(KeyEvent e)
         {
            // Both key events run the same check, so Enter or Escape can trigger stopEditing
            // twice; the second call returns early because editing is already false.
            keyTyped(e);
         }

         @Override
         public void keyTyped(KeyEvent e)
         {
            char key = e.getKeyChar();
            if (key == KeyEvent.VK_ENTER)
               stopEditing(true);

            if (key == KeyEvent.VK_ESCAPE)
               stopEditing(false);
         }
      };
   private JTextField editor;
   private boolean editable = true;
   private boolean editing = false;
   /**
    * Static, so a change applies to every instance; it is only read to size the smaller font of
    * non-editable labels.
    */
   public static float fontSize = 11.0f;

   public EditableLabel(boolean editable)
   {
      this("", editable);
   }


   private EditableLabel(String text, boolean aEditable)
   {
      super(text);
      editable = aEditable;

      editor = new JTextField();


      addMouseListener(mouseListener);
      editor.addKeyListener(keyListener);
   }


   @Override
   public void invalidate()
   {
      super.invalidate();
      // Layout changes commit any open edit, since the floating editor would no longer line up
      // with the label.
      stopEditing(true);
   }


   public void startEditing()
   {
      // The label must already sit under a JRootPane, because getRootPane returns null otherwise.
      JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
      editor.setText(getText());
      editor.setSize(getSize());
      editor.setFont(getFont());

      if(!editable)
         editor.setFont(editor.getFont().deriveFont(fontSize - 2.0f));

      editor.setLocation(getEditorLocation());

      layeredPane.add(editor, JLayeredPane.POPUP_LAYER);
      editor.requestFocusInWindow();
      editor.setSelectionStart(0);
      // Selects the whole text so typing replaces it.
      editor.setSelectionEnd(getText().length());

      editing = true;
   }


   public JTextField getEditor()
   {
      return editor;
   }


   /**
    * Adds each ancestor's offset until a frame or root pane is reached, giving a position in root
    * pane space; a label at (5,5) in a panel at (10,20) inside a content pane at (0,0) yields
    * (15,25).
    */
   private Point getEditorLocation()
   {
      Point location = new Point(getLocation());
      Container parent = getParent();
      while (isInlineContainer(parent))
      {
         Point p = parent.getLocation();
         location.x += p.x;
         location.y += p.y;
         parent = parent.getParent();
      }
      return location;
   }


   private boolean isInlineContainer(Container c)
   {
      return c != null &&
            !(c instanceof JFrame) &&
            !(c instanceof Frame) &&
            !(c instanceof JRootPane);
   }


   public void stopEditing(boolean accept)
   {
      // Guards against a second stop and against invalidate calls made before any editing began.
      if (!editing)
         return;

      if (accept)
         setText(editor.getText());

      JRootPane rootPane = SwingUtilities.getRootPane(this);
      rootPane.getLayeredPane().remove(editor);
      editing = false;
      rootPane.repaint();
   }
}
