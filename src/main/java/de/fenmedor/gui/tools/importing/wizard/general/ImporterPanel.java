/*
 * Lets the user map the attribute keys of an Importer onto the columns of a database table chosen
 * from IData, then runs the import. Column 0 of the two-column JTable shows translated attribute
 * labels and column 1 shows database column names, and both are edited through combo boxes.
 * loadImporterData fills the table selector and the rows from the stored ImporterSettings; the add
 * and import actions index the tables by the selector's current index, which only has entries
 * after that call. A listener on the table translates labels back to keys and writes the rows to
 * the settings. A listener on the selector resets column 1 and stores the chosen table. Validation
 * asks the importer to check the keys, shows any message below the table and switches the import
 * button through setImportEnabled.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.ValidationDisplay;
import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.RendererComboBox;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.ImportReport;
import de.fenmedor.methods.importer.Importer;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogSetup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;

/**
 * A panel that represents an importer. This one can be shown in a dialog or wizard.
 * The comboPanel and optionsPanel can be extended and control the panel.
 *
 */
public class ImporterPanel extends WizardPanel {

	/**
	 * Set once in the constructor; the same instances are handed to the validator, which keeps its
	 * own references.
	 */
	private Importer importer;
	protected IData data;
	/**
	 * The table starts with no rows. The row order is the order in which mappings are saved and
	 * keys are passed to the importer.
	 */
	private JTable table = new JTable(new DefaultTableModel(new String[] { I18N.get("GUI").getString("ImportPanel.tableheader.fenmedorAttributes"), I18N.get("GUI").getString("ImportPanel.tableheader.databaseAttributes") }, 0));
	private JComboBox tableComboBox = new RendererComboBox();
	private AppLabel hintLabel = new AppLabel(I18N.get("GUI").getString("ImportPanel.label.lookItsATable") + " ");
	private DecisiveButton addButton = new DecisiveButton(I18N.get("GUI").getString("ImportPanel.button.addAttributes"));
	private DecisiveButton removeButton = new DecisiveButton(I18N.get("GUI").getString("ImportPanel.button.removeAttributes"));
	private DecisiveButton importButton = new DecisiveButton(I18N.get("GUI").getString("ImportPanel.button.doImport"));
	/**
	 * Registered on the table selector in buildPanel and removed in detachListeners.
	 */
	private TableSelectionListener comboListener = new TableSelectionListener();
	/**
	 * Registered on the table in loadImporterData and runs on any property change of the JTable,
	 * such as the cell-editor change it reports when an edit starts or ends, so the settings
	 * follow each edit.
	 */
	private PropertyChangeListener tableListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent arg0) {
			validate();
			try {
				//Store table values to importer
				ImporterSettings importerData = data.getImporterConfiguration(importer);
				String[] importerAttributes= importer.getImportKeys();
				List<String> attributes = new ArrayList<String>();
				List<String> columns = new ArrayList<String>();
				// Rows whose label matches no translated import key are skipped in both lists, so
				// columns and attributes stay parallel: a row showing the translation of key K
				// with column C adds K at the same index as C.
				for (int row = 0; row < table.getModel().getRowCount(); row ++) {
					String attribute = (String) table.getModel().getValueAt(row, 0);
					for (int i = 0; i < importerAttributes.length; i++) {
						if (attribute.equals(I18N.get("Model").getString(importerAttributes[i]))) {
							attributes.add(importerAttributes[i]);
							columns.add( (String) table.getModel().getValueAt(row, 1));
							break;
						}
					}
				}
				importerData.setMappings(toArray(columns), toArray(attributes));
				data.setImporterConfiguration(importerData);
			} catch (Exception e) {
				// Failures while saving are printed and dropped; the table keeps its rows.
				e.printStackTrace(System.out);
			}
		}

		// Copies the list into a new array of the same length and order; an empty list gives an
		// empty array.
		private String[] toArray(List<String> attributes) {
			String[] resultArray = new String[attributes.size()];
			for (int i = 0; i < resultArray.length; i++) {
				resultArray[i] = attributes.get(i);
			}
			return resultArray;
		}
	};
	/**
	 * Empty placeholders laid out beside the buttons in rows 5 and 7, for subclasses to fill with
	 * extra controls.
	 */
	protected JPanel optionsPanel = new JPanel();
	protected JPanel comboPanel = new JPanel();
	/**
	 * Reads the shared table directly but takes importer and data only from setAbstraction, which expects
	 * an Object array of exactly {Importer, IData} in that order.
	 */
	private final AbstractionHolder validator = new AbstractionHolder() {
		private Importer importer;
		private IData data;

		@Override
		public Object getAbstraction() {
			return "IImporter";
		}

		@Override
		public void setAbstraction(Object bean) {
			Object[] beans = (Object[]) bean;
			importer = (Importer) beans[0];
			data = (IData) beans[1];
		}

		/**
		 * Checks if fields contain valid values.
		 * Returns an ValidationResult. If errors were detected, results can be retrieved by ValidationResult.getMessages()
		 */
		@Override
		public ValidationResult validate() {
			ValidationResult result = new ValidationResult();
			
			// Before setAbstraction has run there is nothing to check, so an empty result (no errors) is
			// returned.
			if (importer == null || data == null) {
				return result;
			}
			
			// Each label is translated back to its key by comparing it with the translated form of
			// every import key; a label without a match is passed on unchanged.
			String[] keys = new String[table.getModel().getRowCount()];
			String[] allKeys = importer.getImportKeys();
			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				keys[i] = (String) table.getModel().getValueAt(i, 0);
				for (int j = 0; j < allKeys.length; j++) {
					if (keys[i].equals(I18N.get("Model").getString(allKeys[j]))) {
						keys[i] = allKeys[j];
						break;
					}
				}
			}
			// A message that ModelUtilities does not count as empty is reported as an error, and
			// setImportEnabled then receives true, which in this class disables the import button;
			// otherwise it receives false and the button is enabled.
			String message = importer.validate(keys);
			if (!ModelUtilities.isEmptyString(message)) {
				result.addError(message);
				setImportEnabled(true,keys);
			} else {
				setImportEnabled(false,keys);
			}
			return result;
		};
	};
	private ValidationDisplay validationReporter = new ValidationDisplay();
	private ScreenState2 wizard;

	/**
	 * Creates a new importer panel with a certain importer and data
	 * @param importer The importer that will be run
	 * @param data The data where it is imported into
	 * @param name The name of the panel
	 * @param wizard The frame used for showing the import result
	 */
	public ImporterPanel(Importer importer,
			IData data, String name, ScreenState2 wizard) {
		super(name,true);
		this.importer = importer;
		this.data = data;
		this.wizard = wizard;
		// The validator reads this pair instead of the panel's fields; if either is null, every
		// validation returns no errors.
		validator.setAbstraction(new Object[] { this.importer, this.data });
		// The panel is built before any data is loaded, so the table and the table selector stay
		// empty until loadImporterData runs.
		JComponent panel = buildPanel();
		setContent(panel);
	}

	/**
	 * Overrides the AWT validate, so layout passes that call it also rerun the importer check;
	 * each result replaces what the report list below the table shows.
	 */
	@Override
	public void validate() {
		ValidationResult validationResult = validator.validate();
		validationReporter.setValidationResult(validationResult);
	}

	/**
	 * Configures the panel (and its components) with the importer data in the database.
	 */
	public void loadImporterData() {
		// A non-null message means the connection is not usable, and the panel is then left
		// unchanged.
		String message = data.validateConnection();
		if (message != null) {
			return;
		}
		ImporterSettings importerData = data.getImporterConfiguration(importer);
		//Set selected table
		String[] tables = data.getTables();
		if (tables == null) {
			tables = new String[0];
		}
		// Replacing the model fires a property change, and a DefaultComboBoxModel built from a
		// non-empty array starts with its first entry selected. TableSelectionListener therefore
		// fills column 1 for that table before the stored table is reselected. A stored table that
		// is not among the tables is ignored.
		DefaultComboBoxModel model = new DefaultComboBoxModel(tables);
		tableComboBox.setModel(model);
		if (!ModelUtilities.isEmptyString(importerData.getTable()) && model.getIndexOf(importerData.getTable()) >= 0) {
			model.setSelectedItem(importerData.getTable());
		}
		//Set fields to be imported
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		TableColumn dropDown = table.getColumnModel().getColumn(0);
		table.setModel(tableModel);
		// The translated labels are written back into the array returned by getImportKeys.
		String[] keys = importer.getImportKeys();
		for (int i = 0; i < keys.length; i++) {
			keys[i] = I18N.get("Model").getString(keys[i]);
		}
		// Removing before adding keeps the listener registered only once when this method runs
		// again.
		table.removePropertyChangeListener(tableListener);
		dropDown.setCellRenderer(new TableComboRenderer(keys));
		dropDown.setCellEditor(new TableComboEditor(keys));
		table.addPropertyChangeListener(tableListener);
		
		//Load fields from database
		String[] importerAttributes = importerData.getKeys();
		// With no stored keys, the table is seeded with one row per required key, each mapped to
		// the first column of the selected table; otherwise each stored key gets one row with its
		// stored column.
		if (importerAttributes == null || importerAttributes.length == 0) {
			//Set up initial attributes
			tableModel.setRowCount(importer.getRequiredKeys().length);
			for (int i = 0; i < importer.getRequiredKeys().length; i++) {
				//First row is the label, second the value beeing attached from the database
				tableModel.setValueAt(I18N.get("Model").getString(importer.getRequiredKeys()[i]), i, 0);
				String[] columnNames = data.getColumnNames(data.getTables()[tableComboBox.getSelectedIndex()]);
				String columnToSet = "";
				try {
					// An empty column list lands here: the user is told, the enclosing dialog is
					// hidden, and the row gets an empty column name.
					columnToSet = columnNames[0];
				} catch (ArrayIndexOutOfBoundsException e) {
					LogSetup.getErrorHandler().userError("ImportPanel.missingSubscription", new Object[0]);
					((JDialog) getTopLevelAncestor()).setVisible(false);
				}
				tableModel.setValueAt(columnToSet, i, 1);
			}
		} else {
			tableModel.setRowCount(importerAttributes.length);
			for (int i = 0; i < importerAttributes.length; i++) {
				tableModel.setValueAt(I18N.get("Model").getString(importerAttributes[i]), i, 0);
				tableModel.setValueAt(importerData.getMapping(importerAttributes[i]), i, 1);
			}
		}
		// Runs once the rows reflect the loaded data, which also sets the import button.
		validate();
	}
	
	/**
	 * Builds the panel
	 */
	private JComponent buildPanel() {
		CellConstraints cc = new CellConstraints();
		// Three columns (growing content, a 5dlu gap, buttons), and rows for the selector, a 75dlu
		// table, the option and button rows, and a growing gap above a 30dlu validation list.
		FormLayout layout = new FormLayout("pref:grow, 5dlu, pref", "pref, 5dlu , 75dlu, 5dlu , pref, 5dlu , pref, pref:grow, 30dlu");
		PanelBuilder builder = new PanelBuilder(layout);

		// DB table label and combobox
		Box tableBox = new Box(BoxLayout.X_AXIS);
		tableBox.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		// Item and property changes on the selector go to the same listener, so both picking a
		// table and replacing the combo model refresh column 1.
		tableComboBox.addItemListener(comboListener);
		tableComboBox.addPropertyChangeListener(comboListener);
		tableBox.add(hintLabel);
		tableBox.add(Box.createHorizontalStrut(5));
		tableBox.add(tableComboBox);
		tableComboBox.setAlignmentX(Box.RIGHT_ALIGNMENT);
		builder.add(tableBox, cc.xyw(1, 1, 3));

		// Table
		JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		builder.add(scrollPane, cc.xyw(1, 3, 3));

		// Add and remove elements
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String command = e.getActionCommand();
				// A new row pairs the first import key's label with the first column of the
				// selected table, so it requires a selected table with at least one column.
				if ("add element".equals(command)) {
					((DefaultTableModel)table.getModel()).addRow(new Object[] { I18N.get("Model").getString(importer.getImportKeys()[0]), data.getColumnNames(data.getTables()[tableComboBox.getSelectedIndex()])[0] });
					validate();
				} else if ("remove element".equals(command)) {
					int row = table.getSelectedRow();
					if (row < 0 || row > table.getRowCount()) {
						return;
					}
					// Cancelling any active edit first keeps the editor from writing its value
					// into a row index that no longer exists after removal.
					table.editingCanceled(new ChangeEvent(this));
					((DefaultTableModel)table.getModel()).removeRow(row);
					validate();
				} else if ("import element".equals(command)) {
					try {
						// The config array is used twice. First it holds the column names from
						// column 1, which select the data to fetch. Then it is overwritten row by
						// row with the attribute keys from column 0, which go to importSubsystems
						// together with the fetched rows.
						String[] config = new String[table.getModel().getRowCount()];
						for (int i = 0; i < table.getModel().getRowCount(); i++ ) {
							config[i] = (String) table.getModel().getValueAt(i, 1);
						}
						DefaultTableModel model = data.getTableContent(data.getTables()[tableComboBox.getSelectedIndex()], config);
						// A null table content ends the action without a report.
						if (model != null) {
							String[] keys = importer.getImportKeys();
							for (int i = 0; i < table.getModel().getRowCount(); i++ ) {
								config[i] = (String) table.getModel().getValueAt(i, 0);
								for (int j = 0; j < keys.length; j++) {
									
									if (config[i].equals(I18N.get("Model").getString(keys[j]))) {
										config[i] = keys[j];
										break;
									}
								}
							}
							ImportReport result = importer.importSubsystems(model, config);
							DecisiveTextArea resultArea = new DecisiveTextArea(result.format(), wizard);
							resultArea.setEditable(false);
							try {
								// Placing the caret at the start of the last line makes the scroll
								// pane open at the end of the report.
								resultArea.setCaretPosition(resultArea.getLineStartOffset(resultArea.getLineCount()-1));
							} catch (BadLocationException e1) {
								// Caret stays at its default position
							}
							JScrollPane importResult = new JScrollPane(resultArea);
							importResult.setPreferredSize(new Dimension(480, 220));
							wizard.getDialogHandler().showMessages(new JComponent[] { importResult }, I18N.get("GUI").getString("ImportPanel.importConclusion"));
						}
						return;
					} catch (Exception e3) {
						// Import failures are logged and shown to the user
						e3.printStackTrace(System.out);
						// Any exception during fetching or importing is shown as its string form,
						// under the same dialog title as a successful report.
						DecisiveTextArea errorArea = new DecisiveTextArea(String.valueOf(e3), wizard);
						errorArea.setEditable(false);
						wizard.getDialogHandler().showMessages(new JComponent[] { new JScrollPane(errorArea) }, I18N.get("GUI").getString("ImportPanel.importConclusion"));
					}

				}
			}
		};
		// The three buttons share one listener and are told apart by these action command strings,
		// which must match the checks in actionPerformed.
		addButton.setActionCommand("add element");
		addButton.addActionListener(listener);
		removeButton.setActionCommand("remove element");
		removeButton.addActionListener(listener);
		importButton.setActionCommand("import element");
		importButton.addActionListener(listener);
		ButtonBarBuilder buttonBuilder = new ButtonBarBuilder();
		buttonBuilder.addGriddedButtons(new JButton[] { addButton, removeButton });
		builder.add(buttonBuilder.getPanel(), cc.xy(3, 5));
		builder.add(importButton, cc.xy(3, 7));
		
		//Additional options for importer
		builder.add(optionsPanel, cc.xy(1,5));
		builder.add(comboPanel, cc.xy(1, 7));

		//Validation
		builder.add(ValidationResultViewFactory.createReportList(validationReporter), cc.xywh(1, 9, 3, 1));
		return builder.getPanel();
	}


	/**
	 * Can be used if listeners to 'this' need to be removed for keeping garbage collector happy
	 *
	 */
	public void detachListeners() {
		// Undoes the registrations made in buildPanel and loadImporterData.
		tableComboBox.removeItemListener(comboListener);
		tableComboBox.removePropertyChangeListener(comboListener);
		table.removePropertyChangeListener(tableListener);
	}


	/**
	 * Edits a cell through a combo box of fixed choices. A new editor is installed whenever the
	 * choices change: for column 0 in loadImporterData and for column 1 on each table change.
	 */
	private class TableComboEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		protected EventListenerList listenerList = new EventListenerList();
		protected ChangeEvent changeEvent = new ChangeEvent(this);
		private final JComboBox editorCombo;

		public TableComboEditor(String[] comboValues) {
			editorCombo = new StyledComboBox(comboValues);
			// Every action on the combo, including picking an item, ends the edit at once, so the
			// chosen value is committed to the table without another click.
			editorCombo.addActionListener(this);
		}

		@Override
		public Object getCellEditorValue() {
			return editorCombo.getSelectedItem();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// In a non-editable combo, a value that is not among the choices leaves the selection
			// as it was.
			editorCombo.setSelectedItem(value);
			return editorCombo;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fireEditingStopped();
		}
	}

	/**
	 * Draws each cell as a combo box showing the cell value, so the table looks the same whether
	 * or not a cell is being edited; one instance renders every cell of its column.
	 */
	private class TableComboRenderer extends JComboBox implements TableCellRenderer {

		public TableComboRenderer(String[] comboValues) {
			super(comboValues);
			setBorder(new EmptyBorder(0,0,0,0));
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Colours follow the table's selection colours so that a selected row stays
			// highlighted.
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			setSelectedItem(value);
			return this;
		}
	}



	/**
	 * Follows the table selection changes and updates the column names accordingly.
	 */
	private class TableSelectionListener implements ItemListener, PropertyChangeListener {

		/**
		 * Starts at -2, an index the combo never reports, so the first real selection always
		 * counts as a change; -1 (nothing selected) is ignored. Example: switching from table 0 to
		 * table 2 resets column 1 once, and a repeated event for index 2 does nothing.
		 */
		int lastSelectedIndex = -2;

		@Override
		public void itemStateChanged(ItemEvent e) {

			// Without a usable connection the column names cannot be read, so the event is
			// ignored.
			String message = data.validateConnection();
			if (message != null) {
				return;
			}
			int columnNr = tableComboBox.getSelectedIndex();
			if (columnNr != lastSelectedIndex && columnNr != -1) {
				TableColumn column = table.getColumnModel().getColumn(1);
				String[] names = data.getColumnNames(data.getTables()[columnNr]);
				if (names == null) {
					names = new String[0];
				}

				//make selections from columns of the new table valid
				if(names.length > 0){
					DefaultTableModel model = (DefaultTableModel) table.getModel();
					for(int row=0; row < model.getRowCount(); row ++ ) {
						model.setValueAt(names[0], row, 1);
					}
				}
				column.setCellRenderer(new TableComboRenderer(names));
				column.setCellEditor(new TableComboEditor(names));
				lastSelectedIndex = columnNr;
				// The chosen table is saved in the importer settings right away.
				ImporterSettings importerData = data.getImporterConfiguration(importer);
				importerData.setTable(data.getTables()[columnNr]);
				data.setImporterConfiguration(importerData);
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent arg0) {
			// The event is not used, so property changes such as a replaced combo model run the
			// same refresh.
			itemStateChanged(null);			
		}
	}

	/**
	 * Can be overwritten to control the feature to import. 
	 * If set to false the feature is to be available.
	 * @param enable feature availability
	 * @param attributes current selected/set attributes for import
	 */
	protected void setImportEnabled(boolean enable,String[] attributes) {
		// validate passes true exactly when the importer reported a message, which disables the
		// button here.
		this.importButton.setEnabled(!enable);
	}
}
