/*
 * Adds a subsystem chooser to the factor import panel. The chooser lists every subsystem of the
 * scenario, nested ones included, and stores the choice as the importer's target. Property changes
 * on the scenario rebuild the list, while selection and enabled changes in the combo update the
 * target and write the importer settings back. Selecting the importer's key at index 2 disables
 * the combo, which clears the target. The constructor fills the list before attaching its three
 * listeners, which removeListeners detaches.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This class handles importing "Faktoren" into a {@link Scenario}. It contains a
 * combo box which indicates the current subsystem in which the factors selected
 * for import will be created.
 *
 */
public class FactorImportPanel extends ImportPanel {
    private Scenario scenario;

    private PropertyChangeListener scenarioListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            refreshSubsystems();
        }
    };

    private JComboBox subsystemCombo = new StyledComboBox();

    private ComboBoxListener comboBoxListener = new ComboBoxListener();

    private FactorImporter importer = null;

    /**
     * Index into the importer's key array of the key that, when selected, disables the subsystem
     * choice.
     */
    private int configIndex = 2;

    public FactorImportPanel(FactorImporter importer, IData importRoot, String form, Scenario scenario, ScreenState2 context) {
        super(importer, importRoot, form, context);
        this.scenario = scenario;
        this.importer = importer;

        JPanel combo = new JPanel(new BorderLayout());
        combo.add(new DecisiveLabel(I18N.get("GUI").getString("FactorImportPanel.label.intoSubsystem")), BorderLayout.WEST);
        combo.add(subsystemCombo, BorderLayout.CENTER);
        optionPanel.setLayout(new BorderLayout());
        optionPanel.add(combo, BorderLayout.NORTH);

        // Filled before the listeners are attached, so the initial model and selection write no
        // target into the settings.
        refreshSubsystems();

        subsystemCombo.addItemListener(comboBoxListener);
        subsystemCombo.addPropertyChangeListener(comboBoxListener);
        scenario.addPropertyChangeListener(scenarioListener);
    }

    @Override
    protected void updateImportButton(boolean includeDependencies, String[] keys) {
        super.updateImportButton(includeDependencies, keys);
        boolean b = containsConfigValue(keys);
        // The combo is disabled exactly when the keys contain that key. Disabling fires an
        // "enabled" property change, which through the combo listener sets the target to null.
        if (subsystemCombo.isEnabled() == b)
            subsystemCombo.setEnabled(!b);
        return;
    }

    /**
     * Compares each given key with the importer's key at configIndex; an empty array gives false.
     */
    private boolean containsConfigValue(String[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            if (importer.getImportKeys()[configIndex].equals(keys[i]))
                return true;
        }
        return false;
    }

    private void refreshSubsystems() {
        Subsystem selected = (Subsystem) subsystemCombo.getSelectedItem();
        data.getImporterConfiguration(importer);
        // The loop re-reads the size, so appended subsystems are scanned too and nesting of any
        // depth is collected. For example, A holding B holding C turns [A] into [A, B, C].
        List elementList = scenario.getElementsByClass(Subsystem.class);

        for (int i = 0; i < elementList.size(); i++) {
            List elList = ((Subsystem) elementList.get(i)).getElementsByClass(Subsystem.class);
            for (int a = 0; a < elList.size(); a++) {
                elementList.add(elList.get(a));
            }
        }

        // The preferred size is saved and restored so the new item set does not resize the combo.
        Dimension d = subsystemCombo.getPreferredSize();
        if (elementList != null)
            subsystemCombo.setModel(new DefaultComboBoxModel(elementList.toArray()));
        subsystemCombo.setPreferredSize(d);

        // Keeps the earlier choice if it still exists, else the importer's stored target, else the
        // first entry; an empty list leaves no selection.
        if (elementList.contains(selected)) {
            subsystemCombo.setSelectedItem(selected);
        } else if (subsystemCombo.getItemCount() > 0) {
            if (importer.getTargetSubsystem() != null)
                subsystemCombo.setSelectedItem(importer.getTargetSubsystem());
            else
                subsystemCombo.setSelectedIndex(0);
        }

        validate();

        return;
    }

    @Override
    public void removeListeners() {
        // Undoes the constructor's three registrations; without this the scenario keeps its
        // listener.
        subsystemCombo.removeItemListener(comboBoxListener);
        subsystemCombo.removePropertyChangeListener(comboBoxListener);
        scenario.removePropertyChangeListener(scenarioListener);
    }

    private class ComboBoxListener implements ItemListener, PropertyChangeListener {
        public void itemStateChanged(ItemEvent e) {
            FactorImporter importer = FactorImportPanel.this.importer;
            ImporterSettings configuration = data.getImporterConfiguration(importer);
            // A disabled combo means no target.
            Subsystem target = subsystemCombo.isEnabled() ? (Subsystem) subsystemCombo.getSelectedItem() : null;
            // A target the stored settings hold already is no change: storing it again would
            // rebuild the list and select again without end.
            if (target == importer.getTargetSubsystem()) {
                return;
            }
            // The settings fetched before the change are written back afterwards, then the panel
            // is validated again.
            importer.setTargetSubsystem(target);
            data.setImporterConfiguration(configuration);
            validate();

        }

        public void propertyChange(PropertyChangeEvent e) {
            // Property changes such as enabling or disabling the combo go through the same
            // handler, so the target follows the enabled state; a new model is no choice
            // (refreshSubsystems selects in it afterwards).
            if (!"model".equals(e.getPropertyName()))
                itemStateChanged(null);
        }
    }
}
