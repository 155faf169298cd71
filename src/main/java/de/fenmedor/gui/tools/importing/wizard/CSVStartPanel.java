/*
 * Builds the first step of a CSV import wizard: a Swing panel where the user picks one or more
 * files and the field and text delimiters, writing each choice straight into the shared CSVData.
 * The add and remove buttons change the data and rebuild the list from it, and the list's property
 * listener copies the list model back into the data and reruns validation. Validation asks the
 * data to check its connection, shows any message as an error in the report list and notifies
 * listeners with "connected" or "nconnected". The constructor must set the data's relative
 * directory and validation target before buildPanel runs, and removeListeners detaches the list
 * and combo listeners.
 */
package de.fenmedor.gui.tools.importing.wizard;

import com.jgoodies.forms.builder.ButtonBarBuilder;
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
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class CSVStartPanel extends WizardPanel {
	/**
	 * Model edited in place by every listener here, and the source the file list is rebuilt from
	 * after each add or remove.
	 */
	private CSVData csvData;
	private JList fileList = new JList();
	private StyledButton addButton = new StyledButton(I18N.get("GUI").getString("CSVStartPanel.button.add"));
	private StyledButton removeButton = new StyledButton(I18N.get("GUI").getString("CSVStartPanel.button.remove"));

	/**
	 * Fires on any bound property change of the JList, including the model swap that setListData
	 * makes, so each setListData call resets the data's file list from the model and reruns
	 * validation.
	 */
	private PropertyChangeListener fileListListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			ListModel list = fileList.getModel();
			// The model's entries are copied into a fresh list so the data never holds the Swing
			// model itself.
			List l = new ArrayList();
			for (int i = 0; i < list.getSize(); i++) {
				l.add(list.getElementAt(i));
			}
			csvData.setFileList(l);
			validationView.setValidationResult(validationModel.validate());
		}
	};

	/**
	 * The combo listener maps indices 0 to 3 to ";", ",", tab and space. The braced entries are
	 * labels only, so reordering them requires changing that switch and the list buildPanel
	 * selects from.
	 */
	private JComboBox separatorBox = new StyledComboBox(new String[] { ";", ",", "{Tab}", "{Space}" });
	/**
	 * Index 0 "{None}" is stored as an empty string.
	 */
	private JComboBox textDelimiterBox = new StyledComboBox(new String[] { "{None}", "\"", "'"});

	/**
	 * The value comes from the current selection, not from the event item. Any source other than
	 * separatorBox is treated as the text delimiter box. Both boxes start at the data's values
	 * (none selected for a value they do not list), so the data changes only when a selection
	 * changes.
	 */
	private ItemListener comboListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// A single listener serves both boxes, so the event source decides which data field is
			// written.
			if (e.getSource().equals(separatorBox)) {
				switch (separatorBox.getSelectedIndex()) {
				case 0:
					csvData.setSeparatorname(";");
					break;
				case 1:
					csvData.setSeparatorname(",");
					break;
				case 2:
					csvData.setSeparatorname("\t");
					break;
				case 3:
					csvData.setSeparatorname(" ");
					break;
				}
			} else {
				switch (textDelimiterBox.getSelectedIndex()) {
				case 0:
					csvData.setDeliminatorname("");
					break;
				case 1:
					csvData.setDeliminatorname("\"");
					break;
				case 2:
					csvData.setDeliminatorname("'");
					break;
				}
			}
		}

	};

	/**
	 * Extensions accepted by the file filter passed to the file dialog.
	 */
	private final static String[] fileExtensions = { ".csv", ".tab" };
	private final ExtensionFileFilter fileFilter = new ExtensionFileFilter(I18N
			.get("GUI").getString(
					"CSVDataControl.importableFilesDescription"), fileExtensions);
	private ScreenState2 context;

	private ConfirmDialog fileChooser;
	/**
	 * Validation target for this panel; its data stays null until the constructor calls
	 * setAbstraction, and until then validate returns an empty result.
	 */
	private final AbstractionHolder validationModel = new AbstractionHolder() {

		private CSVData data = null;
		@Override
		public Object getAbstraction() {
			return "CSVData";
		}

		@Override
		public void setAbstraction(Object object) {
			data = (CSVData) object;
		}

		@Override
		public ValidationResult validate() {

			ValidationResult result = new ValidationResult();
			if (data == null) {
				// nothing to validate without data
				return result;
			}

			// An empty or null message means the data's files and settings passed its connection
			// check.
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
	/**
	 * Holds the latest result; the report list built in buildPanel displays whatever is set here.
	 */
	private CompositeValidationResultModel validationView = new CompositeValidationResultModel();

	/**
	 * The abstraction must be set before buildPanel, because the setListData call there triggers
	 * fileListListener and validation; without it the first result would be empty.
	 */
	public CSVStartPanel(CSVData csvData, ScreenState2 context) {
		super(I18N.get("GUI").getString("CSVStartPanel.dialog.title"), true);
		this.csvData = csvData;
		this.context = context;
		this.csvData.setRelativeDir(context.getModel().getProject().getRelativeDirectory());
		fileChooser = this.context.getDialogHandler();
		validationModel.setAbstraction(this.csvData);
		this.setContent(buildPanel());
	}

	private JComponent buildPanel() {
		// panel layout
		FormLayout layout = new FormLayout("pref:grow, pref, pref", // columns
				"pref, 5dlu, 60dlu, 5dlu, 5dlu, pref, pref, pref:grow, 30dlu"); // rows

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(
				new DecisiveLabel(
						"<html><table width=\"300px\"><tr><td valign=\"top\">"
								+ I18N.get("GUI").getString(
										"CSVStartPanel.dialog.guidance")
								+ "</td></tr></table></html>"),
				cc.xyw(1, 1, 3));

		JScrollPane fileScrollPane = new JScrollPane(fileList,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Attached before setListData so the initial model swap already syncs the data and shows
		// the first validation result.
		fileList.addPropertyChangeListener(fileListListener);

		fileList.setListData(csvData.getFileList().toArray());

		builder.add(fileScrollPane, cc.xywh(1, 3, 3, 2));

		// Ticked when the project has a non-empty relative directory; the box is disabled, so it
		// only displays that state.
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
		builder.add(relative, cc.xy(1, 6));

		ActionListener addremoveListener = new ActionListener() {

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
			public void actionPerformed(ActionEvent ae) {
				String actionCommand = ae.getActionCommand();
				if ("add file cmd".equals(actionCommand)) {
					File chosenfile = chooseFile();
					String path = chosenfile.getPath();
					if (!ModelUtilities.isEmptyString(path)) {
						Project p = context.getModel().getProject();
						// Refreshed from the project so addFile sees the project's current
						// directory, not only the one set at construction.
						csvData.setRelativeDir(p.getRelativeDirectory());
						csvData.addFile(toRelativePath(path));
						// The model swap fires fileListListener, which writes the list back into
						// the data and validates.
						fileList.setListData(csvData.getFileList().toArray());
					}
				} else if ("remove file cmd".equals(actionCommand)) {
					// Index is -1 when nothing is selected, and then nothing is removed. Example:
					// entries [a, b, c] with index 1 selected become [a, c].
					int index = fileList.getSelectedIndex();
					if (index >= 0) {
						ListModel list = fileList.getModel();
						List l = new ArrayList();
						for (int i = 0; i < list.getSize(); i++) {
							l.add(list.getElementAt(i));
						}
						l.remove(index);
						csvData.setFileList(l);
						fileList.setListData(csvData.getFileList().toArray());
					}

				}
				// Runs for both commands, even when nothing was added or removed.
				csvData.validateConnection();
				validationView.setValidationResult(validationModel.validate());
			}

			private String toRelativePath(String path) {
				return AppUtils.makeRelativeToProject(path, context.getModel().getProject());
			}
		};

		// These command strings must match the ones compared in actionPerformed.
		addButton.setActionCommand("add file cmd");
		addButton.addActionListener(addremoveListener);
		removeButton.setActionCommand("remove file cmd");
		removeButton.addActionListener(addremoveListener);
		ButtonBarBuilder bbb = new ButtonBarBuilder();
		bbb.addGriddedButtons(new JButton[] { addButton, removeButton });
		builder.add(bbb.getPanel(), cc.xyw(2, 6, 1));

		// delimiters
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Each cell gets 10 pixels of space below and to the right; grid row 1 stays empty,
		// separating the two rows.
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		String s = I18N.get("GUI").getString("CSVStartPanel.field_delimiter");
		panel.add(new DecisiveLabel(s), gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		panel.add(separatorBox, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		s = I18N.get("GUI").getString( "CSVStartPanel.text_delimiter");
		panel.add(new DecisiveLabel(s), gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		panel.add(textDelimiterBox, gridBagConstraints);
		builder.add(panel, cc.xywh(1, 8, 1, 1));

		// Example: a stored separator "\t" has index 2 in this list, so "{Tab}" is shown; the
		// value lists match the box entries position by position.
		separatorBox.setSelectedIndex(Arrays.asList(";", ",", "\t", " ").indexOf(csvData.getSeparatorname()));
		textDelimiterBox.setSelectedIndex(Arrays.asList("", "\"", "'").indexOf(csvData.getDeliminatorname()));
		// Listeners are attached only after the initial selections, so setting them up writes
		// nothing back into csvData.
		separatorBox.addItemListener(comboListener);
		textDelimiterBox.addItemListener(comboListener);

		 JComponent compo = ValidationResultViewFactory.createReportList(validationView);
		 compo.setPreferredSize(new Dimension(compo.getPreferredSize().width, 40));
		// The report list spans all three columns in the last row.
		builder.add(ValidationResultViewFactory.createReportList(validationView),
			cc.xywh(1, 9, 3, 1));
		return builder.getPanel();
	}

	@Override
	public void removeListeners() {
		fileList.removePropertyChangeListener(fileListListener);
		separatorBox.removeItemListener(comboListener);
		textDelimiterBox.removeItemListener(comboListener);
	}

	/**
	 * Reruns validation only; the list and delimiters are not re-read from the data.
	 */
	public void refresh() {
		validationView.setValidationResult(validationModel.validate());

	}

}
