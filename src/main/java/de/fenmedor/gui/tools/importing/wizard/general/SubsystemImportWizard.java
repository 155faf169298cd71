/*
 * Wraps SubsystemImportPanel as the wizard step that follows the start panel and leads on to the
 * factor step.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.importing.wizard.ImportStartPanel;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;

import javax.swing.JPanel;

/**
 * Wizard step for importing subsystems.
 */
public class SubsystemImportWizard extends WizardStep {
	public static final Object ID = "SubsystemImport";
	private ImportPanel panel;

	public SubsystemImportWizard(IData data, SubsystemImporter importer,
            Scenario scenario, ScreenState2 frame) {
		// A blank JPanel goes to the superclass and is replaced at once by the import panel
		// through setPanel.
		super(ID, new JPanel());
		panel = new SubsystemImportPanel(importer, data,
				I18N.get("Model").getString("SubsystemImport"), scenario, frame);
		setPanel(panel);
	}

    @Override
    public Object getPreviousId() {
        return ImportStartPanel.START_PANEL;
    }

    @Override
    public Object getNextId() {
        return FactorImportWizard.ID;
    }

    @Override
    public Object getId() {
        return ID;
    }
    @Override
    public void aboutToDisplay(Object param) {
        super.aboutToDisplay(param);
        // refresh runs each time the step is shown, not only once when the step is built.
        panel.refresh();
    }
	@Override
    public void cleanUp() {
		// Runs again when the tool disposes the sheet, after the wizard closed.
		if (panel != null) panel.removeListeners();
		// Clearing the reference makes the null check skip removeListeners when cleanUp runs a
		// second time.
		panel = null;
	}
}
