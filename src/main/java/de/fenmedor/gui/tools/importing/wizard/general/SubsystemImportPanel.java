/*
 * Lets the user choose the subsystem under which imported subsystems are placed, and keeps the
 * importer's context in step with that choice. The location combo shows a localized placeholder
 * first, which stands for the scenario itself, then the scenario's subsystems and all their nested
 * subsystems. refreshItems rebuilds that list whenever the scenario fires a property change.
 * ComboBoxListener writes each new choice into the importer and stores the importer settings back
 * through data. The combo is disabled while the import key at configIndex is among the selected
 * keys, and removeListeners detaches scenarioListener from the scenario when the panel is
 * discarded.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;

import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.model.elems.Element2;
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
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

public class SubsystemImportPanel extends ImportPanel {
    private Scenario scenario;
    private PropertyChangeListener scenarioListener;
    private JComboBox locationComboBox;
    private ComboBoxListener comboBoxListener;
    private SubsystemImporter importer;
    /**
     * Index into importer.getImportKeys() of the key whose selection disables the location combo;
     * it is fixed at 2, the third key.
     */
    private int configIndex;
    public SubsystemImportPanel(SubsystemImporter importer, IData data, String title,
                                Scenario scenario, ScreenState2 dialogHandler) {
        super(importer, data, title, dialogHandler);
        // Any property change of the scenario rebuilds the combo items, so added or removed
        // subsystems appear in the list.
        scenarioListener = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt) {
                refreshItems();
            }};
        locationComboBox = new StyledComboBox();
        comboBoxListener = new ComboBoxListener();
        this.importer = null;
        configIndex = 2;

        this.scenario =scenario;
        this.importer = importer;
        Box location = new Box(BoxLayout.X_AXIS);
        {
            location.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
            DecisiveLabel label = new DecisiveLabel(I18N.get("GUI").getString("SubsystemImportPanel.label.location"));
            location.add(label);
            location.add(Box.createHorizontalStrut(5));
            location.add(locationComboBox);
        }
        this.selectionPanel.setLayout(new BorderLayout());
        this.selectionPanel.add(location, BorderLayout.NORTH);
        // Items are filled before the listeners are attached, so the initial selection does not
        // yet write a context into the importer.
        refreshItems();
        locationComboBox.addItemListener(comboBoxListener);
        locationComboBox.addPropertyChangeListener(comboBoxListener);
        scenario.addPropertyChangeListener(scenarioListener);
    }
    @Override
    protected void updateImportButton(boolean selected, String[] selectedKeys) {
        super.updateImportButton(selected, selectedKeys);
        // The combo stays enabled exactly when the selected keys lack the key at configIndex;
        // setEnabled is called only when that state has to flip.
        boolean containsRowLevel = containsConfigValue(selectedKeys);
        if (locationComboBox.isEnabled() == containsRowLevel)
            locationComboBox.setEnabled(!containsRowLevel);
    }
    private boolean containsConfigValue(String[] selectedKeys) {
        /* Returns whether the selected keys contains the Configuration of this Importer */
        for (int i = 0; i < selectedKeys.length; i++) {
            if (importer.getImportKeys()[configIndex].equals(selectedKeys[i])) {
                return true;
            }
        }
        return false;
    }
    private void refreshItems() {
        Object selected = locationComboBox.getSelectedItem();

        ImporterSettings config = data.getImporterConfiguration(importer);

        // The loop appends each subsystem's own subsystems to the list it is walking, so the
        // growing list is visited breadth first down to every depth: top-level S1 (with child S1a)
        // and S2 give S1, S2, S1a.
        List subsystems =
            scenario.getElementsByClass(Subsystem.class);
        for(int i=0; i<subsystems.size(); i++) {
            Subsystem subsystem = (Subsystem)subsystems.get(i);
            List children = subsystem.getElementsByClass(Subsystem.class);
            for(int j=0; j<children.size(); j++)
                subsystems.add(children.get(j));
        }
        // The preferred size is read before the model swap and applied again afterwards, so new
        // items do not resize the combo.
        Dimension dim = locationComboBox.getPreferredSize();
        if (subsystems != null) {
            DefaultComboBoxModel model = new DefaultComboBoxModel(
                   subsystems.toArray());
            // Index 0 holds a localized String, and ComboBoxListener maps any String selection to
            // the scenario.
            model.insertElementAt(I18N.get("GUI").getString("SubsystemImportPanel.currentSubsystem"), 0);
            locationComboBox.setModel(model);
        }
        locationComboBox.setPreferredSize(dim);
        // A previous choice that is still listed is kept; otherwise the importer's context is
        // selected when it is a non-Scenario element, and the placeholder at index 0 when the
        // context is null or the scenario.
        if (subsystems.contains(selected)) {
            locationComboBox.setSelectedItem(selected);
        } else if (locationComboBox.getItemCount() > 0) {
				if (importer.getContext() != null && !(importer.getContext() instanceof Scenario))
					locationComboBox.setSelectedItem(importer.getContext());
				else
					locationComboBox.setSelectedIndex(0);
        }
        validate();
    }
    /**
     * Removes the listeners of the locationComboBox and of the scenario.
     */
    @Override
    public void removeListeners() {
        locationComboBox.removeItemListener(comboBoxListener);
        locationComboBox.removePropertyChangeListener(comboBoxListener);
        scenario.removePropertyChangeListener(scenarioListener);
    }

    private class ComboBoxListener implements ItemListener, PropertyChangeListener {
		public void itemStateChanged(ItemEvent e) {
            ImporterSettings config = data.getImporterConfiguration(importer);

            Object selected = locationComboBox.getSelectedItem();
            // Selecting the placeholder makes the scenario the context; every other item is cast
            // to Subsystem.
            Element2 context = selected instanceof String ? scenario : (Subsystem) selected;
            // A choice the stored settings hold already is no change: storing it again would
            // rebuild the items and select again without end.
            if (context == importer.getContext())
                return;
            importer.setContext(context);
            // The settings are fetched before the context changes and are written back through
            // data afterwards.
            data.setImporterConfiguration(config);
            validate();
        }
        /**
         * Property changes, such as enabling the combo, are treated like a selection change so
         * the importer context follows the combo; a new model is no choice (refreshItems selects
         * in it afterwards).
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (!"model".equals(evt.getPropertyName()))
                itemStateChanged(null);
        }
    }
}
