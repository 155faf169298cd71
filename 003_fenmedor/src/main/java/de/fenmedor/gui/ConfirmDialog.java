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
 * {@link DialogFactory}. The default methods are the other names the tools call the same dialogs
 * by.
 */
public interface ConfirmDialog {

    File showFileDialog(File preselection, int type, FileFilter fileFilter, String title);

    File showFileDialogWithExtension(File preselection, int type, String typicalExt, String title);

    boolean showYesNoCancel(Object presentation, String title, boolean isWideDialog, boolean isResizable)
            throws InterruptedException;

    int showChangePropertiesDialog(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable);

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

    void runWizard(WizardStep[] steps, String title, WizardAction actionToFinishWizard, ScreenState2 screenState2,
            boolean modal);

    PrintService choosePrintService(DocFlavor familyOfPrintServices, PrintRequestAttributeSet attributes);

    void setDecisiveAction(IDecisiveAction decisiveAction);

    default void showWizard(WizardStep[] steps, String title, WizardAction actionToFinishWizard,
            ScreenState2 screenState2, boolean modal) {
        runWizard(steps, title, actionToFinishWizard, screenState2, modal);
    }

    default void startWizard(WizardStep[] steps, String title, WizardAction actionToFinishWizard,
            ScreenState2 screenState2, boolean modal) {
        runWizard(steps, title, actionToFinishWizard, screenState2, modal);
    }

    default void actionSelected(IDecisiveAction decisiveAction) {
        setDecisiveAction(decisiveAction);
    }

    default void showInfo(String message) {
        showTextMessage(message);
    }

    default int showQuestion(String message, boolean blocking) {
        return showConfirmMessage(message, blocking);
    }

    default void showDialog(JComponent messagePanel, String title) {
        showMessage(messagePanel, title);
    }

    default void showDialog(JComponent[] messages, String title) {
        showMessages(messages, title);
    }

    default void showComponent(JComponent messagePanel, String title) {
        showMessage(messagePanel, title);
    }

    default boolean confirmBlocking(Object presentation, String title, boolean isWideDialog, boolean isResizable)
            throws InterruptedException {
        return showYesNoCancel(presentation, title, isWideDialog, isResizable);
    }

    default boolean askConfirmation(Object presentation, String title) {
        return confirmYesNo(presentation, title);
    }

    default int showDialog(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable) {
        return showChangePropertiesDialog(presentation, title, element, actionOkToClose, validationResult,
                isWideDialog, isResizable);
    }

    default int showDialog(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable,
            boolean showValidationErrorsSeperately, boolean hideCancelButton) {
        return showChangePropertiesDialog(presentation, title, element, actionOkToClose, validationResult,
                isWideDialog, isResizable, showValidationErrorsSeperately, hideCancelButton);
    }

    default File showFileChooser(File preselection, int type, FileFilter fileFilter, String title) {
        return showFileDialog(preselection, type, fileFilter, title);
    }

    default File chooseFile(File preselection, int type, FileFilter fileFilter, String title) {
        return showFileDialog(preselection, type, fileFilter, title);
    }

    default File chooseFile(File preselection, int type, String typicalExt, String title) {
        return showFileDialogWithExtension(preselection, type, typicalExt, title);
    }

    default boolean confirm(Object presentation, String title, boolean isWideDialog, boolean isResizable)
            throws InterruptedException {
        return showYesNoCancel(presentation, title, isWideDialog, isResizable);
    }

    default boolean confirmAndWait(Object presentation, String title, boolean isWideDialog, boolean isResizable)
            throws InterruptedException {
        return showYesNoCancel(presentation, title, isWideDialog, isResizable);
    }

    default void showMessage(String message) {
        showTextMessage(message);
    }

    default void showWindow(JComponent messagePanel, String title) {
        showMessage(messagePanel, title);
    }

    default List chooseItems(List descriptors, List preselection, String title, String columnHeader) {
        return chooseList(descriptors, preselection, title, columnHeader);
    }

    default int showSheet(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable) {
        return showChangePropertiesDialog(presentation, title, element, actionOkToClose, validationResult,
                isWideDialog, isResizable);
    }

    default int showSheet(Object presentation, String title, Element2 element, Action actionOkToClose,
            ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable,
            boolean showValidationErrorsSeperately, boolean hideCancelButton) {
        return showChangePropertiesDialog(presentation, title, element, actionOkToClose, validationResult,
                isWideDialog, isResizable, showValidationErrorsSeperately, hideCancelButton);
    }
}
