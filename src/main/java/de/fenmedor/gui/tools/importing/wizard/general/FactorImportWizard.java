package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;

/**
 * Step of the ImportWizard in which factors are chosen for importing
 * values into the model.
 */
public class FactorImportWizard extends WizardStep {
	/**
	 * Step id; SubsystemImportWizard names it as its next step.
	 */
	public static final Object ID = "FactorImport";
	private ImportPanel panel;

	public FactorImportWizard(IData data, FactorImporter importer,
            Scenario scenario, ScreenState2 frame) {
		super(ID, null);
		panel = new FactorImportPanel(importer, data,
				I18N.get("Model").getString("FactorImport"), scenario, frame);
		setPanel(panel);
  }

    @Override
    public Object getPreviousId() {
        return SubsystemImportWizard.ID;
    }

    @Override
    public Object getNextId() {
        return ArrowImportStep.ID;
    }

    @Override
    public Object getId() {
        return ID;
    }
    @Override
    public void aboutToDisplay(Object param) {
        super.aboutToDisplay(param);
        // A failing refresh is only printed so that entering the step still succeeds.
        try {
            panel.refresh();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
	@Override
    public void cleanUp() {
		// Runs again when the tool disposes the sheet, after the wizard closed.
		if (panel != null) panel.removeListeners();
		panel = null;
	}
}
