/*
 * Runs the whole program and checks that the refresh export rewrites a CSV file once the model has
 * changed. The model is Growth (8) feeding Inflow, which feeds a Stock that starts at 20,
 * simulated from time 0 to 4. After a first run, a cockpit table of the stock and a CSV exchange
 * element pointing at a temporary file are added, and a second run is followed by a plain CSV
 * export. Growth is then set to 3, and the refresh export tool is driven through its dialogs. The
 * test polls the file until its text differs from the first export. Model edits and actions run on
 * the Swing event thread, while waits and file reads stay on the test thread.
 */
package de.fenmedor.gui.tools.exporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The refresh export of the running program (started through Main, run under Xvfb): a table of
 * a stock fed by a growth, exported to a CSV file, is written again after the growth changed.
 * The refresh export has no menu item; it is reached through its action.
 */
public class RefreshExportTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the CSV file never
     * carries over from an earlier run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The factor is added to the model before its name, type and formula are set. A null formula
     * leaves the formula unset, which the stock relies on.
     */
    private static Factor factor(Subsystem model, String name, String type, String formula) {
        Factor f = new Factor();
        model.addElement(f);
        f.setName(name);
        f.setType(type);
        if (formula != null) {
            f.setFormulaText(formula);
        }
        return f;
    }

    /**
     * Adds a directed interaction from the first factor to the second to the model.
     */
    private static void link(Subsystem model, Factor from, Factor to) {
        Interaction i = new Interaction();
        model.addElement(i);
        i.setFrom(from);
        i.setTo(to);
    }

    /** The showing dialog with a button of this text, pressed. */
    private static void press(String text) throws Exception {
        // Polls up to 100 times with 100 ms pauses, about 10 s, looking through the showing
        // dialogs for a button with this text. The click is posted with invokeLater, so the test
        // thread is not held up by whatever the click opens. idle then lets the program settle
        // before returning.
        for (int t = 0; t < 100; t++) {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w instanceof JDialog && w.isShowing() ? RunningProgram.button(w, text) : null;
                if (b != null) {
                    SwingUtilities.invokeLater(() -> b.doClick());
                    RunningProgram.idle();
                    return;
                }
            }
            Thread.sleep(100);
        }
        // No such button appeared within about 10 s.
        throw new AssertionError("no dialog with " + text);
    }

    /** Run simulation, as the menu gives it; waits for the end of the run it queued. */
    private void run() throws Exception {
        // invokeAndWait returns once the action has queued the run, not when the run has finished.
        SwingUtilities.invokeAndWait(() -> RunningProgram.actions.getAction("SystemDynamics.runSimulation")
            .actionPerformed(new ActionEvent(this, 0, "run")));
        // The latch is counted down by a task queued behind the run on the same queue, so it opens
        // only after the queue has reached that task.
        CountDownLatch done = new CountDownLatch(1);
        ((RunnableQueue) ((ComponentLookup) RunningProgram.roles.get("ComponentFactory"))
            .findComponent("DecisiveThread")).enqueue(() -> done.countDown());
        // The await result is ignored: after 60 s the test goes on even if the run has not
        // finished.
        done.await(60, TimeUnit.SECONDS);
    }

    /** The stock in the file's last row. */
    private static String written(File file) throws Exception {
        // Takes the last line of the file and returns its field at index 1 as text. A file with no
        // lines fails here with an exception.
        List<String> lines = Files.readAllLines(file.toPath());
        return lines.get(lines.size() - 1).split(";")[1];
    }

    /** Job: after the growth changed, the refresh export writes the values of the new run into the table's file. */
    @Test(timeout = 240000)
    public void theRefreshExportWritesTheNewRun() throws Exception {
        RunningProgram.start();
        File file = tmp.newFile("stock.csv");
        Scenario scenario = RunningProgram.contextManager.getScenario();
        // One-element arrays carry values out of the lambdas, which can only capture effectively
        // final locals.
        Factor[] growth = new Factor[1];
        Factor[] stock = new Factor[1];
        Table[] table = new Table[1];
        SwingUtilities.invokeAndWait(() -> {
            Subsystem model = scenario.getModel();
            // All model edits happen inside one edit. end runs in finally, so the edit is closed
            // even if a step throws.
            UndoTransaction t = RunningProgram.contextManager.getProject().getStorage().createEdit("model", true);
            try {
                growth[0] = factor(model, "Growth", "auxiliary", "8");
                Factor inflow = factor(model, "Inflow", "rate", "[Growth]");
                stock[0] = factor(model, "Stock", "level", null);
                stock[0].setInitialValue(20);
                link(model, growth[0], inflow);
                link(model, inflow, stock[0]);
                // Start 0, end 4 and step 1 give four steps. With Growth at 8, the stock ends at
                // 20 + 4 × 8 = 52.
                Simulation sim = (Simulation) model.generateSimulation();
                sim.setStartTime(0);
                sim.setEndTime(4);
                sim.setStepSize(1);
            } finally {
                t.end();
            }
        });
        ValidatorService validators = (ValidatorService) ((ComponentLookup) RunningProgram.roles.get("ComponentFactory"))
            .findComponent("Validators");
        // The first ten polls always wait, so an empty issue list read before validation has run
        // cannot end the wait. After that, polling stops as soon as no quantification issue
        // remains, or after 100 polls (10 s).
        for (int i = 0; i < 100 && (i < 10 || !validators.getIssues("quantification").isEmpty()); i++) {
            Thread.sleep(100);
        }
        run();
        // a cockpit table of the stock (the run records only what the cockpits show), exported
        // to the file as its popup's "Export as CSV" leaves it
        SwingUtilities.invokeAndWait(() -> {
            // The cockpit must be open, because the table action below takes the scenario's first
            // SimCockpit as the table's parent.
            RunningProgram.actions.getAction("SimCockpitTool.openSimcockpit").withArguments(new Object[] { scenario })
                .actionPerformed(new ActionEvent(this, 0, "open"));
            UndoTransaction t = scenario.getStorage().createEdit("table", true);
            try {
                Curve curve = new Curve();
                scenario.addElement(curve);
                // The curve refers to the stock's simulated series, so the table built from this
                // node shows the stock.
                curve.setRef(stock[0].getSimSeries());
                List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
                nodes.add(new DefaultMutableTreeNode(curve));
                RunningProgram.actions.getAction("TableTool.addTable").withArguments(new Object[] { nodes, 20, 20,
                    scenario.findElementsByClass(SimCockpit.class).get(0) }).actionPerformed(new ActionEvent(this, 0, "add"));
                // The scenario holds only this one table, so index 0 is the one just added.
                table[0] = (Table) scenario.findElementsByClass(Table.class).get(0);
                CSVData csv = new CSVData();
                scenario.getExchange().addElement(csv);
                // The filenames value is a ";"-terminated list, here holding a single entry.
                csv.setFilenames(file.getPath() + ";");
                csv.setRef(table[0]);
            } finally {
                t.end();
            }
        });
        // The second run fills the table, which did not exist during the first run.
        run();
        SwingUtilities.invokeAndWait(() -> {
            // The table to export is passed as an action value. SHOW_FILECHOOSER set to false
            // keeps the action from asking for a file.
            RunningProgram.actions.getAction("Exporting.exportCSV").putValue("Table", table[0]);
            RunningProgram.actions.getAction("Exporting.exportCSV").putValue("SHOW_FILECHOOSER", Boolean.FALSE);
            RunningProgram.actions.getAction("Exporting.exportCSV").actionPerformed(null);
        });
        // The first export's text is kept, both to detect the rewrite and as the message of the
        // next assertion.
        String first = new String(Files.readAllBytes(file.toPath()));
        // Expected value 52 = 20 + 4 × 8. Commas become dots before parsing, since the exported
        // number may use a decimal comma.
        assertEquals(first, 52, Double.parseDouble(written(file).replace(',', '.')), 1e-9);

        // the growth set to 3, as in a parameter list; then the refresh export
        SwingUtilities.invokeAndWait(() -> {
            // The change goes through an edit of the growth factor's own storage, as an edit in a
            // parameter list would.
            UndoTransaction t = growth[0].getStorage().createEdit("growth", true);
            try {
                growth[0].setFormulaText("3");
            } finally {
                t.end();
            }
        });
        // invokeLater, not invokeAndWait, so the test thread is free to press the buttons of the
        // dialog the tool opens.
        SwingUtilities.invokeLater(() -> RunningProgram.actions.getAction("RefreshExportTool.open").actionPerformed(null));
        // The button text is looked up through I18N, so the search works in any language the
        // program runs in.
        press(I18N.get("GUI").getString("RefreshExportControl.button.invoke_refresh"));
        press("Yes");
        // Polls up to 10 s until the file text differs from the first export.
        for (int i = 0; i < 100 && first.equals(new String(Files.readAllBytes(file.toPath()))); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(first, new String(Files.readAllBytes(file.toPath())));
        // With Growth at 3, the stock ends at 20 + 4 × 3 = 32.
        assertEquals(32, Double.parseDouble(written(file).replace(',', '.')), 1e-9);
    }
}
