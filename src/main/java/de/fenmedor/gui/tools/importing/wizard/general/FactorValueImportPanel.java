/*
 * Extends the general import panel with a target-factor chooser and an add-or-overwrite check box,
 * both of which write through to the factor value importer. The factor list is rebuilt from the
 * factors of the scenario's subsystems, nested ones included, on construction and on any property
 * change of the scenario. FactorComboListener stores the chosen factor as the importer's target.
 * updateImportButton disables the chooser once the first import key is mapped, and that "enabled"
 * change sets the target to null. removeListeners must be called before the panel is dropped,
 * because the scenario keeps scenarioListener registered.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledComboBox;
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
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

/**
 * Wizard panel for attribute import.
 * <p>
 * Shows not only the general import panel but also the available factors.
 * </p>
 */
public class FactorValueImportPanel extends ImportPanel {

	private Scenario scen;
	/**
	 * Any property change of the scenario, whatever its name, rebuilds the factor list.
	 */
	private PropertyChangeListener scenarioListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			refreshFactors();
		}
	};
	private JComboBox factorCombo = new StyledComboBox();
	private JCheckBox overwriteBox = new DecisiveCheckBox(I18N.get("GUI").getString("FactorValueImportPanel.label.addOrOverWrite"));
	private ItemListener overwriteListener = new ItemListener() {

		// Only SELECTED and DESELECTED reach the importer. A checked box means overwrite, so
		// keepValues becomes true only on DESELECTED.
		public void itemStateChanged(ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.SELECTED
					|| evt.getStateChange() == ItemEvent.DESELECTED) {

				ImporterSettings config = data.getImporterConfiguration(importer);
				importer.setKeepValues(evt.getStateChange() == ItemEvent.DESELECTED);
				data.setImporterConfiguration(config);
			}
		}
	};
	private FactorComboListener comboBoxListener = new FactorComboListener();

	private FactorValueImporter importer;
	/**
	 * Index into importer.getImportKeys() of the key whose mapping replaces the factor chooser; it
	 * stays 0.
	 */
	private int attributeIndex = 0;

	public FactorValueImportPanel(FactorValueImporter importer, IData data, String id,
			Scenario scen, ScreenState2 screen) {
		super(importer, data, id, screen);

		this.importer = importer;
		this.scen = scen;
		refreshFactors();

		factorCombo.addItemListener(new FactorComboListener());
		factorCombo.addPropertyChangeListener(comboBoxListener);

		scen.addPropertyChangeListener(scenarioListener);

		Box box = new Box(BoxLayout.X_AXIS);
		box.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

		DecisiveLabel label = new DecisiveLabel(I18N.get("GUI").getString("FactorValueImportPanel.label.intoFactor"));
		box.add(label);
		box.add(factorCombo);

		updateOverwriteBox();
		overwriteBox.addItemListener(overwriteListener);
		Box box2 = new Box(BoxLayout.X_AXIS);
		box2.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		box2.add(overwriteBox);

		selectionPanel.setLayout(new BorderLayout());
		selectionPanel.add(box, BorderLayout.NORTH);

		optionPanel.setLayout(new BorderLayout());
		optionPanel.add(box2, BorderLayout.NORTH);
	}

	/**
	 * Example: if the mapped keys include getImportKeys()[0], the chooser is disabled. The
	 * equality test makes setEnabled run only on a real change, so the "enabled" property change
	 * fires once per change; comboBoxListener turns that change into a new target.
	 */
	@Override
	protected void updateImportButton(boolean cantImport, String[] importKeys) {
		super.updateImportButton(cantImport, importKeys);

		boolean containsAttribute = containsAttribute(importKeys);
		if (factorCombo.isEnabled() == containsAttribute) {
			factorCombo.setEnabled(!containsAttribute);
		}
	}

	/**
	 * Compares raw import keys, not translated labels, so the caller must already have mapped the
	 * table labels back to keys.
	 */
	private boolean containsAttribute(String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if (importer.getImportKeys()[attributeIndex].equals(keys[i])) {
				return true;
			}
		}

		return false;
	}

	private void updateOverwriteBox() {
		data.getImporterConfiguration(importer);
		overwriteBox.setSelected(!importer.getKeepValues());
	}

	@SuppressWarnings("unchecked")
	private void refreshFactors() {
		Factor testFactor = (Factor)factorCombo.getSelectedItem();
		data.getImporterConfiguration(importer);
		List subsystems = scen.getElementsByClass(Subsystem.class);
		for (int i = 0; i < subsystems.size(); i++) {
			Subsystem s = (Subsystem) subsystems.get(i);
			List elementsByClass = s.getElementsByClass(Subsystem.class);
			for (int j = 0; j < elementsByClass.size(); j++) {
				subsystems.add(elementsByClass.get(j));
			}
		}

		// Gathers the factors of each collected subsystem, in subsystem order; a subsystem whose
		// factor list is null is skipped.
		List factors = new ArrayList();
		for( int i = 0; i < subsystems.size(); i++ ) {
			List systems = ((Subsystem)subsystems.get(i)).getElementsByClass( Factor.class );
			if( systems != null ) {
				for( int j = 0; j < systems.size(); j++ ) {
					factors.add(systems.get(j));
				}
			}
		}
		// The preferred size is saved and restored so a new model with longer or shorter names
		// does not resize the chooser.
		Dimension preferredSize = factorCombo.getPreferredSize();
		factorCombo.setModel(new DefaultComboBoxModel(factors.toArray()));
		factorCombo.setPreferredSize(preferredSize);

		// Selection order is the previous choice if it is still listed, then the importer's stored
		// target, then the first factor. An empty list selects nothing.
		if (factors.contains(testFactor)) {
			factorCombo.setSelectedItem(testFactor);
		} else if (factorCombo.getItemCount() > 0) {
			if( importer.getTargetFactor() != null ) {
				factorCombo.setSelectedItem(importer.getTargetFactor());
			}
			else {
				factorCombo.setSelectedIndex(0);
			}
		}

		validate();
	}

	@Override
	public void removeListeners() {
		factorCombo.removePropertyChangeListener(comboBoxListener);
		overwriteBox.removeItemListener(overwriteListener);
		scen.removePropertyChangeListener(scenarioListener);
	}

	/*
	 * *******************************************************************************************
	 * *******************************************************************************************
	 * Innere Klassen *
	 * *******************************************************************************************
	 * *******************************************************************************************
	 */
	private class FactorComboListener implements ItemListener, PropertyChangeListener {

		/**
		 * The event is never read and is null when propertyChange calls this method. A disabled
		 * chooser sets the target to null.
		 */
		public void itemStateChanged(ItemEvent evt) {
			ImporterSettings config = data.getImporterConfiguration(importer);
			Factor target = factorCombo.isEnabled() ? (Factor) factorCombo.getSelectedItem() : null;
			// A target the stored settings hold already is no change: storing it again would
			// rebuild the list and select again without end.
			if (target == importer.getTargetFactor()) {
				return;
			}
			importer.setTargetFactor(target);
			data.setImporterConfiguration(config);
			validate();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// a new model is no choice: refreshFactors selects in it afterwards
			if (!"model".equals(evt.getPropertyName()))
				itemStateChanged( null );
		}
	}

}
