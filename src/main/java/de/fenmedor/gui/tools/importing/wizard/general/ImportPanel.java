/*
 * Lets the user map an importer's keys to columns of a database table and run the import. A combo
 * chooses the source table, and a two-column table holds one mapping per row: translated key
 * label, then column name. Every change is written back to the data's importer settings and
 * revalidated by the importer, which enables or disables the import button. refresh loads the
 * settings into the controls and runs each time the page is shown. Importing converts the labels
 * back to raw keys and passes them, with the fetched table content, to importSubsystems.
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
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.IconComboBox;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.Importer;
import de.fenmedor.methods.importer.ImportReport;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;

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
 * General import panel.
 * <p>
 * Shows the attributes of an importer and their mapped database column names.
 * Shows the tables in the import database and the correlation between
 * attributes and database names as sub-elements of these tables.
 * </p>
 */
public class ImportPanel extends WizardPanel {

	private Importer importer;
	protected IData data;
	private JTable table = new JTable(new DefaultTableModel(new String[] { I18N.get("GUI").getString("ImportPanel.tableheader.fenmedorAttributes"), I18N.get("GUI").getString("ImportPanel.tableheader.databaseAttributes") }, 0));
	private JComboBox tableCombo = new IconComboBox();
	private DecisiveLabel tableLabel = new DecisiveLabel(I18N.get("GUI").getString("ImportPanel.label.lookItsATable") + " ");
	private StyledButton addButton = new StyledButton(I18N.get("GUI").getString("ImportPanel.button.addAttributes"));
	private StyledButton removeButton = new StyledButton(I18N.get("GUI").getString("ImportPanel.button.removeAttributes"));
	private StyledButton importButton = new StyledButton(I18N.get("GUI").getString("ImportPanel.button.doImport"));
	private TableSelectionListener selectionListener = new TableSelectionListener();
	/**
	 * Fires for any property change of the JTable, not of its model, and rebuilds the stored
	 * mappings from the rows in order.
	 */
	private PropertyChangeListener tableModelListener = new PropertyChangeListener() {
		@SuppressWarnings("unchecked")
		public void propertyChange(PropertyChangeEvent evt) {
			validate();
			try {
				ImporterSettings config = data.getImporterConfiguration( importer );
				String[ ] keys = importer.getImportKeys();
				List foundKeys = new ArrayList();
				List foundValues = new ArrayList();
				// Each row's label in column 0 is matched to the raw key it translates. Rows whose
				// label matches no key are left out, which keeps keys and column names in matching
				// positions. Example: rows (label of k1, colA) and (unknown, colB) give keys {k1}
				// and values {colA}.
				for( int row = 0; row < table.getModel().getRowCount(); row++ ) {
					String mappedKey = (String)table.getModel().getValueAt(row, 0);
					for( int i = 0; i < keys.length; i++ ) {
						if( mappedKey.equals(I18N.get("Model").getString(keys[i]))) {
							foundKeys.add(keys[i]);
							foundValues.add(table.getModel().getValueAt(row, 1));
							break;
						}
					}
				}
				String[ ] values = toStringArray(foundValues);
				config.setMappings( values, toStringArray(foundKeys));
				data.setImporterConfiguration( config );
			} catch( Exception e ) {
				e.printStackTrace( System.out );
			}
		}

		private String[ ] toStringArray(List list) {
			String[ ] strings = new String[list.size()];
			for( int i = 0; i < strings.length; i++ ) {
				strings[i] = (String)list.get(i);
			}
			return strings;
		}
	};
	/**
	 * Empty panels that subclasses fill: optionPanel sits beside the add/remove buttons and
	 * selectionPanel beside the import button.
	 */
	protected JPanel optionPanel = new JPanel();
	protected JPanel selectionPanel = new JPanel();

	/**
	 * Validates the current table independently of the panel fields, using its own importer and
	 * data set through setAbstraction; until both are set it returns an empty result.
	 */
	private final AbstractionHolder validator = new AbstractionHolder() {

		private Importer importer;
		private IData data;

		// Fixed tag; the holder's working state is the pair passed to setAbstraction.
		public Object getAbstraction() {
			return "IImporter";
		}

		// Expects an array holding the importer first and then the data.
		public void setAbstraction(Object abstraction2) {
			Object[ ] abstraction = (Object[ ])abstraction2;
			this.importer = (Importer)abstraction[0];
			this.data = (IData)abstraction[1];
		}

		public ValidationResult validate() {
			ValidationResult result = new ValidationResult();
			if( this.importer == null || this.data == null ) {
				return result;
			}
			// Labels are mapped back to raw keys as in tableModelListener, but unmatched labels
			// stay in place rather than being dropped, so the importer sees every row.
			String[ ] importKeys = new String[table.getModel().getRowCount()];
			String[ ] keys = importer.getImportKeys();
			for( int row = 0; row < table.getModel().getRowCount(); row++ ) {
				importKeys[row] = (String)table.getModel().getValueAt(row, 0);
				for( int i = 0; i < keys.length; i++ ) {
					if( importKeys[row].equals(I18N.get("Model").getString(keys[i]))) {
						importKeys[row] = keys[i];
						break;
					}
				}
			}
			// A non-empty message from the importer becomes the single error and disables the
			// import button; an empty one enables it. The keys are passed along so subclasses can
			// react to them.
			String string = importer.validate( importKeys );
			if( !ModelUtilities.isEmptyString( string )) {
				result.addError( string );
				updateImportButton( true, importKeys );
			}
			else {
				updateImportButton( false, importKeys );
			}
			return result;
		}

	};

