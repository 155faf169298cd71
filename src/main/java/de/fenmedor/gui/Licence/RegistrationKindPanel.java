package de.fenmedor.gui.Licence;

import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;

/**
 * A panel in which the user choose whether he wants to use the internet or the
 * email to register.
 */
public class RegistrationKindPanel
	extends WizardStep {

    private boolean enabled = true;

    RegistrationKindPanel2 registrationPanel;

    public RegistrationKindPanel(){

	super();
	registrationPanel = new RegistrationKindPanel2();
	setId("CHOOSE_REGISTRATION_KIND_PANEL");
	setPanel(registrationPanel);
    }

    public void cleanUp(){

    }

    public Object getNextId(){
	// The next step depends on the chosen source: "email" goes to the attachment step, anything
	// else, including null, goes straight to finish.
	if ("email".equals(LicenceValidator.getSource())) {
	    return "CREATE_ATTACHMENT_PANEL";
	} else {
	    return "FINISH_PANEL";
	}
    }

    public Object getPreviousId(){
	// The id contains a space and must match UserInputPanel's id exactly.
	return "GETTING USERINPUT_PANEL";
    }

    @Override
    public void aboutToDisplay(final Object arg0){

    }

    public Object getId(){
	return "CHOOSE_REGISTRATION_KIND_PANEL";
    }

}
