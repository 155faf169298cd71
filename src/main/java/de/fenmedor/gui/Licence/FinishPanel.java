/*
 * Final wizard step that decides from the stored licence status whether registration succeeded and
 * shows the outcome on an OutroPanel. A status of 0 counts as success only if EditionValidator
 * also accepts the licence.
 */
package de.fenmedor.gui.Licence;

import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.licence.LicenceConstants;
import de.fenmedor.methods.licence.util.licence.EditionValidator;

import java.util.logging.Logger;

public class FinishPanel extends WizardStep {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	OutroPanel outroPanel;

	public FinishPanel() {
		super();
		this.outroPanel = new OutroPanel();
		setStepId("FINISH_PANEL");
		setPanel(outroPanel);
	}

	public Object getPanelId() {
		return "FINISH_PANEL";
	}

	@Override
	public Object getNextPanelId() {
		return "FINISH";
	}

	@Override
	public Object getPreviousPanelId() {
		return "CHOOSE_REGISTRATION_KIND_PANEL";
	}

	@Override
	public void onEnter(Object settings) {
		boolean finished = LicenceConstants.getLicenceStatus() == 0;
		if (finished && !EditionValidator.isLicenceValid()) {
			finished = false;
			// Writing 12 before showResult matters, because the failure text is looked up from the
			// current status.
			LicenceConstants.setLicenceStatus(12);
		}
		getWizard().setBackEnabled(!finished);
		outroPanel.showResult(finished);
	}

	@Override
	public void release() {

	}
}
