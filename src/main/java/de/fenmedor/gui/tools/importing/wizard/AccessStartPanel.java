/*
 * Builds the wizard page that picks an Access database file for an AccessData element and checks
 * its connection, offering only the .mdb extension. The open button, the path field and the delete
 * button each write the filename into the shared AccessData. The first two then run the anonymous
 * validator, whose result is shown in the report list at the bottom and whose state string
 * ("connected" or "nconnected") is sent to listeners. The constructor copies the project's
 * relative directory into the AccessData before the panel is built.
 */
package de.fenmedor.gui.tools.importing.wizard;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.AppUtils;
import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;

public class AccessStartPanel extends WizardPanel {
    /**
     * Shared target of all three controls; its filename is null when no file is set, which is what
     * the delete button's enabled state follows.
     */
    private AccessData accessData;
    private static final String[] importableExtensions = new String[]{".mdb"};
    private final ExtensionFileFilter fileFilter =
            new ExtensionFileFilter(I18N.get("GUI").getString("AccessStartPanel.importableFilesDescription"),
                    importableExtensions);
    private ScreenState2 context;
    private ConfirmDialog fileDialog;
    private StyledButton openButton = new StyledButton(I18N.get("GUI").getString("XLSStartPanel.button.open"));
    private StyledButton deleteButton = new StyledButton(I18N.get("GUI").getString("XLSStartPanel.button.delete"));
    private JTextField pathField = new JTextField();
    /**
     * Connection validator. getAbstraction returns a fixed name rather than the held object, and
     * setAbstraction needs an AccessData or the cast fails.
     */
    private final AbstractionHolder accessDataBinding = new AbstractionHolder() {
        private AccessData data;

        @Override
        public Object getAbstraction() {
            return "AccessData";
        }

        @Override
        public void setAbstraction(Object abstraction) {
            data = (AccessData) abstraction;
        }

        @Override
        public ValidationResult validate() {
            ValidationResult result = new ValidationResult();
            // Before an AccessData is bound, validation yields an empty result and sends no state
            // string.
            if (data == null) {
                return result;
            }
            String errMsg = data.validateConnection();
            // An empty message from validateConnection means success. Any text becomes the error
            // in the report list and the state "nconnected"; "connected" is the value
            // ImportStartPanel's listener needs to enable Next.
            if (!ModelUtilities.isEmptyString(errMsg)) {
                result.addError(errMsg);
                notifyListeners("nconnected");
            } else {
                notifyListeners("connected");
            }
            return result;
        }
    };
    private CompositeValidationResultModel validationView = new CompositeValidationResultModel();

