package de.fenmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static de.fenmedor.model.RunningProgram.actions;
import static de.fenmedor.model.RunningProgram.click;
import static de.fenmedor.model.RunningProgram.chooseFile;
import static de.fenmedor.model.RunningProgram.closeDialogs;
import static de.fenmedor.model.RunningProgram.contextManager;
import static de.fenmedor.model.RunningProgram.findOf;
import static de.fenmedor.model.RunningProgram.idle;
import static de.fenmedor.model.RunningProgram.item;
import static de.fenmedor.model.RunningProgram.messageOf;
import static de.fenmedor.model.RunningProgram.pressButton;
import static de.fenmedor.model.RunningProgram.storage;
import static de.fenmedor.model.RunningProgram.textOf;
import static de.fenmedor.model.RunningProgram.waitForDialog;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the File and Edit menus, run in the program started through Main (demo edition,
 * under Xvfb): menu items are clicked, the dialogs they open are answered as a user would.
 * The tests share the program and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileMenuTest {

    /**
     * A ClassRule keeps one folder for the whole class. Later tests reach files written by earlier
     * ones through the storage path and the recent list.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startProgram() throws Exception {
        // The program starts once, and every test acts on the same windows and project. With
        // NAME_ASCENDING the order is aFile..., editMenu..., newReplaces..., openReads...,
        // openRecent..., openingASecond..., securedProject..., theDemo..., windowOfItsOwn...; each
        // test finds what the one before left.
        RunningProgram.start();
    }

    /** Job: open - a project file chosen in File > Open comes back with its elements. */
    @Test(timeout = 120000)
    public void openReadsAProjectWithItsElements() throws Exception {
        Project project = contextManager.getProject();
        Problem problem = (Problem) project.getDescription().getElementsByClass(Problem.class).get(0);
        // The changes are made inside a transaction that ends before saving, so they are written
        // as one finished edit.
        UndoTransaction t = project.getStorage().createEdit("edit", true);
        problem.setName("Deliveries are late");
        Statement statement = new Statement();
        project.getDiscussion().addElement(statement);
        statement.setText("Too few trucks");
        t.end();
        // the demo edition cannot save (see theDemoEditionCannot...): the file is written by the storage
        // the save action hands the project to
        File file = new File(folder.getRoot(), "deliveries.cons");
        // storage.save writes the file directly, because the Save menu item is disabled in this
        // edition.
        assertTrue(storage.save(project, file.getPath()));

        click("FileDialogue.load");
        chooseFile(file);
        closeDialogs();

        Project opened = contextManager.getProject();
        // Opening puts a new project object in place of the current one rather than filling it.
        assertFalse(opened == project);
        assertEquals(file.getPath(), storage.getPath());
        // the window is titled by the opened file, as when it is opened from the command line
        String title = contextManager.getTitle();
        assertTrue(title, title.startsWith(LicenceVersions.getEditionName() + " : deliveries.cons"));
        assertEquals("Deliveries are late",
            ((Problem) opened.getDescription().getElementsByClass(Problem.class).get(0)).getName());
        Statement read = (Statement) opened.getDiscussion().getElementsByClass(Statement.class).get(0);
        assertEquals("Too few trucks", read.getText());
    }

    /** Job: new - File > New replaces the opened project by a new, empty and unsaved one. */
    @Test(timeout = 120000)
    public void newReplacesTheProjectByAnEmptyOne() throws Exception {
        Project before = contextManager.getProject();
        click("FileDialogue.new");
        // "open a new window?" - no, here
        pressButton(waitForDialog(), "No");
        closeDialogs();

        Project created = contextManager.getProject();
        assertFalse(created == before);
        assertFalse(storage.isSaved());
        assertEquals(0, created.getDiscussion().getElementCount());
        assertEquals("", ((Problem) created.getDescription().getElementsByClass(Problem.class).get(0)).getName());
    }

    /** Templates: a project secured with a password opens from File > Open once the password is given. */
    @Test(timeout = 120000)
    public void securedProjectOpensWithItsPassword() throws Exception {
        Project project = contextManager.getProject();
        project.getSignature().setPassword("open sesame");
        File file = new File(folder.getRoot(), "secured.cons");
        // The project is saved with its password set, so opening the file asks for it.
        assertTrue(storage.save(project, file.getPath()));

        // a wrong password is refused with the program's message
        openWithPassword(file, "open simsim");
        JDialog refusal = waitForDialog();
        assertTrue(textOf(refusal), textOf(refusal).contains(I18N.get("Errors").getString("Signature.wrong_password")));
        closeDialogs();
        // The refused open leaves the storage not marked as saved.
        assertFalse(storage.isSaved());

        openWithPassword(file, "open sesame");
        closeDialogs();
        assertEquals(file.getPath(), storage.getPath());
        assertTrue(contextManager.getProject().getSignature().passwordCheck("open sesame"));
    }

    /** Job: recent files - an opened file is listed in File > Open recent and opens from there. */
    @Test(timeout = 120000)
    public void openRecentListsAndReopensTheOpenedFile() throws Exception {
        // This relies on openReadsAProjectWithItsElements running just before: the storage path is
        // deliveries.cons, and the recent list starts with it followed by "#".
        File file = new File(storage.getPath());
        assertTrue(file.getPath(), file.isFile());
        assertTrue(ModelerSettings.getRecentFilenames(), ModelerSettings.getRecentFilenames().startsWith(file.getPath() + "#"));
        Project before = contextManager.getProject();

        final JMenu recent = (JMenu) item("FileDialogue.loadRecent");
        // The menu is selected on the event thread, and idle lets the queue settle before its
        // first item is read.
        SwingUtilities.invokeAndWait(() -> recent.setSelected(true));
        idle();
        final AbstractButton entry = recent.getItem(0);
        assertTrue(entry.getText(), entry.getText().endsWith("[" + file.getPath() + "]"));
        // invokeLater keeps this thread free to wait for the question the click opens and to
        // answer it.
        SwingUtilities.invokeLater(() -> entry.doClick());
        // "open in a new window?" - no, here
        JDialog question = waitForDialog();
        assertEquals(I18N.get("GUI").getString("FileDialogue.loadAction_newWindow.msg"), messageOf(question));
        pressButton(question, "No");
        closeDialogs();

        assertFalse(contextManager.getProject() == before);
        assertEquals(file.getPath(), storage.getPath());
    }

    /** Job: open - a second project opens while one whose formulas are validated is open, titled unmodified. */
    @Test(timeout = 120000)
    public void openingASecondProjectWithFormulasNeitherHangsNorMarksIt() throws Exception {
        Project project = contextManager.getProject();
        Subsystem model = contextManager.getScenario().getModel();
        UndoTransaction t = project.getStorage().createEdit("model", true);
        Factor[] factors = new Factor[3];
        String[] names = { "Alpha", "Beta", "Gamma" };
        for (int i = 0; i < 3; i++) {
            factors[i] = new Factor();
            model.addElement(factors[i]);
            factors[i].setName(names[i]);
            // Each formula names the factor before it: Alpha uses Gamma, Beta uses Alpha, Gamma
            // uses Beta. The links run Alpha to Beta to Gamma and back to Alpha, so the model
            // holds a loop.
            factors[i].setFormulaText(names[(i + 2) % 3] + "*0.5+1");
            Interaction link = new Interaction();
            model.addElement(link);
            link.setFrom(factors[i]);
            link.setTo(factors[(i + 1) % 3]);
        }
        t.end();
        File first = new File(folder.getRoot(), "first.cons");
        File second = new File(folder.getRoot(), "second.cons");
        assertTrue(storage.save(project, first.getPath()));
        // The same project is saved under two names, so the loop below opens one file while an
        // equal one with formulas is open.
        assertTrue(storage.save(project, second.getPath()));

        for (File file : new File[] { first, second }) {
            // the diagram shown hears the model's changes
            click("Workflow.setWorkstepCausal_analysis");
            closeDialogs();
            click("FileDialogue.load");
            chooseFile(file);
            closeDialogs();
            Thread.sleep(3000); // formulas compiled, validation running
            idle();
            assertEquals(file.getPath(), storage.getPath());
            // This is equality, not startsWith: the title must carry nothing after the file name,
            // such as a modification mark.
            assertEquals(LicenceVersions.getEditionName() + " : " + file.getName(), contextManager.getTitle());
        }
    }

    /** Job: a file that is not a project file is refused with the program's message. */
    @Test(timeout = 120000)
    public void aFileThatIsNoProjectIsRefusedWithAMessage() throws Exception {
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        Project before = contextManager.getProject();

        click("FileDialogue.load");
        chooseFile(notes);
        JDialog message = waitForDialog();
        // The expected text is the program's own message with the file path filled in.
        String expected = I18N.get("Errors").getString("FileDialogue.no_version_message_{0}", notes.getPath());
        assertEquals(expected, messageOf(message));
        pressButton(message, "OK");

        // The refused file replaced nothing; the same project object is still open.
        assertTrue(contextManager.getProject() == before);
        // a refused file is no recent file
        assertFalse(ModelerSettings.getRecentFilenames(), ModelerSettings.getRecentFilenames().contains(notes.getPath()));
    }

    /** Job: undo and redo from the Edit menu of an added, a changed and a deleted element. */
    @Test(timeout = 120000)
    public void editMenuUndoesAndRedoesAddChangeAndDelete() throws Exception {
        Project project = contextManager.getProject();
        Problem problem = (Problem) project.getDescription().getElementsByClass(Problem.class).get(0);
        String name = problem.getName();
        int count = project.getDiscussion().getElementCount();
        Statement statement = new Statement();
        UndoTransaction t = project.getStorage().createEdit("add", true);
        project.getDiscussion().addElement(statement);
        t.end();
        t = project.getStorage().createEdit("change", true);
        problem.setName("Costs rise");
        t.end();
        t = project.getStorage().createEdit("delete", true);
        project.getDiscussion().removeElement(statement);
        t.end();

        // Each undo reverses one transaction, latest first: the delete restores count + 1, then
        // the name comes back, then the add is removed.
        click("ContextManager.undo");
        assertEquals(count + 1, project.getDiscussion().getElementCount());
        click("ContextManager.undo");
        assertEquals(name, problem.getName());
        click("ContextManager.undo");
        assertEquals(count, project.getDiscussion().getElementCount());
        // Redo repeats them in their first order: the add, then the name change, then the delete.
        click("ContextManager.redo");
        click("ContextManager.redo");
        assertEquals("Costs rise", problem.getName());
        assertEquals(count + 1, project.getDiscussion().getElementCount());
        click("ContextManager.redo");
        assertEquals(count, project.getDiscussion().getElementCount());
    }

    /** Edition limits: the demo edition cannot save, save as, or secure a project (templates). */
    @Test(timeout = 120000)
    public void theDemoEditionCannotSaveNorSecureAProject() throws Exception {
        assertFalse(item("FileDialogue.save").isEnabled());
        assertFalse(item("FileDialogue.saveas").isEnabled());
        // the templates tool loads on first use; its action then follows the edition
        actions.createMenuItem("TemplatesTool.secureProject");
        assertFalse(actions.getAction("TemplatesTool.secureProject").isEnabled());
    }

    /**
     * Job: new - answered "Yes", File > New opens a second window that works beside the first, reporting no error;
     * the first window keeps the title of the file it holds.
     */
    @Test(timeout = 120000)
    public void windowOfItsOwnForANewProjectWorksBesideTheFirst() throws Exception {
        JFrame first = RunningProgram.frame;
        ContextManager2 firstContext = contextManager;
        String title = firstContext.getTitle();
        assertTrue(title, title.startsWith(LicenceVersions.getEditionName() + " : "));
        PrintStream err = System.err;
        // The frame count is taken before the click and handed to attach, which follows the window
        // the click adds.
        int before = ApplicationFrameUtilities.getApplicationFrames().size();
        click("FileDialogue.new");
        pressButton(waitForDialog(), "Yes");
        RunningProgram.attach(before);
        Thread.sleep(2000);
        // the second start leaves stderr's filter as it was and no bug report open
        assertTrue(System.err == err);
        for (Window w : Window.getWindows()) {
            assertFalse(String.valueOf(w), w instanceof JDialog && w.isShowing());
        }
        // After attach, RunningProgram.frame and contextManager refer to the new window.
        assertFalse(RunningProgram.frame == first);
        assertEquals(title, firstContext.getTitle());
        click("Workflow.setWorkstepCausal_analysis");
        click("DiagramEditing.insertFactor");
        assertEquals("Causal_analysis", contextManager.getCurrentWorkstep().getName());
        assertEquals(1, contextManager.getScenario().getModel().getElementsByClass(Factor.class).size());

        // With frame set back to the first window, this click must change only the first window's
        // workstep; the second keeps Causal_analysis.
        RunningProgram.frame = first;
        click("Workflow.setWorkstepQuantification");
        assertEquals("Quantification", firstContext.getCurrentWorkstep().getName());
        assertEquals("Causal_analysis", contextManager.getCurrentWorkstep().getName());
    }

    // ------------------------------------------------------------------ helpers

    private static void openWithPassword(File file, final String password) throws Exception {
        click("FileDialogue.load");
        chooseFile(file);
        JDialog ask = waitForDialog();
        final JPasswordField field = (JPasswordField) findOf(ask, JPasswordField.class);
        assertNotNull("no password field", field);
        // The password is typed on the event thread before OK is pressed.
        SwingUtilities.invokeAndWait(() -> field.setText(password));
        pressButton(ask, "OK");
    }

}
