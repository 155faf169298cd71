package de.fenmedor.gui.wizard;

import de.fenmedor.methods.licence.LicenceFileSetup;
import de.fenmedor.methods.licence.LicenceServerClient;
import de.fenmedor.methods.licence.RequestAnswerReader;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.util.LogConfigurator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener which calls the appropriate actions.
 */
public class WizardButtonListener implements ActionListener {
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The controller for the Wizard.
     */
	private Identifiable controller;
	
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param controller the wizard controller
     */
	public WizardButtonListener(Identifiable controller) {
        this.controller = controller;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ActionListener Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Method is called when one of 3 buttons are pressed: Cancel, Back, or Next.
     * <ol>
     *   <li>Checks the command to see which button was pressed.</li>
     *   <li>Calls the appropriate callback method within this class.</li>
     * </ol>
     * @param e the clicking event
     */
    @Override
	public void actionPerformed(ActionEvent e) {
        // Any other action command is ignored. A null command throws a NullPointerException.
        if (e.getActionCommand().equals("CancelButtonActionCommand")) {
            cancel();
        } else if (e.getActionCommand().equals("BackButtonActionCommand")) {
            back();
        } else if (e.getActionCommand().equals("NextButtonActionCommand")) {
            next();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Leaves the current panel with "CANCEL" and closes the wizard.
     */
    private void cancel() {
    	// The panel is told it is left with "CANCEL" before the wizard closes, so it can discard
    	// its settings.
    	controller.getModel().getCurrentPanelDescriptor().onLeave("CANCEL");
    	// Close code 1 means cancel and 0 means finish, as in next().
    	controller.close(1);
    }

    /**
     * Handles the licence files on the registration panels, then either
     * finishes the wizard or shows the next panel.
     */
    private void next() {
        WizardPanelDescriptor localDescriptor = controller.getModel().getCurrentPanelDescriptor();
        
        // Here the server is contacted only when not in e-mail mode and there is no
        // requestAnswer.dat in the working directory; otherwise a registration file is made.
        if ("CHOOSE_REGISTRATION_KIND_PANEL".equals(localDescriptor.getIdentifier())) {
        	
        	//neither e-mail mode nor an existing answer file: contact the licence server
        	if(!"email".equals(LicenceValidator.getMode()) && ! new File(System.getProperty("user.dir")+File.separator+"requestAnswer.dat").exists()) {
	            try{		            	
	            	LicenceServerClient.connect();
	            }catch (ConnectException ex) {
	                // Show an error message 
	            	Window parentWindow = controller.getWindow();
	            	// Without a parent window the failed connection is not reported, and the
	            	// wizard goes on to the next panel anyway.
	            	if (parentWindow != null) {
	            		LogConfigurator.getErrorHandler().userError("DecisiveWizardController_no_connection_to_server", new Object[0]);
	            		// The window is hidden but the method goes on, so setCurrentPanel still
	            		// runs below.
	            		parentWindow.setVisible(false);
	            	}
	            }	        	
        	}
        	else if (!LicenceFileSetup.createRegistrationFile()){
	            logger.log(Level.WARNING, "DecisiveWizardController: No register file could be created!");
        	}
        }  

        if ("CREATE_ATTACHMENT_PANEL".equals(localDescriptor.getIdentifier())) {
        	
        	//in e-mail mode or with an existing answer file the answer has to be read
        	if(("email".equals(LicenceValidator.getMode()) || new File(System.getProperty("user.dir")+File.separator+"requestAnswer.dat").exists()) && !RequestAnswerReader.readRequestAnswer()) {
        		logger.log(Level.WARNING, "DecisiveWizardController: No answer file could be read!");
        	}
        	
        }   
        
        Object nextId = localDescriptor.getNextPanelIdentifier();
        // "FINISH" stands for the end of the wizard, not a real panel: onLeave runs first and then
        // the wizard closes with code 0.
        if("FINISH".equals(nextId)) {
        	localDescriptor.onLeave("FINISH");
        	controller.close(0);       	
        }
        else {       
        	// nextId can be null here; updateButtons keeps Next disabled in that case, so this
        	// should not be reached by a click.
        	controller.setCurrentPanel(nextId);
        }
    }

    /**
     * Displays the previous panel of the current panel descriptor.
     */
    private void back() {
        Object backId = controller.getModel().getCurrentPanelDescriptor().getBackPanelIdentifier();
        controller.setCurrentPanel(backId);
    }

    /**
     * Refreshes the state of the buttons based on the current panel descriptor back, next, cancel, finish.
     */
    void updateButtons() {
        WizardModel localWizard = controller.getModel();
        WizardPanelDescriptor localDescriptor = localWizard.getCurrentPanelDescriptor();

        localWizard.setCancelButtonText(Identifiable.CANCEL_TEXT);
        localWizard.setCancelButtonIcon(Identifiable.CANCEL_ICON);

        //Enable back only if there is a previous panel
        if (localDescriptor.getBackPanelIdentifier() != null) {
        	localWizard.setBackButtonEnabled(Boolean.TRUE);
        } else {
        	localWizard.setBackButtonEnabled(Boolean.FALSE);
        }

        //Enable next only if there is a next panel
        if (localDescriptor.getNextPanelIdentifier() != null) {
        	localWizard.setNextFinishButtonEnabled(Boolean.TRUE);
        }
        else {
        	localWizard.setNextFinishButtonEnabled(Boolean.FALSE);        	
        }	

        // A "FINISH" next identifier is not null, so the button stays enabled and only its label
        // changes to Finish.
        if("FINISH".equals(localDescriptor.getNextPanelIdentifier())) {
        	localWizard.setNextFinishButtonText(Identifiable.FINISH_TEXT);
        } else {
        	localWizard.setNextFinishButtonText(Identifiable.NEXT_TEXT);
        }
    }
}