    public AccessStartPanel(AccessData accessData, ScreenState2 context) {
        super(I18N.get("GUI").getString("AccessStartPanel.dialog.title"), true);
        this.accessData = accessData;
        this.context = context;
        // Gives the element the same base directory that the open and path handlers use to shorten
        // filenames.
        accessData.setRelativeDir(context.getModel().getProject().getRelativeDirectory());
        this.fileDialog = (context).getDialogHandler();
        //Bindings setzen
        accessDataBinding.setAbstraction(accessData);
        // Delete is offered only when the element already holds a filename.
        deleteButton.setEnabled(accessData.getFilename() != null);

        // If building fails, the trace goes to standard output and no content is set, leaving the
        // page empty.
        try {
            JComponent panel = buildPanel();
            setContent(panel);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Lays out seven columns and six rows. The guidance spans columns 2 to 7 of row 1; row 2 holds
     * the relative flag, path field and open button; row 4 holds the delete button; and row 6
     * holds the report list across columns 1 to 6.
     */
    private JComponent buildPanel() {
        // Create an instance of the form layout
        FormLayout fl = new FormLayout("1dlu,80dlu,5dlu, 140dlu, 5dlu, 60dlu, 1dlu", "10dlu, 30dlu, 10dlu, 30dlu, 10dlu, 100dlu");

        // Initialize the builder with the specified layout
        PanelBuilder pb = new PanelBuilder(fl);

        CellConstraints cc = new CellConstraints();

        DecisiveLabel infoLbl = new DecisiveLabel("<html><table width=\"300px\"><tr><td valign=\"top\">" + I18N.get("GUI").getString("AccessStartPanel.dialog.guidance") + "</td></tr></table></html>");

        pb.add(infoLbl, cc.xywh(2, 1, 6, 1));
        // The checkbox only shows whether the project has a relative directory; it is disabled, so
        // the user cannot change it.
        boolean relative = false;
        if (context.getModel().getProject().getRelativeDirectory().length() > 0) {
            relative = true;
        }
        JCheckBox relativeCheckBox = new DecisiveCheckBox(I18N.get("GUI").getString("HyperlinkControl.File.relative"), relative);
        relativeCheckBox.setEnabled(false);
        relativeCheckBox.setToolTipText("<html><table width=\"330px\"><tr><td valign=\"top\">" + I18N.get("GUI").getString("HyperlinkControl.File.relativeTooltip", context.getModel().getProject().getRelativeDirectory()) + "</td></tr></table></html>");
        pb.add(relativeCheckBox, cc.xy(2, 2));

        pb.add(pathField, cc.xy(4, 2));
        pb.add(openButton, cc.xy(6, 2));

        pb.add(deleteButton, cc.xy(2, 4));


        openButton.addActionListener(new ActionListener() {

            // A cancelled dialog returns null, which is turned into an empty path so the caller
            // has a single case to test.
            private File chooseFile() {
                File f = fileDialog.showFileDialog(null, 1, fileFilter, null);
                if (f == null) {
                    f = new File("");
                }
                return f;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                File file = chooseFile();
                String filepath = file.getPath();
                // On cancel nothing is changed, but validation still runs on the current filename.
                if (!ModelUtilities.isEmptyString(filepath)) {
                    // The model gets the project-relative form, while the field shows the full
                    // chosen path.
                    accessData.setFilename(toRelativePath(filepath));
                    deleteButton.setEnabled((filepath != null));
                    pathField.setText(filepath);
                }
                validationView.setValidationResult(accessDataBinding.validate());
            }

            private String toRelativePath(String filepath) {
                return AppUtils.makeRelativeToProject(filepath, context.getModel().getProject());
            }
        });

        // Runs when Enter is pressed in the field. The typed text is stored as-is or shortened by
        // the helper below, and the field text itself is not rewritten.
        pathField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String filepath = pathField.getText();
                accessData.setFilename(toRelativePath(filepath));
                deleteButton.setEnabled((filepath != null));
                validationView.setValidationResult(accessDataBinding.validate());
            }

            // Files inside the project directory become relative; other existing files are copied into it
            private String toRelativePath(String filepath) {
                File importFile = new File(filepath);
                // A path that does not exist is stored unchanged, so validation reports it.
                if (!importFile.exists()) {
                    return filepath;
                }

                Project p = context.getModel().getProject();
                // Paths are shortened only with a project whose relative directory is non-empty;
                // otherwise the full path is returned below.
                if (p != null && !p.getRelativeDirectory().equals("") && filepath != null) {
                    String fileName = filepath.substring(filepath.lastIndexOf(File.separator) + 1).trim();
                    try {
                        // Directory and name are joined directly, so this match needs the
                        // directory string to end in the separator; on a match the bare name is
                        // returned. With directory "/proj/", "/proj/sub/a.mdb" gives "sub/a.mdb",
                        // while "/other/a.mdb" is copied into "/proj/" and gives "a.mdb".
                        if (!filepath.equals(p.getRelativeDirectory() + fileName)) {
                            if (filepath.startsWith(p.getRelativeDirectory())) {
                                fileName = filepath.substring(p.getRelativeDirectory().length());
                            } else {
                                File file = new File(filepath.trim());
                                if (file.exists()) {
                                    FileUtils.copyFileToDirectory(file, new File(p.getRelativeDirectory()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed copy is reported to the user, but the bare name is still
                        // returned and stored.
                        LogConfigurator.getErrorHandler().userError("HyperlinkControl.File.noMove", new Object[]{e.getMessage()});
                    }


                    return fileName;
                }

                return filepath;
            }

        });

        // Clears the filename, field and button, and destroys the element when it has a parent;
        // with an undo storage these steps form one edit.
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UndoStorage storage = accessData.getStorage();
                final String dsc = I18N.get("Undo").getString("XLSStartPanel.delete");
                if (storage != null) {
                    // The edit is always ended in finally; on an exception it is first rolled back
                    // under the same description.
                    UndoTransaction ut = storage.createEdit(dsc, false);
                    try {
                        accessData.setFilename(null);
                        deleteButton.setEnabled(false);
                        pathField.setText("");

                        //If accessData is not assigned to a parent group, it is not destroyed:
                        Group owningScenario = (Group) accessData.getParentElement();
                        if (owningScenario != null) {
                            accessData.destroy();
                        }
                    } catch (Exception err) {
                        ut.rollback(err, dsc);
                    } finally {
                        ut.end();
                    }
                } else {
                    // Without undo storage the same steps run directly, with no rollback.
                    accessData.setFilename(null);
                    deleteButton.setEnabled(false);
                    pathField.setText("");

                    //If accessData is not assigned to a parent group, it is not destroyed:
                    Group owningScenario = (Group) accessData.getParentElement();
                    if (owningScenario != null) {
                        accessData.destroy();
                    }
                }
            }
        });


        JComponent reportList = ValidationResultViewFactory.createReportList(validationView);
        // Keeps the preferred width but fixes the height at 40 pixels.
        reportList.setPreferredSize(new Dimension(reportList.getPreferredSize().width, 40));
        pb.add(reportList, cc.xywh(1, 6, 6, 1));

        return pb.getPanel();
    }

    /**
     * Nothing to detach here: the listeners are on this panel's own components.
     */
    @Override
    public void removeListeners() {
    }

}
