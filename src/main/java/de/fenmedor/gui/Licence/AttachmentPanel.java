package de.fenmedor.gui.Licence;

import de.fenmedor.gui.wizard.WizardStep;

/**
 * A panel in which the attachmentis shown.
 */
public class AttachmentPanel
	extends WizardStep {

    EmailAnswerPanel attachmentPanel;

    public AttachmentPanel(){

	super();
	attachmentPanel = new EmailAnswerPanel();
	setId("CREATE_ATTACHMENT_PANEL");
	setPanel(attachmentPanel);
    }

    public void cleanUp(){

    }

    public Object getNextId(){
	return "FINISH_PANEL";
    }

    public Object getPreviousId(){
	return "CHOOSE_REGISTRATION_KIND_PANEL";
    }

    @Override
    public void aboutToDisplay(final Object arg0){
    }

    @Override
    public void displaying(){
	// The text is refreshed on every display, so the label names the file just written.
	attachmentPanel.refreshText();
    }

    public Object getId(){
	return "CREATE_ATTACHMENT_PANEL";
    }

}
