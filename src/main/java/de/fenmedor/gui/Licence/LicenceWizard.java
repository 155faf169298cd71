package de.fenmedor.gui.Licence;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.Wizard;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;

/**
 * A Wizard which guides the user through the registration process.
 */
public class LicenceWizard {

    private ScreenState2 screenState;

    private static final String TITLE = I18N.get("GUI").getString(
	    "LicenceWizardPopup.titleString");

    Wizard wizard;

    /**
     * Creates a new empty wizard.
     */
    public LicenceWizard(ScreenState2 s){

	wizard = new Wizard(true);
	this.screenState = s;
    }

    /**
     * Initialize this wizard with all its wizardpanels and display it to the
     * user.
     */
    public void show(){

	wizard.setTitle(TITLE);
	WizardStep introductionpanel = new IntroductionPanel();
	// The step ids must match the strings the steps return from getNextId and getPreviousId, or
	// navigation breaks.
	WizardStep userpanel = new UserInputPanel(screenState);
	WizardStep choosepanel = new RegistrationKindPanel();
	WizardStep attachmantpanel = new AttachmentPanel();
	WizardStep finishpanel = new LicenceFinishPanel();

	wizard.addStep(introductionpanel.getId(), introductionpanel);
	wizard.addStep(userpanel.getId(), userpanel);
	wizard.addStep(choosepanel.getId(), choosepanel);
	wizard.addStep(attachmantpanel.getId(), attachmantpanel);
	wizard.addStep(finishpanel.getId(), finishpanel);

	// The start step id must equal IntroductionPanel's id.
	wizard.setStartStep("INTRODUCTION_PANEL");
	wizard.start();
    }

    /**
     * Add another <code>WizardAction</code> to <code>this</code>.
     */
    public void addListener(final WizardAction listener){

	wizard.addListener(listener);
    }

}
