/*
 * A non-modal dialog whose show call snapshots the added tasks and runs them in order on one
 * worker thread, updating the label and bar through the event queue and disposing itself from
 * there when the loop ends for any reason. The cancel flag is set on the event thread and read by
 * the worker between tasks, so a running task is never interrupted.
 */
package de.fenmedor.gui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Dialog that runs its {@link ProgressTask}s one after another on a background thread, shows the
 * message (or the running task's description) and the progress over the tasks, and closes itself
 * when the last task is done. While it is cancellable, a cancel button skips the tasks not yet
 * started.
 */
public class ProgressDialog extends JDialog {

    private final List<ProgressTask> tasks = new ArrayList<ProgressTask>();
    private final DecisiveLabel messageLabel;
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton cancelButton;
    private final String message;
    private Thread worker;
    private volatile boolean cancelled;
    /**
     * Guarded by the dialog's lock because the worker sets it and show reads it on another thread.
     */
    private boolean finished;

    public ProgressDialog(Frame owner, String title, String message) {
        super(owner, title, false);
        this.message = message;
        // The close button does nothing, so the dialog only goes away through dispose after the
        // tasks end.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        messageLabel = new DecisiveLabel(message);
        cancelButton = new DecisiveButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                cancelButton.setEnabled(false);
            }
        });
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancelButton);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
        // At least 360 pixels wide, however short the message.
        setSize(Math.max(getWidth(), 360), getHeight());
        setLocationRelativeTo(owner);
    }

    /**
     * Replaces all tasks by the given one.
     */
    public void setTask(ProgressTask task) {
        tasks.clear();
        tasks.add(task);
    }

    public void addTask(ProgressTask task) {
        tasks.add(task);
    }

    public void setCancellable(boolean cancellable) {
        cancelButton.setVisible(cancellable);
    }

    /**
     * Starts the tasks and shows the dialog until they are done.
     */
    public void start() {
        setVisible(true);
    }

    public void execute() {
        start();
    }

    /**
     * start, execute and runTasks all end in show through setVisible(true).
     */
    public void runTasks() {
        start();
    }

    @Override
    @Deprecated
    public void show() {
        runInBackground();
        synchronized (this) {
            // If the worker is already done, for instance with no tasks, the dialog is never
            // shown, so it does not stay open with nothing left to close it.
            if (finished) {
                return;
            }
        }
        super.show();
    }

    private synchronized void runInBackground() {
        // A second show does not rerun the tasks; tasks added after the first show are ignored
        // because the array is copied here.
        if (worker != null) {
            return;
        }
        final ProgressTask[] toRun = tasks.toArray(new ProgressTask[tasks.size()]);
        progressBar.setMinimum(0);
        progressBar.setMaximum(toRun.length);
        progressBar.setValue(0);
        worker = new Thread("ProgressDialog") {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < toRun.length && !cancelled; i++) {
                        final String description = toRun[i].getDescription();
                        // The bar shows the number of tasks finished before the current one: with
                        // three tasks it reads 0, 1, 2 as each starts.
                        final int done = i;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                messageLabel.setText(description != null ? description : message);
                                progressBar.setValue(done);
                            }
                        });
                        toRun[i].run();
                    }
                } finally {
                    // The finally block also runs when a task throws, so the dialog still closes;
                    // the exception then ends the worker thread.
                    synchronized (ProgressDialog.this) {
                        finished = true;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dispose();
                        }
                    });
                }
            }
        };
        worker.start();
    }
}
