/*
 * Provides a wizard page where the user picks a .mdb file for an AccessData element, either
 * through the dialog handler's file chooser or by typing a path and pressing Enter, and can clear
 * the choice with a delete button. The open button and the path field both write the filename into
 * the AccessData and then run the inner validator. The validator's result replaces the one in the
 * composite model shown in a report list at the bottom of the form. Each validation of a set
 * element also fires "connected" or "nconnected" to the panel's listeners. Delete clears the
 * filename and destroys the element when it has a parent, inside an undo transaction when the
 * element has a storage.
 */
package de.fenmedor.gui.tools.importing.wizard;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;

/**
 * Panel responsible for selecting the access file
 */
public class AccessFileSelectPanel extends WizardPanel {

    /**
     * Only this extension is passed to the file filter used by the open dialog.
     */
    private static final String[] FILE_EXTENSIONS = { ".mdb" };

    /**
     * Element being edited: the constructor gives it the project's relative directory and hands it
     * to the validator, and all three button and field listeners write its filename.
     */
    private AccessData accessData;

    private ConfirmDialog fileDialog;

    private StyledButton openButton = new StyledButton(I18N
            .get("GUI").getString("XLSStartPanel.button.open"));

    private StyledButton deleteButton = new StyledButton(
            I18N.get("GUI").getString("XLSStartPanel.button.delete"));

    /**
     * Source of the project, whose relative directory drives the checkbox, relativizing and
     * copying, and of the dialog handler used for file selection.
     */
    private ScreenState2 wizardContext;

    private final ExtensionFileFilter fileFilter = new ExtensionFileFilter(
            I18N.get("GUI").getString("AccessStartPanel.importableFilesDescription"),
            FILE_EXTENSIONS);

    private JTextField pathField = new JTextField();

    /**
     * Keeps its own reference to the element, set once in the constructor; getAbstraction returns
     * a fixed key string rather than the element.
     */
    private final AbstractionHolder validator = new AbstractionHolder() {
        private AccessData accessData = null;

        public Object getAbstraction() {
            return "AccessData";
        }

        public void setAbstraction(Object object) {
            this.accessData = (AccessData) object;
        }

        public ValidationResult validate() {
            // perform validation
            ValidationResult vr = new ValidationResult();
            // Before setAbstraction runs, validation yields an empty result and notifies nobody.
            if (this.accessData == null) {
                return vr;
            }

            // validate the file
            //
            String error = this.accessData.validateConnection();
            // When ModelUtilities reports the connection error as empty, the connection counts as
            // working; otherwise the error becomes the validation result and listeners hear
            // "nconnected".
            if (ModelUtilities.isEmptyString(error)) {
                AccessFileSelectPanel.this.notifyListeners("connected");
            } else {
                vr.addError(error);
                AccessFileSelectPanel.this.notifyListeners("nconnected");
            }

            return vr;
        }
    };

    /**
     * Backs the report list; it is replaced wholesale after each open or typed-path change rather
     * than merged.
     */
    private CompositeValidationResultModel validationResultModel = new CompositeValidationResultModel();

