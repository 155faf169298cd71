/*
 * Builds the panel that maps a table of the data source onto one XY series: a table, a time (or
 * dependent) column and a value column. The series type picks the two mapping keys under which the
 * chosen columns are stored in the importer settings, and each combo listener writes its choice
 * there at once. loadTables fills the combos from the data source and the stored settings before
 * the panel is shown, and performImport reads the current selection, fetches both columns and
 * hands them to the importer. An optional preview lists the two columns side by side, and for
 * AccessData a column filter limits the rows.
 */
package de.fenmedor.gui.tools.importing.wizard.series;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.IconComboBox;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.methods.importer.ImportReport;
import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.util.LogConfigurator;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

/** Import panel for importing Series in the scenario model **/
public class SeriesImportPanel extends WizardPanel {
	private FactorValueImporter importer;
	private IData data;
	private XYSeries series;

	private final JComboBox tableComboBox = new IconComboBox();
	private final DecisiveLabel tableLabel = new DecisiveLabel(I18N.get("GUI").getString(
			"ImportPanel.label.lookItsATable"));
	private final JComboBox timeColumnComboBox = new StyledComboBox();
	private final JComboBox valueColumnComboBox = new StyledComboBox();
	private final DecisiveLabel timeLabel;
	private final DecisiveLabel valueLabel = new DecisiveLabel(I18N.get("GUI").getString(
			"SeriesImportPanel.label.value"));

	private final JList timeList = new JList();
	private final JList valueList = new JList();
	private JCheckBox showTableCheckBox = new DecisiveCheckBox(I18N.get("GUI").getString(
			"SeriesImportPanel.checkBox.show_table_content"), false);
	private JLabel filterLabel = new DecisiveLabel(I18N.get("GUI").getString(
	"ImportPanel.Filter.label"));
	private JComboBox filterColumnComboBox = new StyledComboBox();
	private JTextField filterTextField;
	private JCheckBox addOrOverwriteCheckBox = new DecisiveCheckBox(I18N.get("GUI").getString(
	"FactorValueImportPanel.label.addOrOverWrite"));

	private final TableSelectionListener tableListener = new TableSelectionListener();
	/**
	 * Both last indexes start at -2, which no combo reports, so the first real selection always
	 * counts as a change; -1 (nothing selected) is never stored.
	 */
	private final ItemListener columnListener = new ItemListener() {
		int lastTimeIndex = -2;
		int lastValueIndex = -2;

		@Override
        public void itemStateChanged(ItemEvent e) {
			// Nothing is recorded while validateConnection returns a non-null result.
			if (data.validateConnection() == null) {
				int newTimeIndex = timeColumnComboBox.getSelectedIndex();
				if (newTimeIndex != lastTimeIndex && newTimeIndex != -1) {

					ImporterSettings config = data.getImporterConfiguration(importer);
					// The chosen column name is stored under the time key picked from the series
					// type, and then the preview is refreshed; showTableListener is read when the
					// event fires, after all field initializers have run.
					config.putMapping(timeImportType, (String) timeColumnComboBox
							.getSelectedItem());
					importer.setTargetFactor((Factor) series.getParentElement());
					data.setImporterConfiguration(config);
					lastTimeIndex = newTimeIndex;
					showTableListener.itemStateChanged(null);
				}
				// The value column is handled the same way under its own key and separately from
				// the time column, so one event can update both.
				int newValueIndex = valueColumnComboBox.getSelectedIndex();
				if (newValueIndex != lastValueIndex && newValueIndex != -1) {

					ImporterSettings config = data.getImporterConfiguration(importer);
					config.putMapping(valueImportType,
							(String) valueColumnComboBox.getSelectedItem());
					importer.setTargetFactor((Factor) series.getParentElement());
					data.setImporterConfiguration(config);
					lastValueIndex = newValueIndex;
					showTableListener.itemStateChanged(null);
				}
			}
		}
	};

