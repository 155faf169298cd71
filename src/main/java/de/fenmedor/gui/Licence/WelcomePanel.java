package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel to greet the user on the first page of the Wizard.
 */
public class WelcomePanel
	extends WizardPanel {

    /**
     * A small intro.
     */
    private JLabel welcomeLabel;

    /**
     * Construct a welcome panel with some info for the user and build a panel
     * containing these informations.
     */
    public WelcomePanel(){

	super(I18N.get("GUI").getString("LicenceWizard.WelcomePanel.Title"),
		true);
	setContent(buildPanel());
    }

    // ------------ Private methods ---------

    /**
     * Create the panen, containing a message for the user.
     * 
     * @return The created panel.
     */
    private JPanel buildPanel(){

	// The fixed 330px table width wraps the localized HTML text inside the wizard.
	welcomeLabel = new DecisiveLabel(
		"<html><table width=\"330px\"><tr><td valign=\"top\">"
			+ I18N.get("GUI").getString(
				"LicenceWizard.WelcomePanel.Label1")
			+ "</td></tr></table></html>");

	// Only the first row is filled; the 10dlu gap and the growing row keep the label at the top.
	FormLayout f = new FormLayout("pref", "pref, 10dlu, pref:grow");
	CellConstraints cc = new CellConstraints();
	PanelBuilder pb = new PanelBuilder(f);

	pb.add(welcomeLabel, cc.xy(1, 1));

	return pb.getPanel();
    }

    public void refreshContent(){

    }

}
