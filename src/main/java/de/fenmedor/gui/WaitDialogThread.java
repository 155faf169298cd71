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
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jdesktop.swingx.util.WindowUtils;

/**
 * Thread that shows a wait message dialog with animated dots until it is
 * destroyed.
 */
public class WaitDialogThread extends Thread  {

    private JDialog dialog;

    /**
     * Derived from the shared font, so GUIUtilities must be initialized before this class.
     */
    private Font font = GuiUtilities.deriveFontStyle(Font.BOLD, 14.0f);

    private Label label;

    private int delay = 400;

    private String message = I18N.get("GUI").getString("WaitMessage.text");

    private Window owner;

    /**
     * Volatile because destroy() sets it from another thread while run() polls it.
     */
    private volatile boolean stopped = false;

    public WaitDialogThread() {
        super();
        initComponents();
    }

    public WaitDialogThread(String initialMessage) {
        super();
        this.message = initialMessage;
        initComponents();
    }

    public void setOwner(Window window) {
        owner = window;
    }

    private void initComponents() {
        label = new Label();
        label.setFont(font);
        // Runs slightly above normal priority so the dots keep animating while other work is busy.
        setPriority(Thread.NORM_PRIORITY + 1);
    }

    public void show(String message) {
        this.message = message;
        updateDots(0);
        Window w = owner;
        if (w == null) {
            w = DialogFactory.currentWindow();
        }
        if (dialog == null) {
            createDialog();
        }
        if (dialog != null) {
            dialog.setLocationRelativeTo(w);
            dialog.setVisible(true);
        }
    }

    /**
     * Update the message 
     * @param newMessage - the new message
     */
    public void updateMessage(String newMessage) {
        message = newMessage;
        updateDots(0);
        if (dialog == null) {
            return;
        }
        dialog.invalidate();
        dialog.repaint();
    }

    private Component buildPanel() {
        // Three columns and three rows, with the label in the centre cell (2, 2).
        FormLayout layout = new FormLayout("30dlu, 180dlu, 30dlu", "10dlu, 95dlu, 10dlu");
        CellConstraints cs = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        updateDots(0);
        builder.add(label, cs.xy(2, 2));
        JPanel panel = builder.getPanel();
        panel.setCursor(GuiUtilities.getCursor(Cursor.WAIT_CURSOR));
        return panel;
    }

    private void updateDots(int i) {
        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append(message);
        switch (i) {
        case 1:
            messageBuffer.append(" .");
            break;
        case 2:
            messageBuffer.append(" . .");
            break;
        case 3:
            messageBuffer.append(" . . .");
            break;
        default:
            break;
        }
        label.setText(messageBuffer.toString());
    }

    /**
     * The dialog is created only for a Frame or JDialog owner; any other owner leaves the dialog
     * null and nothing is shown. A created dialog is pushed and then popped so the factory's
     * window stack stays balanced.
     */
    private void createDialog() {
        Window w = owner;
        if (w == null) {
            w = DialogFactory.currentWindow();
        }
        Component c = buildPanel();
        if (w instanceof Frame) {
            dialog = new JDialog((Frame) w);
            dialog.getContentPane().add(c);
            DialogFactory.pushWindow(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(w);
            dialog.setVisible(true);
        } else if (w instanceof JDialog) {
            dialog = new JDialog((JDialog) w);
            dialog.getContentPane().add(c);
            DialogFactory.pushWindow(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(w);
            dialog.setVisible(true);
        }
        if (dialog != null) {
            DialogFactory.popWindow();

            // Centering replaces the owner-relative position that was set earlier.
            dialog.setLocation(WindowUtils.getPointForCentering(dialog));
        }
    }

    /**
     * Shows the dialog after a delay and animates the dots until the thread
     * is stopped; the dialog is disposed afterwards.
     */
    @Override
    public void run() {
        try {
            // The initial delay keeps short operations from flashing the dialog at all.
            Thread.sleep(delay);
            // Can be stopped in the meantime.
            if (!stopped) {
                createDialog();
            }
            // Each cycle takes three delays, which is 1.2 s at 400 ms. The stop flag is only
            // checked once per cycle.
            while (!stopped) {

                updateDots(1);
                Thread.sleep(delay);
                updateDots(2);
                Thread.sleep(delay);
                updateDots(3);
                Thread.sleep(delay);
                updateDots(0);
            }
        } catch (InterruptedException e) {
            // Nothing to be done
        }
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Only sets the stop flag and disposes the dialog;
     * it does not interrupt the thread.
     */
    public void destroy() {
        stopped = true;
        if (dialog != null) {
            dialog.dispose();
        }
    }
}
