/*
 * Writes a small plan in the intermediate format, starts the whole program on it with -no_update
 * and -import_intermediate, switches to Causal analysis, and opens the properties of a producer
 * box and then of a milestone box. Each dialog's text must hold a label read from the GUI bundle,
 * so the check follows the bundle's language. The process modeller setting is read first and
 * written back in finally, whatever the started program does to it.
 */
package de.fenmedor.methods.exchange;

import static org.junit.Assert.assertTrue;

import de.fenmedor.Main;
import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Producer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: start the program with -import_intermediate on a converted project plan and, in Causal
 * analysis, open the properties of a task's producer box and of its milestone box (run under Xvfb).
 */
public class ImportedPlanPropertiesTest {

    /**
     * The temporary folder and the plan in it are removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 180000)
    public void producerAndMilestoneBoxesShowTheirProperties() throws Exception {
        boolean processFeature = ModelerSettings.isShowProcessModelerFeature();
        try {
            File plan = tmp.newFile("house.xml.Fenmedor.xml");
            // The milestone and the producer are both named Foundation; the milestone's externalId
            // is the producer's id, interaction i1 runs from producer to milestone, and i2 from
            // the resource Mason to the producer with a duration of 40.0.
            Files.write(plan.toPath(), ("<model id=\"model\" name=\"house\"><projects id=\"p\"><subsystem id=\"s0\" name=\"House\">"
                    + "<milestone externalId=\"p1\" id=\"m1\" name=\"Foundation\"/><producer id=\"p1\" name=\"Foundation\"/>"
                    + "</subsystem></projects><nlresources id=\"nlr\"><nonlevelResource id=\"r1\" name=\"Mason\"/></nlresources>"
                    + "<interactions id=\"i\"><interaction from=\"p1\" id=\"i1\" name=\"a\" to=\"m1\" type=\"0\"/>"
                    + "<interaction duration=\"40.0\" from=\"r1\" id=\"i2\" name=\"b\" to=\"p1\" type=\"2\"/></interactions></model>")
                    .getBytes(StandardCharsets.UTF_8));
            int before = ApplicationFrameUtilities.getApplicationFrames().size();
            Main.main(new String[] { "-no_update", "-import_intermediate", plan.getPath() });
            RunningProgram.attach(before);
            RunningProgram.click("Workflow.setWorkstepCausal_analysis");

            // The producer's dialog must show the resources label, the milestone's the initial
            // value label of level quantification.
            showProperties(Producer.class, I18N.get("GUI").getString("ProducerPropertiesControl.resources.label"));
            showProperties(Milestone.class, I18N.get("GUI").getString("LevelQuantificationControl.InitialValueLabel"));
        } finally {
            ModelerSettings.setShowProcessModelerFeature(processFeature);
        }
    }

    /** Shows the properties of the House diagram's box of that kind, as a double click does. */
    private void showProperties(Class kind, String label) throws Exception {
        // Stays null if no box matches; when several match, the loop keeps the last one.
        Box box = null;
        List boxes = RunningProgram.contextManager.getScenario().findElementsByClass(Box.class);
        for (int i = 0; i < boxes.size(); i++) {
            Element2 ref = ((Box) boxes.get(i)).getRef();
            // Ghost boxes are skipped, and both kinds are found by the shared name Foundation.
            if (kind.isInstance(ref) && "Foundation".equals(ref.getName()) && !((Box) boxes.get(i)).getGhost()) {
                box = (Box) boxes.get(i);
            }
        }
        final Box shown = box;
        // invokeLater returns at once, so this thread is free to wait for the dialog while the
        // event thread opens it.
        SwingUtilities.invokeLater(() -> RunningProgram.actions.createAction("DiagramTool.showProperties", shown).actionPerformed(null));
        JDialog dialog = RunningProgram.waitForDialog();
        String text = RunningProgram.textOf(dialog);
        // The text is read and the dialogs closed before asserting, so a failed check leaves no
        // dialog open for the next step.
        RunningProgram.closeDialogs();
        assertTrue(kind.getSimpleName() + ": " + text, text.contains(label));
    }
}
