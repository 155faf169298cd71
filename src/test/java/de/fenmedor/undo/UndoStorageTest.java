package de.fenmedor.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Description;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the undo transactions: what becomes one undo step, what is taken back.
 */
public class UndoStorageTest {

    private UndoStorage storage;

    private Problem problem;

    /**
     * Edits handed on to the undo listeners, in the order they came.
     */
    private final List posted = new ArrayList();

    @Before
    public void setUp() {
        // The problem is put into the project's tree before the storage is taken; the tests expect
        // its changes in this storage.
        Project project = new Project();
        Description description = new Description();
        problem = new Problem();
        project.addElement(description);
        description.addElement(problem);
        storage = project.getStorage();
        storage.addUndoListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                posted.add(e.getEdit());
            }
        });
    }

    /** Nested transactions and all their changes form one step, handed on when the outer ends. */
    @Test
    public void nestedTransactionsMakeOneStep() {
        UndoTransaction outer = storage.createEdit("outer", true);
        problem.setName("a");
        UndoTransaction inner = storage.createEdit("inner", true);
        problem.setName("b");
        inner.end();
        // Ending the inner transaction hands on nothing.
        assertTrue(posted.isEmpty());
        outer.end();
        assertEquals(1, posted.size());
        UndoHistory history = new UndoHistory();
        // The history is fed by hand, since nothing links it to the storage.
        history.editHappened(new UndoableEditEvent(this, (javax.swing.undo.UndoableEdit) posted.get(0)));
        history.undo();
        // One undo takes back both names, back to the initial "".
        assertEquals("", problem.getName());
        history.redo();
        assertEquals("b", problem.getName());
    }

    /** A rollback takes the changes of the transaction back and leaves nothing to undo. */
    @Test
    public void rollbackTakesTheChangesBack() {
        problem.setName("kept");
        UndoTransaction t = storage.createEdit("change", true);
        try {
            problem.setName("lost");
            throw new IllegalStateException("failed");
        } catch (IllegalStateException e) {
            // The rollback comes before end in finally; ending a rolled-back transaction posts no
            // step.
            t.rollback(null, "change");
        } finally {
            t.end();
        }
        assertEquals("kept", problem.getName());
        assertTrue(posted.isEmpty());
    }

    /** Changes made outside a transaction, and transactions without changes, are no undo steps. */
    @Test
    public void onlyChangesInTransactionsAreRecorded() {
        problem.setName("outside");
        UndoTransaction empty = storage.createEdit("nothing", true);
        empty.end();
        assertTrue(posted.isEmpty());
        // false makes the posted edit not significant.
        UndoTransaction quiet = storage.createEdit("minor", false);
        problem.setName("inside");
        quiet.end();
        assertEquals(1, posted.size());
        assertFalse(((javax.swing.undo.UndoableEdit) posted.get(0)).isSignificant());
    }

    /** A transaction whose changes are set back before it ends (a name cleared and given again) is no undo step. */
    @Test
    public void changesSetBackAreNoStep() {
        problem.setName("kept");
        UndoTransaction t = storage.createEdit("rename", true);
        // The name ends as it began, so there is no net change and no step.
        problem.setName("");
        problem.setName("kept");
        t.end();
        assertTrue(posted.isEmpty());
    }

    /**
     * A transaction belongs to the thread that opened it: one opened meanwhile on another thread
     * (the validators) neither takes the changes of this thread nor is ended with its transaction,
     * and its being silent keeps no change of this thread from the listeners.
     */
    @Test
    public void transactionsOfTwoThreadsStayApart() throws Exception {
        final List heard = new ArrayList();
        storage.addModelListener(e -> heard.add(e.getNewValue()));
        UndoTransaction mine = storage.createEdit("mine", true);
        // The latches fix the order: the other thread's transaction opens before this thread's
        // change, and its own change comes only after this thread's transaction ended.
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        Thread validator = new Thread(() -> {
            UndoTransaction other = storage.beginSilentTransaction("other", true);
            opened.countDown();
            try {
                ended.await();
            } catch (InterruptedException e) {
                return;
            }
            problem.setName("b");
            other.end();
        });
        validator.start();
        opened.await();
        problem.setName("a");
        mine.end();
        ended.countDown();
        validator.join();
        // The change made in the silent transaction is not heard; this thread's change is.
        assertTrue(heard.contains("a") && !heard.contains("b"));
        // Two steps: this thread's first, the other thread's second.
        assertEquals(2, posted.size());
        UndoHistory history = new UndoHistory();
        history.editHappened(new UndoableEditEvent(this, (javax.swing.undo.UndoableEdit) posted.get(0)));
        history.editHappened(new UndoableEditEvent(this, (javax.swing.undo.UndoableEdit) posted.get(1)));
        // Undoing the other thread's step gives "a" back; undoing this thread's step gives "".
        history.undo();
        assertEquals("a", problem.getName());
        history.undo();
        assertEquals("", problem.getName());
    }
}
