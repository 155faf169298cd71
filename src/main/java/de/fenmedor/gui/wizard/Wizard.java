package de.fenmedor.gui.wizard;

import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * Dialog that leads through {@link WizardStep}s with Back, Next (Finish on the last step) and
 * Cancel. The buttons go to the {@link WizardController}: Next goes to the current step's next id,
 * Back to its previous id; a next id of "FINISH" closes the wizard with
 * {@link JOptionPane#OK_OPTION}, Cancel closes it with 1, closing the window with
 * {@link JOptionPane#CANCEL_OPTION}. On closing, every step is cleaned up and every
 * {@link WizardAction} runs with that result.
 */
public class Wizard {

    public static final String BACK_TEXT = I18N.get("GUI").getString("Wizard.back");
    public static final String NEXT_TEXT = I18N.get("GUI").getString("Wizard.next");
    public static final String FINISH_TEXT = I18N.get("GUI").getString("Wizard.finish");
    public static final String CANCEL_TEXT = I18N.get("GUI").getString("Wizard.cancel");

    private final JDialog dialog;
    private final JPanel stepPanel = new JPanel(new BorderLayout());
    private final JButton backButton = new DecisiveButton(BACK_TEXT);
    private final JButton nextButton = new DecisiveButton(NEXT_TEXT);
    private final JButton cancelButton = new DecisiveButton(CANCEL_TEXT);
    private final Map<Object, WizardStep> steps = new LinkedHashMap<Object, WizardStep>();
    private final List<WizardAction> actions = new ArrayList<WizardAction>();
    private final WizardController controller = new WizardController(this);
    private Object startId;
    private WizardStep current;
    /**
     * This stays CANCEL_OPTION until close sets it.
     */
    private int result = JOptionPane.CANCEL_OPTION;
    /**
     * Makes close run only once. A later Cancel or window close then does nothing.
     */
    private boolean closed;

    /**
     * @param modal whether the wizard blocks the other windows while it is shown
     */
    public Wizard(boolean modal) {
        dialog = new JDialog(DialogFactory.currentWindow());
        dialog.setModal(modal);
        // The window's close button must go through close(CANCEL_OPTION) so that the steps are
        // cleaned up and the actions run, not just the dialog hidden.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(JOptionPane.CANCEL_OPTION);
            }
        });
        backButton.setActionCommand("BackButtonActionCommand");
        nextButton.setActionCommand("NextButtonActionCommand");
        cancelButton.setActionCommand("CancelButtonActionCommand");
        backButton.addActionListener(controller);
        nextButton.addActionListener(controller);
        cancelButton.addActionListener(controller);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);
        stepPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        dialog.getContentPane().add(stepPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void addStep(Object id, WizardStep step) {
        steps.put(id, step);
        step.setWizard(this);
        // The first step added is the start step unless setStartStep replaces it.
        if (startId == null) {
            startId = id;
        }
    }

    /** Sets the step the wizard starts with (the first step added unless set). */
    public void setStartStep(Object id) {
        startId = id;
    }

    public void addListener(WizardAction action) {
        actions.add(action);
    }

    public Window getWindow() {
        return dialog;
    }

    /**
     * @return the step shown, or null before the wizard was started
     */
    public WizardStep getCurrentStep() {
        return current;
    }

    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public boolean isNextEnabled() {
        return nextButton.isEnabled();
    }

    public void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    void setNextButtonText(String text) {
        nextButton.setText(text);
    }

    /**
     * Shows the wizard at its start step; returns at once unless the wizard is modal.
     */
    public void start() {
        prepare();
        dialog.setVisible(true);
    }

    /**
     * Shows the wizard modally at its start step.
     * @return {@link JOptionPane#OK_OPTION} if it was finished, else
     *         {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialog() {
        // Modal, setVisible in start blocks until close disposes the dialog, so result is set when
        // it is returned.
        dialog.setModal(true);
        start();
        return result;
    }

    private void prepare() {
        int width = 0;
        int height = 0;
        for (WizardStep step : steps.values()) {
            if (step.getPanel() != null) {
                Dimension size = step.getPanel().getPreferredSize();
                width = Math.max(width, size.width);
                height = Math.max(height, size.height);
            }
        }
        // The largest step panel plus 8 pixels of border on each side, e.g. panels of 300x200 and
        // 400x150 give 416x216. This keeps the dialog the same size on every step.
        stepPanel.setPreferredSize(new Dimension(width + 16, height + 16));
        showPanel(startId);
        // Packed after the start step is in place, so the layout includes its panel.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
    }

    /**
     * Shows the step with the given id.
     */
    public void showPanel(Object id) {
        // The id must belong to an added step; current is used without a null check below.
        WizardStep next = steps.get(id);
        Object previousId = null;
        if (current != null) {
            previousId = current.getId();
            // The old step learns the id it is left for, while the new step gets the previous id,
            // which is null on the first step.
            current.aboutToHide(id);
        }
        current = next;
        stepPanel.removeAll();
        Component panel = current.getPanel();
        if (panel != null) {
            stepPanel.add(panel, BorderLayout.CENTER);
        }
        // The buttons are updated before aboutToDisplay, so a step can still change their state
        // there.
        controller.updateButtons();
        current.aboutToDisplay(previousId);
        fireStepChanged(id);
        stepPanel.revalidate();
        stepPanel.repaint();
        // Called last, once the panel has been laid out.
        current.displaying();
    }

    /**
     * Closes the wizard once: cleans up the steps and runs the wizard actions with the result.
     */
    public void close(int result) {
        if (closed) {
            return;
        }
        closed = true;
        this.result = result;
        // The steps are cleaned up before the dialog is disposed, and the actions run only
        // afterwards with the stored result.
        for (WizardStep step : steps.values()) {
            step.cleanUp();
        }
        dialog.dispose();
        for (WizardAction action : actions) {
            action.perform(result);
        }
    }

    void fireStepChanged(Object id) {
        // A copy is iterated so that a step may add steps while it is notified.
        for (WizardStep step : new ArrayList<WizardStep>(steps.values())) {
            step.onStepChanged(id);
        }
    }
}
