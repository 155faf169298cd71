package de.fenmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.undo.UndoTransaction;

import org.junit.Test;

/**
 * Undo and redo through the context manager of changes made in transactions of the project's
 * undo storage.
 */
public class UndoRedoTest {

    /** Job: undo and redo of a changed property. */
    @Test
    public void aChangeIsUndoneAndRedone() {
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        Problem problem = ProjectFilesTest.problemOf(project);
        UndoTransaction t = project.getStorage().createEdit("rename", true);
        try {
            problem.setName("Costs rise");
        } finally {
            t.end();
        }
        f.contextManager.undo();
        assertEquals("", problem.getName());
        f.contextManager.redo();
        assertEquals("Costs rise", problem.getName());
    }

    /** Job: undo and redo of an added and of a deleted element. */
    @Test
    public void addingAndDeletingAreUndone() {
        ModelFixture f = new ModelFixture();
        Discussion discussion = f.contextManager.getProject().getDiscussion();
        Statement statement = new Statement();
        UndoTransaction add = discussion.getStorage().createEdit("add", true);
        try {
            discussion.addElement(statement);
        } finally {
            add.end();
        }
        UndoTransaction delete = discussion.getStorage().createEdit("delete", true);
        try {
            discussion.removeElement(statement);
        } finally {
            delete.end();
        }
        assertEquals(0, discussion.getElementCount());
        f.contextManager.undo();
        assertTrue(statement.getParentElement() == discussion);
        f.contextManager.undo();
        assertEquals(0, discussion.getElementCount());
        f.contextManager.redo();
        f.contextManager.redo();
        assertEquals(0, discussion.getElementCount());
        f.contextManager.undo();
        assertEquals(1, discussion.getElementCount());
    }
}