	private final ItemListener showTableListener = new ItemListener() {
		@Override
        public void itemStateChanged(ItemEvent e) {
			refreshPreview(false);
		}
	};
	private final ItemListener overwriteListener = new ItemListener(){
		@Override
        public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED){
				ImporterSettings config = data.getImporterConfiguration(importer);
			// A checked box means overwrite: keepValues becomes true only when the box is
			// deselected.
			importer.setKeepValues(e.getStateChange() == ItemEvent.DESELECTED);
			importer.setTargetFactor((Factor) series.getParentElement());
			data.setImporterConfiguration(config);
			}
		}

	};

	private ScreenState2 frame;
	/**
	 * Mapping keys chosen in the constructor from the series type.
	 */
	private String timeImportType;
	private String valueImportType;
    /**
     * Table and columns last shown in the preview; refreshPreview reloads only when one of them
     * differs, and it resets all three to null when the preview is cleared.
     */
    private String lastTable = null;
    private String lastTime = null;
    private String lastValue = null;

	public SeriesImportPanel(FactorValueImporter importer, IData data,
            String title, XYSeries series, ScreenState2 frame) {
		super(title, true);
		this.importer = importer;
		this.data = data;
		this.series = series;
		this.frame = frame;
		String type = series.getType();
		// A dependent series labels its first column with the dependent text; all other types use
		// the time label.
		if ("dependent".equals(type)) {
			timeLabel = new DecisiveLabel(I18N.get("GUI").getString(
					"SeriesImportPanel.label.dependent"));
		} else {
			timeLabel = new DecisiveLabel(I18N.get("GUI").getString(
					"SeriesImportPanel.label.time"));
		}
		// If the type is none of these four, both keys stay null.
		if ("input".equals(type)) {
			timeImportType = "FactorValueImporter.importtypes.InputTime";
			valueImportType = "FactorValueImporter.importtypes.InputValue";
		} else if ("expected".equals(type)) {
			timeImportType = "FactorValueImporter.importtypes.ExpectedTime";
			valueImportType = "FactorValueImporter.importtypes.ExpectedValue";
		} else if ("desired".equals(type)) {
			timeImportType = "FactorValueImporter.importtypes.DesiredTime";
			valueImportType = "FactorValueImporter.importtypes.DesiredValue";
		} else if ("dependent".equals(type)) {
			timeImportType = "FactorValueImporter.importtypes.DependentTime";
			valueImportType = "FactorValueImporter.importtypes.DependentValue";
		}
		filterTextField = new PlaceholderTextField(frame);
		{filterTextField.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent arg0) {
					refreshPreview(true);
				}

			});
		}
		setContent(buildPanel());
	}

	/**
	 * Loads the Tables from the Datasource. If the datasource can't be read,
	 * this method returns immediately.
	 *
	 */
	public void loadTables() {
		if (data.validateConnection() != null)
			return;

		ImporterSettings config = data
		.getImporterConfiguration(importer);

		// A null table list is treated as an empty one, which leaves the table combo empty.
		String[] tables = data.getTables();
		if (tables == null)
			tables = new String[0];
		DefaultComboBoxModel model = new DefaultComboBoxModel(tables);
		// Setting the model fires a property change, and tableListener handles it like a
		// selection.
		tableComboBox.setModel(model);

		if (config.getTable() != null)
			model.setSelectedItem(config.getTable());
        String timeColumn = config.getMapping(timeImportType);
        String valueColumn = config.getMapping(valueImportType);

        // Columns are read for the selected table; when there are none, the column and filter
        // combos keep their previous models.
        String[] cols = null;
        if (tableComboBox.getSelectedIndex() != -1)
            cols = data.getColumnNames(data.getTables()[tableComboBox.getSelectedIndex()]);
        if (cols == null) cols = new String[0];
        if (cols.length > 0) {
            timeColumnComboBox.setModel(new DefaultComboBoxModel(cols));
            valueColumnComboBox.setModel(new DefaultComboBoxModel(cols));
            filterColumnComboBox.setModel(new DefaultComboBoxModel(cols));
        }

        // The stored column mappings are selected again, which can fire columnListener and store
        // them once more.
        if (timeColumn != null)
            timeColumnComboBox.setSelectedItem(timeColumn);
        if (valueColumn != null)
            valueColumnComboBox.setSelectedItem(valueColumn);
		// The box shows the inverse of keepValues, which matches overwriteListener.
		addOrOverwriteCheckBox.setSelected(!importer.getKeepValues());

	}

	/**
	 * Removes all child components of the table combo box, the time column
	 * combo box and the show-table check box.
	 */
	public void removeListeners() {
		tableComboBox.removeAll();
		timeColumnComboBox.removeAll();
		showTableCheckBox.removeAll();
	}

	/**
	 * @return JComponent that is the contentPanel of the ImportPanel.
	 */
	private JComponent buildPanel() {
		CellConstraints cc = new CellConstraints();
		// Rows: 1 for the table, 3 for the labels, 5 for the column combos, 7-8 for the preview,
		// then every second row from 10. With AccessData the filter takes row 10 and the two check
		// boxes take rows 12 and 14; otherwise the check boxes take rows 10 and 12 and row 14
		// stays empty.
		FormLayout layout = new FormLayout(
				"pref:grow, 5dlu, pref:grow",
				"pref, 5dlu, pref, 5dlu, pref, 5dlu, pref:grow, 5dlu, 5dlu, pref, "
						+ "5dlu, pref, 5dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);

		// Table header
		Box tableBox = new Box(BoxLayout.X_AXIS);
		{
			tableBox.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
			tableBox.add(tableLabel);
			tableBox.add(Box.createHorizontalStrut(5));
			tableBox.add(tableComboBox);
			tableComboBox.setAlignmentX(JComboBox.RIGHT_ALIGNMENT);
		}

		// column selector
		builder.add(tableBox, cc.xyw(1, 1, 3));

		builder.add(timeLabel, cc.xy(1, 3));
		builder.add(valueLabel, cc.xy(3, 3));
		builder.add(timeColumnComboBox, cc.xy(1, 5));
		builder.add(valueColumnComboBox, cc.xy(3, 5));

		// Preview
		JPanel preview = new JPanel(new GridLayout(0, 2));
		timeList.setListData(new Object[0]);
		valueList.setListData(new Object[0]);
		preview.add(timeList);
		preview.add(valueList);
		JScrollPane jsp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setViewportView(preview);
		builder.add(jsp, cc.xywh(1, 7, 3, 2));
		int y = 10;
		if (data instanceof AccessData) {
			final JPanel filterPanel = new JPanel();
            // The filter panel has a null layout, so its height is fixed to the taller of the
            // filter combo and the text field, and its width is left to the form column.
            int filterRowHeight = Math.max(filterColumnComboBox.getPreferredSize().height,
					filterTextField.getPreferredSize().height);
			filterPanel.setPreferredSize(new Dimension(-1, filterRowHeight));
			filterPanel.setLayout(null);
			filterPanel.add(filterLabel);
			filterPanel.add(filterColumnComboBox);
			filterPanel.add(filterTextField);
			builder.add(filterPanel, cc.xyw(1, y, 3));
			// Each resize places the label and both filter inputs again by hand.
			filterPanel.addComponentListener(new ComponentAdapter() {
				@Override
                public void componentResized(ComponentEvent e) {
					layoutFilterRow(filterPanel);
				}
			});
			y += 2;
		}
		builder.add(showTableCheckBox, cc.xyw(1, y, 3));
		builder.add(addOrOverwriteCheckBox, cc.xyw(1, y + 2, 3));

		// Listeners are attached only after all components exist.
		tableComboBox.addItemListener(tableListener);
		tableComboBox.addPropertyChangeListener(tableListener);
		timeColumnComboBox.addItemListener(columnListener);
		valueColumnComboBox.addItemListener(columnListener);
		showTableCheckBox.addItemListener(showTableListener);
		addOrOverwriteCheckBox.addItemListener(overwriteListener);
		return builder.getPanel();
	}

	private void layoutFilterRow(JPanel filterPanel) {
		final Dimension labelSize = filterLabel.getPreferredSize();
		// The two inputs share the width left after the label and two 10-pixel gaps: a 420-wide
		// panel with a 60-wide label gives (420 - 60 - 20) / 2 = 170, so the combo sits at x 70
		// and the text field at x 250, both 170 wide; only the label is centred vertically.
		int filterWidth = (filterPanel.getSize().width - labelSize.width - 20) / 2;
		int filterY = (filterPanel.getSize().height - labelSize.height) / 2;
		filterLabel.setBounds(0, filterY, labelSize.width, labelSize.height);
		int x = labelSize.width + 10;
		Dimension prefSize = filterColumnComboBox.getPreferredSize();
		filterColumnComboBox.setBounds(x, 0, filterWidth, prefSize.height);
		x += filterWidth + 10;
		prefSize = filterTextField.getPreferredSize();
		filterTextField.setBounds(x, 0, filterWidth, prefSize.height);
	}

	public void performImport() {
		// A table must be selected, because index -1 would fail on the array access; the name is
		// looked up by that index in a fresh getTables() result.
		String table = data.getTables()[tableComboBox.getSelectedIndex()];
		String time = (String) timeColumnComboBox.getSelectedItem();
		String value = (String) valueColumnComboBox.getSelectedItem();

		DefaultTableModel tableModel = null;
		// Only AccessData sources receive the filter column and filter text; other sources get
		// just the table and the two column names.
		if (data instanceof AccessData) {
			tableModel = ((AccessData) data).getTableContent(table, new String[] { time, value },
                    (String)filterColumnComboBox.getSelectedItem(), filterTextField.getText());
		} else {
			tableModel = data.getTableContent(table, new String[] { time, value });
		}
		// A series under a Transformation is imported into the transformation's parent, which must
		// be a Factor.
		Element2 target = series.getParentElement();
		if (target instanceof Transformation)
			target = target.getParentElement();
		importer.setTargetFactor((Factor) target);

        ImportReport rep = null;
        // When the data source reports that no import is possible, rep stays null and the
        // localized nothing-imported message is shown.
        if (data.isImportPossible())
            rep = importer.importSubsystems(
				tableModel, new String[] { timeImportType, valueImportType });
        String out = (rep == null) ? I18N.get("Errors").getString("SeriesImportPanel.nothingWasImported") : rep.format();

        DecisiveTextArea textArea = new DecisiveTextArea(out, frame);
        textArea.setEditable(false);
        try {
            // The caret goes to the start of the last line, so the scroll pane opens at the end of
            // the report; a BadLocationException is ignored.
            textArea.setCaretPosition(textArea.getLineStartOffset(textArea.getLineCount() - 1));
        } catch (BadLocationException e) {}
        JScrollPane jsp = new JScrollPane(textArea);
        jsp.setPreferredSize(new Dimension(480, 220));
        frame.getDialogHandler().showMessages(new JComponent[]{ jsp }, I18N.get("GUI").getString("ImportPanel.importConclusion"));

	}


	private void clearList(JList list) {
		list.setListData(new Object[0]);
	}
	private void refreshPreview(boolean force) {

		// A forced refresh empties both lists first and always reloads below.
		if (force){
			clearList(timeList);
			clearList(valueList);
		}
		if (tableComboBox.getSelectedIndex() != -1) {
			String table = data.getTables()[tableComboBox.getSelectedIndex()];

			String time = (String) timeColumnComboBox.getSelectedItem();
			String value = (String) valueColumnComboBox.getSelectedItem();
			// A hidden preview, or a missing table or column, empties both lists and clears the
			// cache, so showing the preview again loads it afresh.
			if (!showTableCheckBox.isSelected() || table == null || time == null || value == null){
				clearList(timeList);
				clearList(valueList);
                lastTable = null;
                lastTime = null;
                lastValue = null;
				return;
			}

			// Reloads only when forced or when the table, time column or value column differs from
			// what was last shown.
			if (force || !table.equals(lastTable) || !time.equals(lastTime)
					|| !value.equals(lastValue)) {
				DefaultTableModel tableModel = null;
				if (data instanceof AccessData) {
					tableModel = ((AccessData) data).getTableContent(table, new String[] { time, value },
							(String)filterColumnComboBox.getSelectedItem(), filterTextField.getText());
				} else {
					tableModel = data.getTableContent(table, new String[] { time, value });
				}
				Vector rowData = tableModel.getDataVector();

				Vector timeData = new Vector();
				Vector valueData = new Vector();
				// Each row holds the time cell at index 0 and the value cell at index 1, because
				// the columns were requested in that order.
				for (int i = 0; i < rowData.size(); i++) {
					Vector rw = (Vector) rowData.elementAt(i);
					timeData.add(i, rw.elementAt(0));
					valueData.add(i, rw.elementAt(1));
				}
				timeList.setListData(timeData);
				valueList.setListData(valueData);

				lastTime = time;
				lastValue = value;
			}
			// lastTable is updated only here, after the reload check that compares against it.
			if (!table.equals(lastTable)) {
				lastTable = table;

			}
		}

	}

	private class TableSelectionListener implements ItemListener, PropertyChangeListener {
		/**
		 * Starts at -2, which getSelectedIndex never returns.
		 */
		int lastSelectedIndex = -2;

		@Override
        public void itemStateChanged(ItemEvent arg0) {
			// With a valid connection and a real index, the column combos are reloaded for the
			// selected table.
			if (data.validateConnection() == null) {

				int newSelectedIndex = tableComboBox.getSelectedIndex();
			if (newSelectedIndex != lastSelectedIndex
					&& newSelectedIndex != -1) {

				String[] cols = new String[0];

                try {
                	// An index beyond the current table list leaves cols empty instead of
                	// throwing.
                	cols = data.getColumnNames(data.getTables()[newSelectedIndex]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignored if the table index is out of range
                }
				if (cols == null)
					cols = new String[0];

				// Previous column positions are kept where the new table has enough columns: index
				// 3 survives a switch to a five-column table, but with two columns the new model's
				// default selection stands.
				int timeSelectIndex = timeColumnComboBox.getSelectedIndex();
				timeColumnComboBox.setModel(new DefaultComboBoxModel(cols));
				if (timeColumnComboBox.getModel().getSize() <= 0)
                    LogConfigurator.getErrorHandler().userError("SeriesImportPanel.itemStateChanged_emptyTimeArray", new Object[0]);
				if (timeColumnComboBox.getModel().getSize() > timeSelectIndex &&
					timeSelectIndex > -1)
					timeColumnComboBox.setSelectedIndex(timeSelectIndex);

				int valueSelectIndex = valueColumnComboBox
				.getSelectedIndex();
				valueColumnComboBox.setModel(new DefaultComboBoxModel(cols));
				filterColumnComboBox.setModel(new DefaultComboBoxModel(cols));
				if (valueColumnComboBox.getModel().getSize() > valueSelectIndex &&
						valueSelectIndex > -1)
					valueColumnComboBox.setSelectedIndex(valueSelectIndex);

				// The chosen table name is stored, and the importer is aimed at the series'
				// factor, skipping a Transformation parent as performImport does.
				ImporterSettings config = data
						.getImporterConfiguration(importer);
				config.setTable(data.getTables()[newSelectedIndex]);
				Element2 t = series.getParentElement();
				if (t instanceof Transformation)
					t = t.getParentElement();
				importer.setTargetFactor((Factor)t);
				data.setImporterConfiguration(config);
			}
			}
		}

		@Override
        public void propertyChange(PropertyChangeEvent evt) {
			// Any property change of the table combo, including a new model, runs the selection
			// handling.
			itemStateChanged(null);
		}
	}
}
