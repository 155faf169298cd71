/*
 * Tests the project factory's new, save, save-as, open and version check through a fresh
 * ModelFixture in each test. The fixture composes, parametrizes and initializes a ContextManager
 * and a ProjectFactory together, so the factory's save and load work on the context manager's
 * project. A successful load makes the read project the context manager's project, while a refused
 * load must leave the old one in place. No test depends on another: each builds its own fixtures
 * and writes into its own temporary folder.
 */
package de.fenmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Relation;
import de.fenmedor.model.elems.Statement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * New project, save, save as and open through the project factory, as the context manager sees
 * them.
 */
public class ProjectFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Job: new project - the program starts with the empty project, unsaved and unchanged. */
    @Test
    public void startsWithANewEmptyProject() {
        // Once the constructor returns, both components are initialized and the context manager
        // already holds a project, with no save or load needed.
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        assertNotNull(project.getScenarios().getDefaultScenario().getModel());
        assertNotNull(project.getDescription());
        // A project that was never written has no file, so the factory reports it as neither saved
        // nor modified.
        assertFalse(f.projectFactory.isSaved());
        assertFalse(f.projectFactory.isModified());
    }

    /** Job: save, then open - the elements, their properties and references come back. */
    @Test
    public void aSavedProjectOpensWithItsElements() throws Exception {
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        problemOf(project).setName("Deliveries are late");
        Statement statement = new Statement();
        project.getDiscussion().addElement(statement);
        statement.setSubject("Cause");
        statement.setText("Too few trucks");
        // The relation links the problem to the statement, so the reload below must rebuild
        // references as well as plain properties.
        Relation relation = new Relation();
        project.getDiscussion().addElement(relation);
        relation.setType("annotate");
        relation.setFrom(problemOf(project));
        relation.setTo(statement);

        File file = new File(folder.getRoot(), "deliveries.xml");
        // A successful save answers true and marks the factory as saved.
        assertTrue(f.projectFactory.save(project, file.getPath()));
        assertTrue(f.projectFactory.isSaved());
        // The written text must carry the current ProjectStorage.VERSION as a version attribute.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
            .contains("version=\"" + ProjectStorage.VERSION + "\""));

        // A second fixture reads the file, so nothing from the first one's objects can leak into
        // the opened project.
        ModelFixture g = new ModelFixture();
        try (InputStream in = new FileInputStream(file)) {
            // The path is passed next to the stream; the checks below show that it becomes the
            // factory's path.
            g.projectFactory.load(file.getPath(), in);
        }
        Project opened = g.contextManager.getProject();
        assertNotSame(project, opened);
        assertEquals("Deliveries are late", problemOf(opened).getName());
        Statement read = (Statement) opened.getDiscussion().getElementsByClass(Statement.class).get(0);
        assertEquals("Cause", read.getSubject());
        assertEquals("Too few trucks", read.getText());
        Relation readRelation = (Relation) opened.getDiscussion().getElementsByClass(Relation.class).get(0);
        // Identity checks: the read relation must point at the very statement and problem objects
        // that were read, not at copies.
        assertTrue(readRelation.getTo() == read);
        assertTrue(readRelation.getFrom() == problemOf(opened));
        // A project just loaded from a file counts as saved.
        assertTrue(g.projectFactory.isSaved());
        assertEquals(file.getPath(), g.projectFactory.getPath());
    }

    /** Job: save as - the project is written to the new file, which becomes its file. */
    @Test
    public void saveAsMakesTheNewFileTheProjectsFile() throws Exception {
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        File first = new File(folder.getRoot(), "first.xml");
        File second = new File(folder.getRoot(), "second.xml");
        assertTrue(f.projectFactory.save(project, first.getPath()));
        // The same project is saved a second time under a new name, which is what save-as does
        // here.
        assertTrue(f.projectFactory.save(project, second.getPath()));
        assertTrue(second.length() > 0);
        // The path of the last save wins.
        assertEquals(second.getPath(), f.projectFactory.getPath());
    }

    /** A file that is not a project file is refused, whether it is no XML or other XML: it has no
     *  project version, and it does not load. */
    @Test
    public void aFileThatIsNoProjectIsRefused() throws Exception {
        ModelFixture f = new ModelFixture();
        Project before = f.contextManager.getProject();
        // Two kinds of input are tried: text that is not XML at all, and well-formed XML with a
        // root other than a project's.
        String[] contents = { "just some text", "<?xml version=\"1.0\"?><notes><note/></notes>" };
        for (int i = 0; i < contents.length; i++) {
            // readVersion may throw InvalidXmlException, which leaves version null, or it may
            // return a value; both outcomes are accepted below.
            String version = null;
            try {
                version = f.projectFactory.readVersion(
                    new ByteArrayInputStream(contents[i].getBytes(StandardCharsets.UTF_8)));
            } catch (InvalidXmlException expected) {
                assertTrue(expected.hasProblems());
            }
            // For example, if the plain text makes readVersion throw, version stays null and the
            // check passes. A returned value must be exactly "??.??.??".
            assertTrue(version == null || "??.??.??".equals(version));
            try {
                f.projectFactory.load("notes" + i + ".xml",
                    new ByteArrayInputStream(contents[i].getBytes(StandardCharsets.UTF_8)));
                // Reaching this line means load accepted the content, which fails the test.
                fail("accepted: " + contents[i]);
            } catch (InvalidXmlException expected) {
                assertTrue(expected.hasProblems());
            }
        }
        // Both refusals must leave the context manager with the same project object it had before.
        assertTrue(f.contextManager.getProject() == before);
    }

    /** Job: save - a diagram that refers to the model of another open project is dropped from the
     *  saved project; the other project keeps its model. */
    @Test
    public void savingLeavesAnotherProjectsElementsAlone() throws Exception {
        // Two fixtures stand for two projects open side by side.
        ModelFixture f = new ModelFixture();
        ModelFixture g = new ModelFixture();
        Project project = f.contextManager.getProject();
        Model other = g.contextManager.getScenario().getModel();
        Diagram diagram = new Diagram();
        f.contextManager.getScenario().addElement(diagram);
        // The diagram in f's scenario refers to the model of g's project.
        diagram.setRef(other);
        assertTrue(f.projectFactory.save(project, new File(folder.getRoot(), "a.xml").getPath()));
        // After saving f's project, g's scenario must still hold the same model object, and that
        // model must still belong to g's project.
        assertTrue(g.contextManager.getScenario().getModel() == other);
        assertTrue(other.getProject() == g.contextManager.getProject());
    }

    /**
     * Takes the first Problem in the description. If there is none, get(0) throws
     * IndexOutOfBoundsException.
     */
    static Problem problemOf(Project project) {
        return (Problem) project.getDescription().getElementsByClass(Problem.class).get(0);
    }
}
