/*
 * Wizard page that follows the arrow import step and ends the wizard. It wraps a
 * FactorValueImportPanel bound to the scenario, refreshes it from the database each time the page
 * is shown, and detaches the panel's listeners on cleanup.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;

/**
 * Wizard step for factor value import.
 */
public class FactorValueImportStep extends WizardStep {

	public static final Object ID = "FactorValueImport";

	private ImportPanel panel;

	public FactorValueImportStep(IData data, FactorValueImporter importer, Scenario scen,
			ScreenState2 wizardHost) {
		super(ID, null);
		panel = new FactorValueImportPanel(importer, data, I18N.get("Model").getString("FactorValueImport"), scen, wizardHost);
		setPanel(panel);
	}

	public Object getPreviousId() {
		return ArrowImportStep.ID;
	}

	public Object getNextId() {
		// Next ends the wizard.
		return "FINISH";
	}

	public Object getId() {
		return ID;
	}

	@Override
	public void aboutToDisplay(Object oldStepId) {
		super.aboutToDisplay(oldStepId);
		// Refreshing on every display reloads tables and mappings that may have changed while
		// another page was shown.
		panel.refresh();
	}

	public void cleanUp() {
		// Runs again when the tool disposes the sheet, after the wizard closed.
		if (panel != null) panel.removeListeners();
		panel = null;
	}

}
