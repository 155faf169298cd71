package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.RegistrationFileCreator;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel in which the attachmentis shown.
 */
public class EmailAnswerPanel
	extends WizardPanel {

    /**
     * Explains the registration file.
     */
    private JLabel emailLabel;

    private JLabel answerLabel;

    /**
     * Construct a panel explaining the registration by e-mail and build a
     * panel containing these informations.
     */
    public EmailAnswerPanel(){

	super(I18N.get("GUI").getString("LicenceWizard.EmailAnswer.Title"),
		true);
	setContent(buildPanel());
    }

    // ------------ Private methods ---------

    /**
     * Create the panel containing the text to show the user what to do with the
     * attachment.
     * 
     * @return the created panel
     */
    @SuppressWarnings("boxing")
    private JPanel buildPanel(){

	// The placeholder shows only the bare file name until refreshText replaces it with the full
	// path.
	emailLabel = new DecisiveLabel(
		"<html><table width=\"330px\"><tr><td valign=\"top\">"
			+ I18N.get("GUI").getString(
				"LicenceWizard.EmailAnswer.Label1",
				"registration.dat")
			+ "</td></tr></table></html>");
	answerLabel = new DecisiveLabel(
		"<html><table width=\"330px\"><tr><td valign=\"top\">"
			+ I18N.get("GUI").getString(
				"LicenceWizard.EmailAnswer.Label2",
				"requestAnswer.dat") + "</td></tr></table></html>");

	FormLayout f = new FormLayout("20dlu, pref,pref:grow",
		"pref, 10dlu, pref, 10dlu, pref:grow");
	CellConstraints cc = new CellConstraints();
	PanelBuilder pb = new PanelBuilder(f);

	pb.add(emailLabel, cc.xyw(1, 1, 3));
	pb.add(answerLabel, cc.xyw(1, 3, 3));

	return pb.getPanel();
    }

    /**
     * Shows the full path of the registration file.
     */
    public void refreshText(){
	// The file written where the user chose, else the one kept in the settings directory.
	emailLabel
		.setText("<html><table width=\"330px\"><tr><td valign=\"top\">"
			+ I18N.get("GUI").getString(
				"LicenceWizard.EmailAnswer.Label1",

				RegistrationFileCreator.lastFile != null ? RegistrationFileCreator.lastFile.getPath() :
				ModelerSettings.getSettingsDirectory()
					+ File.separator
					+ "registration" + ".dat")
			+ "</td></tr></table></html>");
    }

    public void refreshContent(){

    }

}
