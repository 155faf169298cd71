package de.fenmedor.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The progress dialog runs its tasks one after another in the order they were added and then
 * closes itself.
 */
public class ProgressDialogTest {

    @Test
    public void runsTheTasksInOrderAndCloses() throws Exception {
        final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch last = new CountDownLatch(1);
        final ProgressDialog dialog = new ProgressDialog(null, "title", "message");
        for (int i = 0; i < 3; i++) {
            final int n = i;
            dialog.addTask(new ProgressTask() {
                public void run() {
                    done.add(n);
                }
            });
        }
        dialog.addTask(new ProgressTask() {
            public void run() {
                last.countDown();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.start();
            }
        });
        assertTrue(last.await(10, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList(0, 1, 2), done);
        // the dialog is disposed on the event thread after the last task
        for (int i = 0; i < 500 && dialog.isDisplayable(); i++) {
            Thread.sleep(20);
        }
        assertTrue(!dialog.isDisplayable());
    }
}
