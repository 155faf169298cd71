package de.fenmedor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JWindow;

import org.junit.Test;

/**
 * Job: a long action (reading an OLAP series, loading a project) shows the wait thread, owned by
 * the window the action was started from, until the action ends.
 */
public class WaitDialogThreadTest {

    /** The owner is a plain window (neither frame nor dialog), which cannot own the wait dialog. */
    @Test
    public void aWaitThreadOwnedByAPlainWindowRunsUntilDestroyedAndLeavesTheWindowStack() throws Exception {
        Window current = DialogFactory.currentWindow();
        final List<Throwable> failures = new ArrayList<Throwable>();
        WaitDialogThread wait = new WaitDialogThread("Reading");
        wait.setOwner(new JWindow());
        wait.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        wait.start();
        Thread.sleep(800);
        wait.destroy();
        wait.join(5000);

        assertFalse(wait.isAlive());
        assertEquals(new ArrayList<Throwable>(), failures);
        assertSame(current, DialogFactory.currentWindow());
    }
}