    /**
     * Create Access start panel
     * 
     * @param accessData
     *            the data element
     * @param wizardContext
     *            the main frame
     */
    public AccessFileSelectPanel(AccessData accessData, ScreenState2 wizardContext) {
        super(
                I18N.get("GUI").getString("AccessStartPanel.dialog.title"),
                true);
        // Both fields must be set before buildPanel runs, since the checkbox, tooltip and
        // listeners read them.
        this.accessData = accessData;
        this.wizardContext = wizardContext;

        // set relative dir on access data
        this.accessData
                .setRelativeDir(wizardContext.getModel().getProject()
                        .getRelativeDirectory());

        // set file dialog
        this.fileDialog = wizardContext.getDialogHandler();

        // set validation controller on panel
        this.validator.setAbstraction(this.accessData);

        // rebuild buttons
        this.deleteButton.setEnabled(this.accessData.getFilename() != null);

        // try to create panel
        try {
            // A failure while building is only printed to standard output, leaving the panel
            // without content.
            this.setContent(this.buildPanel());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * build panel for access form
     * 
     * @return panel
     */
    private JComponent buildPanel() {

        // Seven columns with 1dlu outer margins and 5dlu gaps, so controls sit in columns 2, 4 and
        // 6; rows 2 and 4 hold controls and row 6 the report list.
        FormLayout layout = new FormLayout("1dlu, 80dlu, " + "5dlu, "
                + "140dlu, 5dlu, " + "60dlu, 1dlu",
                "10dlu, 30dlu, 10dlu, 30dlu,10dlu,100dlu");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        DecisiveLabel info = new DecisiveLabel(
                "<html><table width=\"300px\"><tr><td valign=\""
                        + "top\">"
                        + I18N.get("GUI").getString("AccessStartPanel.dialog.guidance")
                        + "</td></tr></table></html>");

        // The guidance text spans columns 2 to 7 of the first row.
        builder.add(info, cc.xywh(2, 1, 6, 1));

        // The box is ticked only when the project has a non-empty relative directory.
        boolean relative = false;
        if (this.wizardContext.getModel().getProject()
                .getRelativeDirectory().length() > 0) {
            relative = true;
        }

        JCheckBox checkBox = new DecisiveCheckBox(
                I18N.get("GUI").getString("HyperlinkControl.File" + ".relative"),
                relative);

        // Disabled, so the checkbox only displays whether paths are stored relative to the project
        // directory.
        checkBox.setEnabled(false);
        checkBox.setToolTipText("<html><table width=\"330px\"><tr>"
                + "<td valign=\"top\">"
                + I18N.get("GUI").getString("HyperlinkControl.File" + ".relativeTooltip",
                        this.wizardContext.getModel().getProject()
                                .getRelativeDirectory()) + "</td></tr>"
                + "</table></html>");
        builder.add(checkBox, cc.xy(2, 2));

        builder.add(this.pathField, cc.xy(4, 2));
        builder.add(this.openButton, cc.xy(6, 2));
        // The delete button sits alone in row 4 under the checkbox.
        builder.add(this.deleteButton, cc.xy(2, 4));

        this.openButton.addActionListener(new ActionListener() {

            /**
             * File chooser for data files
             * 
             * @return the selected <code>File</code>, or an empty
             *         <code>File</code> if canceled
             */
            private File selectFile() {

                // A cancelled dialog returns null here, which becomes an empty File so
                // actionPerformed sees an empty path and leaves the current filename alone.
                File path = AccessFileSelectPanel.this.fileDialog.showFileDialog(
                        null, 1,
                        AccessFileSelectPanel.this.fileFilter,
                        null);

                if (path == null) {
                    path = new File("");
                }

                // return the selected file
                return path;
            }

            /**
             * EventHandler for open button
             * 
             * @param evt
             *            the action event
             */
            public void actionPerformed(ActionEvent evt) {

                // open file dialog
                String path = this.selectFile().getPath();
                // update button status
                if (!ModelUtilities.isEmptyString(path)) {
                    // The element stores the relativized path while the text field shows the full
                    // path as chosen; a cancel still falls through to revalidation.
                    AccessFileSelectPanel.this.accessData
                            .setFilename(this.relativize(path));
                    // path is non-null inside this branch, so this always enables the button.
                    AccessFileSelectPanel.this.deleteButton
                            .setEnabled(path != null);
                    AccessFileSelectPanel.this.pathField.setText(path);
                }

                // revalidate table
                AccessFileSelectPanel.this.validationResultModel
                        .setValidationResult(AccessFileSelectPanel.this.validator.validate());
            }

            /**
             * Relativize an absolute path
             */
            private String relativize(String path) {
                // Relativizing is delegated to AppUtils against the current project.
                return AppUtils.makeRelativeToProject(path,
                        AccessFileSelectPanel.this.wizardContext.getModel().getProject());
            }
        });

        this.pathField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Fires when Enter is pressed in the field; the typed text is normalized before
                // being stored, and validation runs again afterwards.
                String path = AccessFileSelectPanel.this.pathField
                        .getText();
                AccessFileSelectPanel.this.accessData
                        .setFilename(this.normalizeFilename(path));
                AccessFileSelectPanel.this.deleteButton
                        .setEnabled(path != null);

                // revalidate table
                AccessFileSelectPanel.this.validationResultModel
                        .setValidationResult(AccessFileSelectPanel.this.validator.validate());

            }

            private String normalizeFilename(String filename) {

                // Paths that do not exist are stored exactly as typed.
                if (new File(filename).exists()) {

                    Project f = AccessFileSelectPanel.this.wizardContext
                            .getModel().getProject();

                    // Without a project or relative directory there is nothing to relativize
                    // against, so an existing path is kept unchanged.
                    if (f == null
                            || f.getRelativeDirectory()
                                    .equals("") || filename == null) {

                        return filename;
                    }

                    // Bare file name after the last separator, trimmed: "/data/x/db.mdb" gives
                    // "db.mdb".
                    String name = filename
                            .substring(
                                    filename
                                            .lastIndexOf(File.separator) + 1)
                            .trim();

                    try {

                        // With relative directory "/proj/": "/proj/db.mdb" keeps name "db.mdb";
                        // "/proj/sub/db.mdb" becomes "sub/db.mdb"; "/other/db.mdb" is copied into
                        // "/proj/" and stored as "db.mdb".
                        if (!filename.equals(f.getRelativeDirectory()
                                + name)) {
                            if (filename
                                    .startsWith(f.getRelativeDirectory())) {
                                name = filename
                                        .substring(f
                                                .getRelativeDirectory()
                                                .length());
                            } else {

                                File sourceFile = new File(filename.trim());
                                if (sourceFile.exists()) {
                                    FileUtils.copyFileToDirectory(
                                            sourceFile,
                                            new File(f
                                                    .getRelativeDirectory()));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failed copy is reported as a user error, but the bare name is still
                        // returned, so the stored filename may point at a file absent from the
                        // relative directory.
                        LogConfigurator.getErrorHandler().userError(
                                "HyperlinkControl.File" + ".noMove",
                                new Object[] { ex.getMessage() });

                    }
                    return name;
                } else {
                    return filename;
                }
            }
        });

        this.deleteButton.addActionListener(new ActionListener() {
            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent evt) {

                // Whether an undo storage exists decides if deletion is recorded as one undoable
                // edit.
                UndoStorage storage = AccessFileSelectPanel.this.accessData
                        .getStorage();
                String description = I18N.get("Undo").getString("XLSStartPanel.delete");

                if (storage != null) {
                    // The edit collects every change made below; an exception rolls it back with
                    // the same description, and end runs in every case.
                    UndoTransaction cx = storage.createDeferredEdit(description,
                            false);
                    try {
                        AccessFileSelectPanel.this.accessData
                                .setFilename(null);
                        AccessFileSelectPanel.this.deleteButton
                                .setEnabled(false);
                        AccessFileSelectPanel.this.pathField
                                .setText("");

                        // The element is destroyed only while attached to a parent group; a
                        // detached element keeps existing with a null filename.
                        Group p = (Group) AccessFileSelectPanel.this.accessData
                                .getParentElement();

                        if (p != null) {
                            AccessFileSelectPanel.this.accessData
                                    .destroy();
                        }

                    } catch (Exception ex) {
                        cx.rollback(ex, description);
                    } finally {
                        cx.end();
                    }
                } else {
                    // Same steps as above without undo recording, for elements that have no
                    // storage.
                    AccessFileSelectPanel.this.accessData.setFilename(null);
                    AccessFileSelectPanel.this.deleteButton
                            .setEnabled(false);
                    AccessFileSelectPanel.this.pathField.setText("");
                    Group p = (Group) AccessFileSelectPanel.this.accessData
                            .getParentElement();
                    if (p != null) {
                        AccessFileSelectPanel.this.accessData.destroy();
                    }
                }
            }
        });

        JComponent validationResultList = ValidationResultViewFactory
                .createReportList(this.validationResultModel);
        // fix the preferred height
        Dimension min = validationResultList.getPreferredSize();
        // Keeps the list's preferred width but fixes its height at 40 so many messages do not push
        // the form taller.
        min.height = 40;
        validationResultList.setPreferredSize(min);

        // The report list spans columns 1 to 6 of the last row, whose 100dlu height leaves room
        // around it.
        builder.add(validationResultList,
                cc.xywh(1, 6, 6, 1));

        return builder.getPanel();
    }

    /**
     * {@inheritDoc}
     */
    public void removeListeners() {
        // empty
    }
}
