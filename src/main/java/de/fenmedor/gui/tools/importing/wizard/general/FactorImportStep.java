/*
 * Wizard step that builds a factor import panel from the given data, importer and scenario. Its
 * previous step is the subsystem step and its next is the arrow step. The panel is refreshed each
 * time the step is about to be displayed.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;

/**
 * Middle step between the subsystem choice and the arrow import step.
 */
public class FactorImportStep extends WizardStep {
	private ImportPanel panel4;

	public static final Object STEP_ID = "FactorImport";

	public FactorImportStep(IData somethingToImport, FactorImporter importer,
			Scenario scenario, ScreenState2 c) {
		// No panel is passed to the superclass; the import panel is created and set right after.
		super(STEP_ID, null);
		panel4 = new FactorImportPanel(importer, somethingToImport, 
				I18N.get("Model").getString("FactorImport"), scenario, c);
		setPanel(panel4);
	}

	public Object getPreviousId() {
		return SubsystemImportStep.STEP_ID;
	}

	public Object getNextId() {
		return ArrowImportStep.ID;
	}

	public Object getStepId() {
		return STEP_ID;
	}
	
	@Override
	public void aboutToDisplay(Object target) {
    	super.aboutToDisplay(target);
    	try {
			// Any exception from the refresh is printed to standard output and swallowed, so this
			// method still returns normally.
			panel4.refresh();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void releasePanel() {
		// After cleanUp, aboutToDisplay's load throws a NullPointerException, and the catch swallows it.
		panel4 = null;
	}
}
