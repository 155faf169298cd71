/*
 * Shows the closing page of the licence wizard as one label in a one-cell form, with its title and
 * HTML text set by updateText. The constructor creates the label in buildPanel before calling
 * updateText, since updateText writes into it, and starts with the text for a licence that is not
 * merely proposed.
 */
package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LicenceOutroPanel extends WizardPanel
{
	private JLabel	outroLabel;

	public LicenceOutroPanel()
	{
		super("", true);
		setContent(buildPanel());
		updateText(false);
	}

	private JPanel buildPanel()
	{
		this.outroLabel = new DecisiveLabel();
		FormLayout formLayout = new FormLayout("pref:grow", "pref:grow");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(formLayout);
		builder.add(this.outroLabel, cc.xy(1, 1));
		return builder.getPanel();
	}

	/**
	 * Each branch wraps the localized text in a fixed-width HTML table so the label wraps its
	 * lines, at 330 pixels for a proposed licence and 300 otherwise; only the second branch
	 * inserts the licence success message as an argument of the text.
	 */
	public void updateText(boolean proposedLicence) {
		if (proposedLicence) {
			setTitle(I18N.get("GUI").getString("LicenceWizard.Outro.Title1"));
			outroLabel.setText("<html><table width=\"330px\"><tr><td valign=\"top\">" + I18N.get("GUI").getString("LicenceWizard.Outro.Label1") + "</td></tr></table></html>");
		} else {
			// The message comes from the current status code, so this must run after the
			// licence state has been updated.
			String licenceName = LicenceVersions.getSuccessMessage(LicenceVersions.getStatusCode());
			String title = I18N.get("GUI").getString("LicenceWizard.Outro.Title2");
			String text = I18N.get("GUI").getString("LicenceWizard.Outro.Label2",licenceName);
			setTitle(title);
			outroLabel.setText("<html><table width=\"300px\"><tr><td valign=\"top\">" + text + "</td></tr></table></html>");
		}
	}

	public void onLeave()
	{
	}
}
