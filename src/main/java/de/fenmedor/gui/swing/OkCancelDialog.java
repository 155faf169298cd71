package de.fenmedor.gui.swing;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.i18n.I18N;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.DialogFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.util.WindowUtils;

/**
 * Shows a caller's panel in a modal dialog with either an OK and Cancel pair or a single Close
 * button, and returns RESULT_OK or RESULT_CANCEL. showDialog resets the result to cancel and
 * parents the dialog to DialogFactory's current window. It then builds the buttons, sizes and
 * centers the dialog, binds Escape, and optionally lets a validation model enable or disable OK.
 * The buttons set the result and hide the dialog, which ends the blocking setVisible call; the
 * dialog is then disposed and popped from DialogFactory's window stack.
 */
public class OkCancelDialog {
   
   public static int RESULT_OK = 0;
   public static int RESULT_CANCEL = 1;
   
   private JButton okButton;

   protected JDialog dialog;
   
   private int result;
  
   /**
    * When true, shows OK and Cancel; when false, shows only a button labeled Close.
    */
   private boolean okMode;
   
   /**
    * Chooses what the OK or Close button reports; false makes it report RESULT_CANCEL.
    */
   private boolean okResult;
   
   /**
    * When true, the dialog takes its preferred size; otherwise it gets a fixed 500x500, or 800x500
    * when wide is set.
    */
   private boolean packToContent;
   
   private boolean resizable;
   
   private boolean wide = false;
   
   
   public OkCancelDialog (boolean okMode, boolean packToContent) {
      this.okMode = okMode;
      this.packToContent = packToContent;
      resizable = false;
      okResult = true;
   }
   
   
   /**
    * Takes effect only for dialogs that are not packed, and only when called before showDialog.
    */
   public void setWide(boolean b) {
	   wide = b;
   }

   public OkCancelDialog (boolean okMode, boolean packToContent, boolean r) {
      this.okMode = okMode;
      this.packToContent = packToContent;
      resizable = r;
      okResult = true;
   }

   public OkCancelDialog (boolean okMode, boolean packToContent, boolean r, boolean okResult) {
      this.okResult = okResult;
      // okResult false also turns off okMode. Example: (true, x, y, false) shows just Close, and
      // Close reports RESULT_CANCEL.
      this.okMode = okMode && okResult;
      this.packToContent = packToContent;
      resizable = r;
   }
   
   /**
    * Assigns okButton, which validationListener reads, so this panel must exist before that
    * listener is registered.
    */
   protected JPanel createButtonPanel () {
      String okLabel = okMode ? I18N.get ("GUI").getString (
            "DecisiveDialog.OK.buttontext")
            : I18N.get ("GUI").getString ("DecisiveDialog.Close.buttontext");         
      okButton = new StyledButton (okLabel);
      okButton.addActionListener (new ActionListener () {
         public void actionPerformed (ActionEvent e) {
          if (okResult) {
            result = RESULT_OK;
          }
          else {
            result = RESULT_CANCEL;
          }
            // Hidden after the focus change this click started, so the field it leaves has
            // written its value before the caller takes the result.
            SwingUtilities.invokeLater (() -> dialog.setVisible (false));
         }
      });

      JButton cancelButton = new StyledButton (
            I18N.get ("GUI").getString ("DecisiveDialog.Cancel.ButtonLabel"));
      cancelButton.addActionListener (new ActionListener () {
         public void actionPerformed (ActionEvent e) {
            result = RESULT_CANCEL;
            dialog.setVisible (false);
         }
      });

      
      JButton helpButton = new StyledButton ("?");
      helpButton.addActionListener (new ActionListener () {
         public void actionPerformed (ActionEvent e) {
            Toolkit.getDefaultToolkit ().beep ();
         }
      });

      JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT));

      // OK and Cancel are laid out as a gridded pair of equal-width buttons.
      ButtonBarBuilder builder = new ButtonBarBuilder ();
      if (okMode)
         builder.addGriddedButtons (new JButton [] { okButton, cancelButton });
      else builder
            .addGriddedButtons (new JButton [] { okButton });

      buttonPanel.add (builder.getPanel ());

      return buttonPanel;
   }

   private PropertyChangeListener validationListener = new PropertyChangeListener () {
      public void propertyChange (PropertyChangeEvent evt) {
         ValidationResultModel model = (ValidationResultModel) evt.getSource ();
         // Reacts only to changes, so OK stays enabled until the model first reports a validation
         // result.
         okButton.setEnabled (!model.hasErrors ());
      }
   };

   public int showDialog (
         Object dialogPane,
         String title,
         ValidationResultModel resultModel) {

      // Reset first, so closing through Escape or the window's close control reports
      // RESULT_CANCEL.
      result = RESULT_CANCEL;
                  
      Window currentWindow = DialogFactory.currentWindow ();

      // A Frame owner also gets the application icon. Any other window is cast to Dialog for the
      // owner.
      if (currentWindow instanceof Frame) {
         URL imgURL = ResourceLoader.getResourceUrl ("de/fenmedor/resources/images/fenmedor.gif");
   		   ((Frame) currentWindow).setIconImage (Toolkit.getDefaultToolkit ().getImage (imgURL));
         dialog = new JDialog ((Frame) currentWindow, title, true);
      }
      else dialog = new JDialog ((Dialog) currentWindow, title, true);
      
      Container content = dialog.getContentPane ();
      content.add (createButtonPanel (), BorderLayout.SOUTH);
      content.add ((JComponent) dialogPane);
      // setSize and centering come before pack, while the native window does not yet exist, and
      // the dialog is centered again after its final size is known.
      if (packToContent) {
         // placed before pack makes its window: a move right after would race the window's first
         // configure event, which can reset the dialog's known location to 0,0 (popups misplaced)
         dialog.setSize (dialog.getPreferredSize ());
         dialog.setLocation (WindowUtils.getPointForCentering (dialog));
         dialog.pack ();
      }
      else {
    	  if (wide) dialog.setSize (800, 500);
    	  else dialog.setSize (500, 500);
      }
      dialog.setResizable (resizable);
      dialog.setLocation (WindowUtils.getPointForCentering (dialog));

      KeyStroke escape = KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0);
      ActionListener actionListener = new ActionListener () {
         public void actionPerformed (ActionEvent actionEvent) {
            dialog.setVisible (false);
         }
      };
      // Escape only hides the dialog, so result keeps the RESULT_CANCEL set at the start.
      dialog.getRootPane ().registerKeyboardAction (actionListener, escape,
            JComponent.WHEN_IN_FOCUSED_WINDOW);

      if (resultModel != null)
         resultModel.addPropertyChangeListener ("validationResult", validationListener);

      DialogFactory.pushWindow (dialog);
      // Blocks because the dialog is modal, returning only after a button or Escape hides it.
      dialog.setVisible (true);
      dialog.dispose ();
      DialogFactory.popWindow ();
      
      // The listener is removed so the model stops reaching the disposed dialog's OK button.
      if (resultModel != null)
         resultModel.removePropertyChangeListener (validationListener);

      return result;
   }
}
