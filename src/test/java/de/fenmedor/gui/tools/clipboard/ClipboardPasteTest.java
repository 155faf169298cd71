package de.fenmedor.gui.tools.clipboard;

import static de.fenmedor.model.RunningProgram.click;
import static de.fenmedor.model.RunningProgram.closeDialogs;
import static de.fenmedor.model.RunningProgram.contextManager;
import static de.fenmedor.model.RunningProgram.roles;
import static de.fenmedor.model.RunningProgram.textOf;
import static de.fenmedor.model.RunningProgram.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.model.RunningProgram;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job: copy and paste through the clipboard tool, in the program started through Main (demo
 * edition, under Xvfb). Its licence rule stays in force: elements copied in another installation
 * or from a template are not pasted.
 */
public class ClipboardPasteTest {

    @Test(timeout = 180000)
    public void pastingElementsCopiedElsewhereIsRefused() throws Exception {
        RunningProgram.start();
        click("Workflow.setWorkstepCausal_analysis");
        final ScreenState2 screen = (ScreenState2) roles.get("Screenstate");
        final ElementFactory editing = (ElementFactory) screen.getMethods().findComponent("Editing");
        // the model's diagram, shown as the causal analysis shows it
        SwingUtilities.invokeAndWait(() -> {
            // The diagram is made inside one undo transaction, ended before the diagram is shown.
            UndoTransaction t = contextManager.getProject().getStorage().createEdit("diagram", true);
            Diagram diagram = editing.createDiagramFor(contextManager.getScenario(), null, "cld");
            t.end();
            screen.showDiagram(diagram);
        });
        // a copy made elsewhere: its digest is not the one this installation's copies carry
        StringSelection copied = new StringSelection(
            "CONSIDEOCLIPBOARD\nCAUSEFFECT;0123456789abcdef0123456789abcdef\nFACTOR;f1;Trucks");
        // The selection also serves as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copied, copied);
        // The factor count before the paste; it must be the same after it.
        int factors = contextManager.getProject().findElementsByClass(Factor.class).size();

        click("ClipboardTool.paste");
        // The refusal comes as a dialog whose text holds the localised error message.
        String message = textOf(waitForDialog());
        assertTrue(message, message.contains(
            I18N.get("Errors").getString("ClipboardTool.cannot_copy_from_template")));
        // Closed, so later steps and tests in the same running program find no leftover dialog.
        closeDialogs();
        assertEquals(factors, contextManager.getProject().findElementsByClass(Factor.class).size());
    }
}