	private CompositeValidationResultModel validationModel = new CompositeValidationResultModel();
	private ScreenState2 wizardHost;

	/**
	 * The validator is given the importer and data before the panel is built; until then it
	 * returns empty results.
	 */
	public ImportPanel(Importer importer, IData data, String id, ScreenState2 screen) {
		super( id, true );
		this.importer = importer;
		this.data = data;
		this.wizardHost = screen;
		validator.setAbstraction( new Object[ ] { importer, data });
		JComponent component = buildPanel();
		setContent( component );
	}

	@Override
	public void validate() {
		validationModel.setValidationResult( validator.validate() );
	}

	public void refresh() {
		// Any non-null result from validateConnection stops the refresh and leaves the combo and
		// table as they were.
		if (data.validateConnection() != null) {
			return;
		}

		ImporterSettings config = data.getImporterConfiguration(importer);

		// Get possible source tables for import from DB
		String[] tables = data.getTables();
		if (tables == null) {
			tables = new String[0];
		}
		// Replacing the model and selecting in it notify selectionListener, which loads the chosen
		// table's column names into column 1. The saved table is reselected only if the database
		// still lists it.
		DefaultComboBoxModel tableComboMdl = new DefaultComboBoxModel<>(tables);
		tableCombo.setModel(tableComboMdl);
		if (!ModelUtilities.isEmptyString(config.getTable())
				&& tableComboMdl.getIndexOf(config.getTable()) >= 0) {
			tableComboMdl.setSelectedItem(config.getTable());
		}

		// update import mapping table
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		// Column 0 holds the import key labels; its combo renderer and editor are rebuilt from the
		// translated keys.
		TableColumn headerColumn = table.getColumnModel().getColumn(0);

		table.setModel(tableModel);

		// From here on, keys holds display labels, not raw keys.
		String[] keys = importer.getImportKeys();
		for (int i = 0; i < keys.length; i++) {
			keys[i] = I18N.get("Model").getString(keys[i]);
		}

		// Removing before adding keeps tableModelListener registered only once, although refresh
		// runs on every display.
		table.removePropertyChangeListener(tableModelListener);
		headerColumn.setCellRenderer(new ComboCellRenderer(keys));
		headerColumn.setCellEditor(new ComboCellEditor(keys));
		table.addPropertyChangeListener(tableModelListener);

		// Without saved keys, the table starts with one row per required key, each mapped to the
		// first column of the selected table. Saved keys instead restore their stored column
		// mappings.
		String[] importKeys = config.getKeys();
		if (importKeys == null
				|| importKeys.length == 0) {

			tableModel.setRowCount(importer.getRequiredKeys().length);

			for (int i = 0; i < importer.getRequiredKeys().length; ++i) {
				tableModel.setValueAt(I18N.get("Model").getString(importer.getRequiredKeys()[i]), i, 0);
				String[] columnNames = data.getColumnNames(data.getTables()[tableCombo.getSelectedIndex()]);
				String value = "";

				// A table without columns leaves the value empty, reports a user error and hides
				// the enclosing dialog, which must be a JDialog.
				try {
					value = columnNames[0];
				} catch (ArrayIndexOutOfBoundsException e) {
					LogConfigurator.getErrorHandler().userError("ImportPanel.missingSubscription", new Object[0]);
					((JDialog) getTopLevelAncestor()).setVisible(false);
				}
				tableModel.setValueAt(value, i, 1);
			}
		} else {
			tableModel.setRowCount(importKeys.length);
			for (int i = 0; i < importKeys.length; ++i) {
				tableModel.setValueAt(I18N.get("Model").getString(importKeys[i]), i, 0);
				tableModel.setValueAt(config.getMapping(importKeys[i]), i, 1);
			}
		}
		// Validates last so the import button matches the rows just loaded.
		validate();
	}

