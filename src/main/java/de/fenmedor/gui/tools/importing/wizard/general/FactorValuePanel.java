/*
 * Lets the user pick the factor that imported values go into and whether existing values are
 * overwritten, and writes both choices into the FactorValueImporter. The factor list holds the
 * factors of every subsystem in the scenario, nested ones included, and is rebuilt whenever the
 * scenario fires a property change. Selecting the importer's key for the current value disables
 * the factor combo box. That change of the enabled property reaches FactorComboListener, which
 * clears the target factor; re-enabling the box sets the selected factor again.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.AppComboBox;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

public class FactorValuePanel extends ImportPanel {
	private JComboBox factorComboBox = new AppComboBox();

	private JCheckBox overwriteCheckBox = new DecisiveCheckBox(I18N.get("GUI")
			.getString("FactorValueImportPanel.label.addOrOverWrite"));

	private PropertyChangeListener scenarioListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			refreshFactors();
		}
	};

	private ItemListener overwriteListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED
					|| e.getStateChange() == ItemEvent.DESELECTED) {
				// A checked box means overwrite, so keepValues becomes true only on deselection;
				// the configuration fetched for the importer is handed back to data after the
				// change.
				ImporterSettings props = data.getImporterConfiguration(importer);
				importer.setKeepValues(e.getStateChange() == ItemEvent.DESELECTED);
				data.setImporterConfiguration(props);
			}
		}
	};

	private FactorComboListener comboBoxListener = new FactorComboListener();

	private FactorValueImporter importer;

	/**
	 * Position in the importer's import keys that containsCurrentValue checks; nothing here
	 * changes it from 0.
	 */
	private int index = 0;

	private Scenario scenario;

	public FactorValuePanel(FactorValueImporter i, IData data, String title,
			Scenario scenario, ScreenState2 c) {
		super(i, data, title, c);
		this.importer = i;
		this.scenario = scenario;

		// Runs before any listener is attached; only an importer without a target factor gets the
		// first factor shown.
		refreshFactors();

		// This item listener is a separate FactorComboListener instance; comboBoxListener hears
		// only property changes, which include setModel and setEnabled.
		factorComboBox.addItemListener(new FactorComboListener());
		factorComboBox.addPropertyChangeListener(comboBoxListener);

		scenario.addPropertyChangeListener(scenarioListener);

		Box box = new Box(BoxLayout.X_AXIS);
		box.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		box.add(new DecisiveLabel(I18N.get("GUI").getString(
				"FactorValueImportPanel.label.intoFactor")));
		box.add(factorComboBox);
		// Loaded before overwriteListener is attached, so setting the initial state writes nothing
		// back to the importer.
		loadOverwriteState();
		
		overwriteCheckBox.addItemListener(overwriteListener);

		Box boxOver = new Box(BoxLayout.X_AXIS);
		boxOver.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		boxOver.add(overwriteCheckBox);
		
		selectionPanel.setLayout(new BorderLayout());
		selectionPanel.add(box, BorderLayout.NORTH);
		optionPanel.setLayout(new BorderLayout());
		optionPanel.add(boxOver, BorderLayout.NORTH);

	}

	@Override
	protected void updateImportButton(boolean allSelected, String[] selected) {
		super.updateImportButton(allSelected, selected);
		// Example: if the import keys start with "x" and selected is {"x"}, the box is disabled;
		// once "x" is no longer selected it is enabled again.
		boolean currentValuePresent = containsCurrentValue(selected);
		// Only try to set state if we need to ...
		if (factorComboBox.isEnabled() == currentValuePresent) {
			factorComboBox.setEnabled(!currentValuePresent);
		}
	}

	private boolean containsCurrentValue(String[] selected) {
		boolean found = false;
		for (int i = 0; i < selected.length; i++) {
			if (importer.getImportKeys()[index].equals(selected[i])) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void loadOverwriteState() {
		data.getImporterConfiguration(importer);
		// The box is checked when the importer does not keep existing values.
		overwriteCheckBox.setSelected(!importer.getKeepValues());

	}

	private void refreshFactors() {
		// Remembered so that the rebuilt list keeps the user's choice if that factor still exists.
		Factor selectedFactor = (Factor) factorComboBox.getSelectedItem();

		data.getImporterConfiguration(importer);
		List subsystems = scenario.getElementsByClass(Subsystem.class);
		// Children appended while iterating are visited too, so nested subsystems get collected
		for (int i = 0; i < subsystems.size(); i++) {
			List children = ((Subsystem) subsystems.get(i))
					.getElementsByClass(Subsystem.class);
			for (int j = 0; j < children.size(); j++) {
				subsystems.add(children.get(j));
			}
		}

		Iterator iterator = subsystems.iterator();
		List list = new ArrayList();
		while (iterator.hasNext()) {
			Subsystem subsystem = (Subsystem) iterator.next();
			List factors = subsystem.getElementsByClass(Factor.class);
			if (factors != null) {
				for (int i = 0; i < factors.size(); i++) {
					list.add(factors.get(i));
				}
			}
		}

		// The preferred size is kept across the model swap so the combo box does not resize to fit
		// the new entries.
		Dimension dim = factorComboBox.getPreferredSize();

		factorComboBox.setModel(new DefaultComboBoxModel(list.toArray()));
		factorComboBox.setPreferredSize(dim);

		// Otherwise the importer's stored target factor is preferred, then the first entry; an
		// empty list leaves nothing selected.
		if (list.contains(selectedFactor)) {
			factorComboBox.setSelectedItem(selectedFactor);
		} else if (factorComboBox.getItemCount() > 0) {
			if (importer.getTargetFactor() != null) {
				factorComboBox.setSelectedItem(importer.getTargetFactor());
			} else {
				factorComboBox.setSelectedIndex(0);
				// comboBoxListener is registered only for property changes, so it is invoked by
				// hand to write the first factor into the importer.
				comboBoxListener.itemStateChanged(null);
			}
		}

		this.validate();
	}

	@Override
	public void removeListeners() {
		factorComboBox.removePropertyChangeListener(comboBoxListener);
		overwriteCheckBox.removeItemListener(overwriteListener);
		scenario.removePropertyChangeListener(scenarioListener);
	}

	private class FactorComboListener implements ItemListener,
			PropertyChangeListener {
		public void itemStateChanged(ItemEvent e) {
			ImporterSettings props = data.getImporterConfiguration(importer);
			// A disabled box means the current-value key is selected for import, so no target
			// factor is kept.
			if (factorComboBox.isEnabled()) {
				importer.setTargetFactor((Factor) factorComboBox.getSelectedItem());
			} else {
				importer.setTargetFactor(null);

			}
			data.setImporterConfiguration(props);
			validate();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The event argument is never read, so null is passed; any combo box property change
			// re-applies the target factor.
			itemStateChanged(null);
		}
	}
}
