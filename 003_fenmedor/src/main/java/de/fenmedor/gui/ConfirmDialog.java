package de.fenmedor.gui;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.model.elems.Element2;

import java.io.File;
import java.util.List;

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

    void showTextMessage(String message);

    int showConfirmMessage(String message, boolean blocking);

    void reportComponent(JComponent component, boolean warning);

    List chooseList(List descriptors, List preselection, String title, String columnHeader);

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

    default boolean askYesNo(Object presentation, String title) {
        return confirmYesNo(presentation, title);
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
