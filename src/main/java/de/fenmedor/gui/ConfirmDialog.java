/*
 * Declares the dialogs a tool may open: file choice, yes/no and yes/no/cancel questions, property
 * editing checked by a validation result, messages, list choice, wizards and print service choice.
 */
package de.fenmedor.gui;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.model.elems.Element2;

import java.io.File;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

/**
 * The dialogs the tools ask for through {@link ScreenState2#getDialogHandler()}, implemented by
 * {@link DialogFactory}.
 */
public interface ConfirmDialog {

    /**
     * Both file dialogs take a preselected file and a type code; this one filters with a
     * FileFilter, the next with a typical extension string.
     */
    File showFileDialog(File preselection, int type, FileFilter fileFilter, String title);

    File showFileDialogWithExtension(File preselection, int type, String typicalExt, String title);

    /**
     * The only method here that declares InterruptedException, so every caller must catch or
     * rethrow it.
     */
    boolean showYesNoCancel(Object presentation, String title, boolean isWideDialog, boolean isResizable)
            throws InterruptedException;

    int showChangePropertiesDialog(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable);

    /**
     * Same as the overload above plus two flags: whether validation errors are shown apart from
     * the form and whether the cancel button is hidden.
     */
    int showChangePropertiesDialog(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable,
            boolean showValidationErrorsSeperately, boolean hideCancelButton);

    boolean confirmYesNo(Object presentation, String title);

    void showMessage(JComponent messagePanel, String title);

    void showMessages(JComponent[] messages, String title);

    void showTextMessage(String message);

    int showConfirmMessage(String message, boolean blocking);

    void reportComponent(JComponent component, boolean warning);

    List chooseList(List descriptors, List preselection, String title, String columnHeader);

    /**
     * The wizard gets its steps, the action run to finish it, the screen state and a flag for
     * modality.
     */
    void runWizard(WizardStep[] steps, String title, WizardAction actionToFinishWizard, ScreenState2 screenState2,
            boolean modal);

    PrintService choosePrintService(DocFlavor familyOfPrintServices, PrintRequestAttributeSet attributes);

    void setDecisiveAction(IDecisiveAction decisiveAction);
}
