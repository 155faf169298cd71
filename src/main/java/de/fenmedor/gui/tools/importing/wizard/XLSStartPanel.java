/*
 * Builds the first step of a spreadsheet import: one .xls file, chosen through the file dialog or
 * typed into a text field, is stored in the shared XLSData as a name relative to the project.
 * Choosing or typing a file, and refresh, rerun validation, which shows the data's connection
 * message as an error and notifies "connected" or "nconnected". Typing the path of an existing
 * file outside the project's relative directory copies it there and keeps only its name. Delete
 * clears the name, the field and the button, and destroys the data when it has a parent group,
 * inside an undo transaction when the data has undo storage.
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
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.XLSData;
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

public class XLSStartPanel extends WizardPanel {
	private XLSData xlsData;
	/**
	 * Extensions accepted by the file filter passed to the dialog.
	 */
	private final static String[] fileExtensions = { ".xls" };
	private final ExtensionFileFilter fileFilter = new ExtensionFileFilter(I18N
			.get("GUI").getString(
					"XLSStartPanel.importableFilesDescription"), fileExtensions);
	private ScreenState2 context;

	private ConfirmDialog fileChooser;
	private StyledButton openButton = new StyledButton(I18N.get("GUI")
			.getString("XLSStartPanel.button.open"));
	private StyledButton deleteButton = new StyledButton(I18N.get("GUI")
			.getString("XLSStartPanel.button.delete"));
	private JTextField filenameField = new JTextField();
	/**
	 * Validation target; its data stays null until setAbstraction runs, and until then validate
	 * returns an empty result.
	 */
	private final AbstractionHolder validationModel = new AbstractionHolder() {

		private XLSData data = null;
		@Override
		public Object getAbstraction() {
			return "XLSData";
		}

		@Override
		public void setAbstraction(Object object) {
			data = (XLSData) object;
		}

		@Override
		public ValidationResult validate() {

			ValidationResult result = new ValidationResult();
			if (data == null) {
				// nothing to validate without data
				return result;
			}

			String connError = data.validateConnection();

			if (!ModelUtilities.isEmptyString(connError)) {
				result.addError(connError);
				notifyListeners("nconnected");
			} else {
				notifyListeners("connected");
			}
			return result;
		}

	};
	private CompositeValidationResultModel validationView = new CompositeValidationResultModel();

	public XLSStartPanel(XLSData data, ScreenState2 context) {
		super(I18N.get("GUI").getString("XLSStartPanel.dialog.title"), true);
		xlsData = data;
		this.context = context;
		// Set before building so the data resolves file names against the project's current
		// directory.
		xlsData.setRelativeDir(context.getModel().getProject().getRelativeDirectory());
		fileChooser = context.getDialogHandler();
		validationModel.setAbstraction(xlsData);
		// If building fails, the stack trace goes to standard output and the panel is left without
		// content.
		try {
			this.setContent(buildPanel());
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	private JComponent buildPanel() {
		// panel layout
		FormLayout layout = new FormLayout(
				"1dlu, 80dlu, 5dlu, 140dlu, 5dlu, 60dlu, 1dlu", // columns
				"10dlu, 30dlu, 10dlu, 30dlu, 10dlu, 100dlu"); // rows

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(
				new DecisiveLabel(
						"<html><table width=\"300px\"><tr><td valign=\"top\">"
								+ I18N.get("GUI").getString(
										"XLSStartPanel.dialog.guidance")
								+ "</td></tr></table></html>"),
				cc.xywh(2, 1, 6, 1));

		// Ticked when the project has a non-empty relative directory; disabled, so it only
		// displays that state.
		boolean externalFile = false;
		if (context.getModel().getProject().getRelativeDirectory().length() > 0) {
			externalFile = true;
		}
		JCheckBox relative = new DecisiveCheckBox(I18N.get("GUI").getString(
				"HyperlinkControl.File.relative"), externalFile);
		relative.setEnabled(false);
		relative.setToolTipText("<html><table width=\"330px\"><tr><td valign=\"top\">"
				+ I18N.get("GUI").getString("HyperlinkControl.File.relativeTooltip", context.getModel().getProject().getRelativeDirectory())
				+ "</td></tr></table></html>");

		builder.add(relative, cc.xy(2, 2));
		builder.add(filenameField, cc.xy(4, 2));
		builder.add(openButton, cc.xy(6, 2));

		builder.add(deleteButton, cc.xy(2, 4));

		openButton.addActionListener(new ActionListener() {

			// A null from the dialog becomes a file with an empty path, so the caller's
			// empty-string check covers both outcomes.
			private File chooseFile() {
				File chosenfile = fileChooser.showFileDialog(null,
						1, fileFilter, null);
				if (chosenfile == null) {
					chosenfile = new File("");
				}
				return chosenfile;
			}

			@Override
			public void actionPerformed(ActionEvent arg0) {
				File chosenfile = chooseFile();
				String path = chosenfile.getPath();
				if (!ModelUtilities.isEmptyString(path)) {
					// The data gets the project-relative name while the field shows the full
					// chosen path.
					String relativePath = toRelativePath(path);
					xlsData.setFilename(relativePath);
					deleteButton.setEnabled(path != null);
					filenameField.setText(path);
				}
				// Validation runs even when no file was chosen.
				validationView.setValidationResult(validationModel.validate());
			}

			private String toRelativePath(String path) {
				return AppUtils.makeRelativeToProject(path, context.getModel().getProject());
			}
		});

		filenameField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Runs on Enter; the typed text goes through resolveFilename before it is stored.
				String filename = filenameField.getText();
				xlsData.setFilename(resolveFilename(filename));
				deleteButton.setEnabled(filename != null);
				validationView.setValidationResult(validationModel.validate());
			}

			// this method copies files into the project directory if necessary
			private String resolveFilename(String filename) {
				// copy file to project dir
				File fileFilter = new File(filename);
				// A path to a file that does not exist is stored exactly as typed, with no copy.
				if(!fileFilter.exists()) {
					return filename;
				}
				Project project = context.getModel().getProject();

				// With a relative directory "/p/": "/p/data.xls" gives "data.xls"; "/p/sub/a.xls"
				// starts with it and gives "sub/a.xls"; "/tmp/a.xls" is copied into "/p/" and
				// gives "a.xls".
				if (project != null && !project.getRelativeDirectory().equals("") && filename != null) {
					String relDir = project.getRelativeDirectory();
					String fname = filename.substring(filename
							.lastIndexOf(File.separator) + 1).trim();
					try {
						if (!filename.equals(relDir + fname)) {
							if (filename.startsWith(relDir)) {
								fname = filename.substring(relDir.length());
							} else {
								File source = new File(filename.trim());
								// if non-existing file entered as reference
								// dont operate
								if (source.exists()) {
									FileUtils.copyFileToDirectory(source, new File(
											project.getRelativeDirectory()));
								}
							}
						}
					} catch (Exception ex) {
						// A failed copy is reported as a user error with the exception message,
						// and the bare file name is still returned.
						LogConfigurator.getErrorHandler().userError("HyperlinkControl.File.noMove", new Object[]{ex.getMessage()});
					}
					return fname;
				}
				return filename;
			}

		});

		// delete button action
		deleteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				UndoStorage storage = xlsData.getStorage();
				String message = I18N.get("Undo").getString("XLSStartPanel.delete");
				if (storage != null) {
					// All changes share one undo transaction; an exception rolls it back, and end
					// runs in every case.
					UndoTransaction undo = storage.createEdit(		message, false);
					try {
						xlsData.setFilename(null);
						deleteButton.setEnabled(false);
						filenameField.setText("");
						// The parent is cast to Group, and destroy runs only when the data has a
						// parent.
						Group parent = (Group) xlsData.getParentElement();
						if (parent != null) {
							xlsData.destroy();
						}
					} catch (Exception e) {
						undo.rollback(e, message);
					} finally {
						undo.end();
					}
				} else {
					// Without undo storage the same steps run directly, with nothing recorded for
					// undo.
					xlsData.setFilename(null);
					deleteButton.setEnabled(false);
					filenameField.setText("");
					Group parent = (Group) xlsData.getParentElement();
					if (parent != null) {
						xlsData.destroy();
					}
				}
			}
		});

		JComponent compo = ValidationResultViewFactory
				.createReportList(validationView);
		compo.setPreferredSize(new Dimension(compo.getPreferredSize().width,
				40));
		builder.add(ValidationResultViewFactory.createReportList(validationView)
				, cc.xywh(1, 6, 6, 1));
		return builder.getPanel();
	}

	/**
	 * Re-reads the relative directory before rebuilding the field as relative directory plus
	 * stored name; a null name leaves the field empty and the delete button disabled.
	 */
	public void refresh() {
		Project p =context.getModel().getProject();
		xlsData.setRelativeDir(p.getRelativeDirectory());
		xlsData.pushReading();
		String fn = xlsData.getFilename();
		deleteButton.setEnabled(fn != null);
		if(fn!=null){
			fn = p.getRelativeDirectory() + fn;
		}
		filenameField.setText(fn);
		validationView.setValidationResult(validationModel.validate());
	}

	@Override
	public void removeListeners() {
	}

}
