package de.fenmedor.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jdesktop.swingx.util.WindowUtils;

/**
 * Shows a dialog with a message to the user and opens the dialog immediately 
 * after the thread is started. To close the dialog, use destroy().
 * Simple example:
 *  WaitDialog waitDialog = new WaitDialog("Wait until I have finished !");
 *  waitDialog.start();
 *  ... some long calculation ...
 *  waitDialog.destroy();
 */
public class WaitDialog extends Thread
{
   private JDialog dialog;
   private Font font = GuiUtilities.deriveFontStyle(Font.BOLD, 14);
   private Label label;
   /**
    * Milliseconds before the dialog first appears, and also between each dot update.
    */
   private int delay = 400;
   private String message = I18N.get("GUI").getString("WaitMessage.text");
   /**
    * Written by the caller's thread and read by this one. The loop notices the flag only at the
    * end of a full dot cycle.
    */
   private volatile boolean destroyed = false;
   private Window window;


   public WaitDialog() {
      super();
      initComponents();
   }

   /**
    * Constructor for class WaitDialog
    */
   public WaitDialog(String messageParam) {
      super();
      message = messageParam;
      initComponents();
   }


   /**
    * To show the dialog relative to a specific window
    * @param window
    */
   public void setOwner(Window window) {
      this.window = window;
   }

   /**
    * Creates the label and raises the thread priority.
    */
   private void initComponents() {
      label = new Label();
      label.setFont(font);
      // One step above normal priority, so the animation keeps running during long calculations.
      this.setPriority(Thread.NORM_PRIORITY+1);
   }


   /**
    * Creates the wait panel with a message plus "..."
    * The ellipsis is automatically status is updated every 0.4 seconds
    * @return the panel
    */
   private Component createPanel()
	{
		FormLayout layout =
			new FormLayout(
				"30dlu, 130dlu, 30dlu",
				"10dlu, 95dlu, 10dlu");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		// Sets the label text before layout so the panel is packed to fit the message.
		updateDots(0);
		builder.add(label, cc.xy(2, 2));
      JPanel panel = builder.getPanel();
      panel.setCursor(GuiUtilities.getCursor(Cursor.WAIT_CURSOR));
		return panel;
	}


   /**
    * Updates the complete message
    */
   private void updateDots(int ellipsis) {
      StringBuffer message2 = new StringBuffer();
      message2.append(this.message);
      switch(ellipsis) {
         case 1: {
            message2.append(" .");
            break;
         }
         case 2: {
            message2.append(" . .");
            break;
         }
         case 3: {
            message2.append(" . . .");
            break;
         }
      }
      label.setText(message2.toString());
   }


   private void showDialog() {
      // An explicit owner set with setOwner takes precedence over the current window of
      // DialogFactory.
      Window currentWindow = this.window;
      if (currentWindow == null) {
         currentWindow = DialogFactory.currentWindow();
      }

      Component panel = createPanel();
      if (currentWindow instanceof java.awt.Frame) {
         dialog = new JDialog((java.awt.Frame) currentWindow);
         dialog.getContentPane().add(panel);
         // The dialog is pushed as the current window while it is shown, then popped again.
         DialogFactory.pushWindow(dialog);
         dialog.pack();
         dialog.setLocationRelativeTo(currentWindow);
         dialog.setVisible(true);

      }
      else if (currentWindow instanceof JDialog) {
         dialog = new JDialog((JDialog) currentWindow);
         dialog.getContentPane().add(panel);
         DialogFactory.pushWindow(dialog);
         dialog.pack();
         dialog.setLocationRelativeTo(currentWindow);
         dialog.setVisible(true);
      }
      if (dialog != null) {
         DialogFactory.popWindow();    
         // Re-centers after showing, replacing the position relative to the owner.
         Point p = WindowUtils.getPointForCentering(dialog);
         dialog.setLocation(p);
      }
   }


   /**
    * method exported from Thread
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run() {
      try {
         // The first wait means the dialog never appears if destroy() is called within the first
         // delay.
         sleep(delay);

         if (!destroyed) {
            showDialog();
         }

         // Each cycle shows 1, 2, then 3 dots and resets to none: 1200 ms per cycle at the default
         // 400 ms delay.
         while(!destroyed) {
            updateDots(1);
            sleep(delay);

            updateDots(2);
            sleep(delay);

            updateDots(3);
            sleep(delay);

            updateDots(0);
         }
      }
      catch (InterruptedException ex) {
         
      }
      
      // Disposal happens on this thread once the loop ends or the thread is interrupted.
      if (dialog != null) {
         dialog.dispose();
      }
   }

	/**
	 * Only sets the flag; the dialog closes after the current cycle
	 * ends.
	 */
	public void destroy() {			
		destroyed = true;		
	}   

}
