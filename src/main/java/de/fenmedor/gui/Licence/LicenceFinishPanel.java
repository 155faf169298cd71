/*
 * Last wizard step. Before it shows, it works out whether a licence is available, blocks Back once
 * one is, and passes the result to the outro panel for its text.
 */
package de.fenmedor.gui.Licence;

import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;

import java.util.logging.Logger;

/**
 * A panel to show a message saying the licence registration has been finished.
 */
public class LicenceFinishPanel
	extends WizardStep {

    private Logger LOG = Logger.getLogger(getClass().getPackage().getName());

    LicenceOutroPanel finishPanel;

    public LicenceFinishPanel(){

	super();
	finishPanel = new LicenceOutroPanel();
	setId("FINISH_PANEL");
	setPanel(finishPanel);
    }

    public void cleanUp(){

    }

    public Object getNextId(){
	return "FINISH";
    }

    public Object getPreviousId(){
	return "CHOOSE_REGISTRATION_KIND_PANEL";
    }

    @Override
    public void aboutToDisplay(final Object arg0){
	// Status code 0 counts as a licence only if checkLicence also passes. If that check fails, the
	// stored status code is replaced with 12.
	boolean licenceAvailable = 0 == LicenceVersions.getStatusCode();
	if (licenceAvailable && !LicenceValidator.checkLicence()) {
	    licenceAvailable = false;
	    LicenceVersions.setStatusCode(12);
	}

	getWizard().setBackEnabled(!licenceAvailable);

	finishPanel.updateText(licenceAvailable);
    }

    public Object getId(){
	return "FINISH_PANEL";
    }

}
