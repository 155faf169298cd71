package de.fenmedor.gui.Licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.licence.util.licence.MachineFingerprint;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A panel for the user to give name and address and adds a listener on the
 * TextFields making it possible to finish the user input as soon as the data
 * is correct.
 */
public class UserInputPanel
	extends WizardStep
	implements KeyListener, FocusListener {

    // ----------------- Members --------------------------------

    RegistrationDataPanel userInputPanel;

    // ----------------- Constructor ----------------------------

    /**
     * Creates a user panel, in which the user should enter his name and
     * address.
     */
    public UserInputPanel(ScreenState2 st){

	super();
	userInputPanel = new RegistrationDataPanel(st);
	// After creating the panel add this class as listener
	userInputPanel.addListeners(this);
	// This id must match getId() and the previous id used by RegistrationKindPanel.
	setId("GETTING USERINPUT_PANEL");
	setPanel(userInputPanel);
    }

    // ----------------- Inherited methods ----------------------

    public void cleanUp(){

    }

    public Object getNextId(){
	return "CHOOSE_REGISTRATION_KIND_PANEL";
    }

    public Object getPreviousId(){

	return "INTRODUCTION_PANEL";
    }

    /**
     * Check if the licence data is valid.
     * If it is, the next step is enabled and the data is stored.
     */
    private void validateInput(){

	String sn = userInputPanel.getUsername();
	String km = userInputPanel.getSerialNumber();
	// Each valid key is stored right away, even before Next is pressed; an invalid one only
	// disables Next.
	if (MachineFingerprint.isValidLicenceKey(sn, km)) {
	    getWizard().setNextEnabled(true);

	    // store the valid licence data
	    MachineFingerprint.storeLicence(sn, km);

	} else {
	    getWizard().setNextEnabled(false);
	}
    }

    @Override
    public void aboutToDisplay(final Object arg0){
	// Prefills the stored licence data and validates it, so a stored valid licence enables Next
	// immediately.
	userInputPanel.setSerialNumber(ModelerSettings.getLicenceSerialNumber());
	userInputPanel.setUsername(ModelerSettings.getLicenceUserName());
	validateInput();
    }

    @Override
    public void aboutToHide(final Object arg0){
	// do nothing
    }

    public Object getId(){
	return "GETTING USERINPUT_PANEL";
    }

    // ----------------- Listener methods --------------------

    public void keyPressed(final KeyEvent arg0){
	// Validation runs on every key and focus event, so Next follows the fields as they change.
	validateInput();
    }

    public void keyReleased(final KeyEvent arg0){
	validateInput();
    }

    public void keyTyped(final KeyEvent arg0){
	validateInput();
    }

    public void focusGained(final FocusEvent e){
	validateInput();
    }

    public void focusLost(final FocusEvent e){
	validateInput();
    }

}