	private JComponent buildPanel() {
		CellConstraints cc = new CellConstraints();

		// Three columns (main area, gap, buttons). Rows hold the table chooser, the 75dlu mapping
		// table, options with add/remove, selection with import, and the 30dlu validation report.
		FormLayout mainLayout = new FormLayout(
				"pref:grow, 5dlu, pref", // cols
				"pref, 5dlu , 75dlu, 5dlu , pref, 5dlu , pref, pref:grow, 30dlu"); // rows
		PanelBuilder panelBuilder = new PanelBuilder(mainLayout);

		Box box = new Box(BoxLayout.X_AXIS);
		box.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		// selectionListener receives both item and property events, so replacing the combo model
		// also updates column 1.
		tableCombo.addItemListener(selectionListener);
		tableCombo.addPropertyChangeListener(selectionListener);

		box.add(tableLabel);
		box.add(Box.createHorizontalStrut(5));
		box.add(tableCombo);
		tableCombo.setAlignmentX(Component.RIGHT_ALIGNMENT);

		panelBuilder.add(box, cc.xyw(1, 1, 3));

		JScrollPane jScrollPane1 = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		panelBuilder.add(jScrollPane1, cc.xyw(1, 3, 3));

		// One listener serves all three buttons and dispatches on the action command strings set
		// below; the two sets of strings must match.
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				String commandText = evt.getActionCommand();
				// A new row maps the first import key to the first column of the selected table.
				if ("add element".equals(commandText)) {
					((DefaultTableModel) table.getModel()).addRow(new Object[] {
							I18N.get("Model").getString(importer.getImportKeys()[0]),
							data.getColumnNames(data.getTables()[tableCombo.getSelectedIndex()])[0] });
					validate();
				} else if ("remove element".equals(commandText)) {
					int rowToRemove = table.getSelectedRow();
					if (rowToRemove >= 0 && rowToRemove <= table.getRowCount()) {
						// Editing is cancelled first so an open cell editor is not left on a row
						// that is being removed.
						table.editingCanceled(new ChangeEvent(this));
						((DefaultTableModel) table.getModel()).removeRow(rowToRemove);
						validate();
					}
				} else if ("import element".equals(commandText)) {
					try {
		    	    	// names first holds the chosen column names from column 1 to fetch the
		    	    	// table content. It is then overwritten in place with the raw keys from
		    	    	// column 0, so position i of the content lines up with key i. Example:
		    	    	// rows (label k1, colA) and (label k2, colB) fetch {colA, colB} and import
		    	    	// with keys {k1, k2}.
		    	    	String[ ] names = new String[table.getModel().getRowCount()];
		    	    	for( int row = 0; row < table.getModel().getRowCount(); row++ ) {
		    	    		names[row] = (String)table.getModel().getValueAt(row, 1);
		    	    	}
		    	    	DefaultTableModel tm = data.getTableContent(data.getTables()[tableCombo.getSelectedIndex()], names);
		    	    	// Null content skips the import without any message.
		    	    	if( tm != null ) {
		        	    	String[ ] keys = importer.getImportKeys();
		        	    	for( int row = 0; row < table.getModel().getRowCount(); row++ ) {
		        	    		names[row] = (String)table.getModel().getValueAt(row, 0);
		        	    		for( int i = 0; i < keys.length; i++ ) {
		        	    			if( names[row].equals(I18N.get("Model").getString(keys[i]))) {
		        	    				names[row] = keys[i];
		        	    				break;
		        	    			}
		        	    		}
		        	    	}
		    	    		ImportReport info = importer.importSubsystems( tm, names );
		    	    		DecisiveTextArea discrePane = new DecisiveTextArea( info.format(), wizardHost );
		    	            discrePane.setEditable( false );
		    	            try {
		    	                // The caret goes to the start of the last line so the scroll pane
		    	                // opens at the end of the report.
		    	                discrePane.setCaretPosition( discrePane.getLineStartOffset( discrePane.getLineCount()-1 ) );
		    	            } catch( BadLocationException souldnothappen ) {
		    	            }
		    	            JScrollPane scrollPane = new JScrollPane(discrePane);
		    	            scrollPane.setPreferredSize(new Dimension(480, 220));

		    	            wizardHost.getDialogHandler().showMessages(new JComponent[] {scrollPane},
		    	            		I18N.get("GUI").getString("ImportPanel.importConclusion"));
		    	    	}
					} catch( Exception e ) {
						// Any failure during fetch or import is printed and shown to the user as
						// text, under the same title as the report.
						e.printStackTrace( System.out );
						wizardHost.getDialogHandler().showMessages(new JComponent[] {new DecisiveTextArea( String.valueOf( e ), wizardHost )},
								I18N.get("GUI").getString("ImportPanel.importConclusion"));
					}
				}
			}

		};

		addButton.setActionCommand("add element");
		addButton.addActionListener(actionListener);
		removeButton.setActionCommand("remove element");
		removeButton.addActionListener(actionListener);
		importButton.setActionCommand("import element");
		importButton.addActionListener(actionListener);

		ButtonBarBuilder builder = new ButtonBarBuilder();
		builder.addGriddedButtons(new JButton[] { addButton, removeButton });

		panelBuilder.add(builder.getPanel(), cc.xy(3, 5));
		panelBuilder.add(importButton, cc.xy(3, 7));
		panelBuilder.add(optionPanel, cc.xy(1, 5));
		panelBuilder.add(selectionPanel, cc.xy(1, 7));
		panelBuilder.add(ValidationResultViewFactory.createReportList(validationModel), cc.xywh(
				1, 9, 3, 1));

		return panelBuilder.getPanel();
	}

	/**
	 * Detaches the listeners this panel attached to its own controls; the wizard steps call it on
	 * cleanup.
	 */
	public void removeListeners() {
		tableCombo.removeItemListener(selectionListener);
		tableCombo.removePropertyChangeListener(selectionListener);
		table.removePropertyChangeListener(tableModelListener);
	}

	/**
	 * Sets the import button enabled or disabled.
	 * Can be overwritten to proceed further validation if the complete import is valid.
	 *
	 * @param errors
	 *            whether the validation found errors, will be used to enable or disable the button
	 * @param importKeys
	 *            the imported keys.
	 */
	protected void updateImportButton(boolean errors, String[] importKeys) {
		importButton.setEnabled(!errors);
	}

	/**
	 * Column editor that commits as soon as a combo item is chosen: the combo's action event stops
	 * editing, and the value is the selected item.
	 */
	private class ComboCellEditor extends AbstractCellEditor implements TableCellEditor,
			ActionListener {
		protected EventListenerList listenerList = new EventListenerList();
		protected ChangeEvent changeEvent = new ChangeEvent(this);

		private final JComboBox combo;

		public ComboCellEditor(String[] elements) {
			this.combo = new StyledComboBox(elements);
			this.combo.addActionListener(this);
		}

		public Object getCellEditorValue() {
			return combo.getSelectedItem();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			combo.setSelectedItem(value);

			return combo;
		}

		public void actionPerformed(ActionEvent evt) {
			fireEditingStopped();
		}
	}

	/**
	 * Draws each cell as a combo box showing the cell value, with selection colours when the row
	 * is selected.
	 */
	private class ComboCellRenderer extends JComboBox implements TableCellRenderer {

		public ComboCellRenderer(String[] elements) {
			super(elements);
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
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
	 * Listener class to update the table combo box of second column,
	 * if another table is selected.
	 */
	private class TableSelectionListener implements ItemListener,
			PropertyChangeListener {

		/**
		 * Starts at -2, a value getSelectedIndex never returns, so the first real selection always
		 * counts as a change.
		 */
		int lastSelectedIndex = -2;

		public void itemStateChanged(ItemEvent evt) {
			if (data.validateConnection() != null) {
				return;
			}

			// Reacts only to a new, existing selection. A result of -1 (nothing selected) or the
			// same index again is ignored, so repeated events do not reset the rows.
			int selectedIndex = tableCombo.getSelectedIndex();
			if (selectedIndex != lastSelectedIndex && selectedIndex != -1) {
				TableColumn headerColumn = table.getColumnModel().getColumn(1);

				String[] elements = data
						.getColumnNames(data.getTables()[selectedIndex]);
				if (elements == null) {
					elements = new String[0];
				}
				// Every row's column is reset to the first column of the new table; a table
				// without columns leaves the rows as they are. Example: switching to a table with
				// columns {id, name} sets every row to id.
				if (elements.length > 0) {
					DefaultTableModel tableModel = (DefaultTableModel) table
							.getModel();
					for (int i = 0; i < tableModel.getRowCount(); ++i) {
						tableModel.setValueAt(elements[0], i, 1);
					}
				}
				headerColumn.setCellRenderer(new ComboCellRenderer(elements));
				headerColumn.setCellEditor(new ComboCellEditor(elements));
				lastSelectedIndex = selectedIndex;

				// The chosen table name is stored in the importer settings so refresh can restore
				// it.
				ImporterSettings config = data.getImporterConfiguration( importer );
				config.setTable( data.getTables()[ selectedIndex ] );
				data.setImporterConfiguration( config );
			}
		}

		/**
		 * Any property change of the combo, such as a new model, is handled like a selection
		 * event; the event itself is never read.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			itemStateChanged( null );
		}
	}

}
