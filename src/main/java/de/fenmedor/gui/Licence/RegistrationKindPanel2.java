/*
 * Lets the user choose how the licence is obtained: over the internet, by email, or from a licence
 * file, the last offered only when a licence is available. The chosen kind is passed to
 * LicenceValidator as "internet", "email" or "licencefile", once as a default while the panel is
 * built and again whenever one of the buttons gains focus. onLeave detaches the focus listener so
 * that later focus changes no longer alter the source.
 */
package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.ModelerSettings;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RegistrationKindPanel2 extends WizardPanel
{
	private JLabel					introLabel;
	private JLabel					detailLabel;
	private JRadioButton			internetButton;
	private JRadioButton			emailButton;
	private JRadioButton			licenceFileButton;
	/**
	 * The source follows focus rather than selection: whichever of the three buttons last gained
	 * focus sets it, matched by comparing the event's source with each button.
	 */
	private final FocusListener		focusListener							= new FocusAdapter()
																				{
																					public void focusGained(FocusEvent e)
																					{
																						JComponent c = (JComponent) e.getSource();
																						if (internetButton.equals(c))
																						{
																							logger.log(Level.INFO, "using internet kind");
																							LicenceValidator.setSource("internet");
																						}
																						if (emailButton.equals(c))
																						{
																							logger.log(Level.INFO, "using email kind");
																							LicenceValidator.setSource("email");
																						}
																						if (licenceFileButton.equals(c))
																						{
																							logger.log(Level.INFO, "using licence file");
																							LicenceValidator.setSource("licencefile");
																						}
																					}
																				};
	/**
	 * Initialized after the listener above, which works because the listener reads it only when a
	 * focus event arrives, after construction has finished.
	 */
	private Logger					logger									= Logger.getLogger(getClass().getPackage().getName());

	public RegistrationKindPanel2()
	{
		super(I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.Title"), true);
		setContent(buildPanel());
	}

	private JPanel buildPanel()
	{
		this.internetButton = new FontRadioButton(I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.RadioInternet"));
		this.emailButton = new FontRadioButton(I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.RadioEmail"));
		this.licenceFileButton = new FontRadioButton(I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.RadioLicence"));
		// Internet and email always share this group; the licence-file button joins it only below,
		// when a licence is available.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(this.internetButton);
		buttonGroup.add(this.emailButton);
		this.emailButton.addFocusListener(this.focusListener);
		this.internetButton.addFocusListener(this.focusListener);
		this.introLabel = new DecisiveLabel(
				"<html><table width=\"330px\"><tr><td valign=\"top\">"
						+ I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.Label1", "registration.dat")
						+ "</td></tr></table></html>");
		// With a licence available the licence-file option is preselected and the detail text gets
		// a second paragraph; otherwise internet is preselected. The source is set here as well
		// because selecting a button in code does not fire the focus listener.
		if (ModelerSettings.isLicenceAvailable())
		{
			buttonGroup.add(this.licenceFileButton);
			this.licenceFileButton.setSelected(true);
			LicenceValidator.setSource("licencefile");
			this.licenceFileButton.addFocusListener(this.focusListener);
			this.detailLabel = new DecisiveLabel(
					"<html><table width=\"330px\"><tr><td valign=\"top\">"
							+ I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.Label2", "registration.dat")
							+ "<br><br>"
							+ I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.Label3", "registration.dat")
							+ "</td></tr></table></html>");
		}
		else
		{
			this.internetButton.setSelected(true);
			LicenceValidator.setSource("internet");
			this.detailLabel = new DecisiveLabel(
					"<html><table width=\"330px\"><tr><td valign=\"top\">"
							+ I18N.get("GUI").getString("LicenceWizard.ChooseRegistrationKind.Label2", "registration.dat")
							+ "</td></tr></table></html>");
		}
		// Rows 1, 3, 5, 7 and 9 hold the intro, the internet, email and licence-file buttons and
		// the detail text; row 7 stays empty without a licence. The availability check below must
		// give the same answer as the one above.
		FormLayout formLayout = new FormLayout("20dlu,pref,10dlu, 80dlu,10dlu, pref:grow", "pref, 10dlu, pref,10dlu, pref,10dlu, pref,10dlu, pref,10dlu, pref:grow");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(formLayout);
		builder.add(this.introLabel, cc.xyw(1, 1, 6));
		builder.add(this.internetButton, cc.xyw(1, 3, 6));
		builder.add(this.emailButton, cc.xyw(1, 5, 6));
		if (ModelerSettings.isLicenceAvailable()) builder.add(this.licenceFileButton, cc.xyw(1, 7, 6));
		builder.add(this.detailLabel, cc.xyw(1, 9, 6));
		return builder.getPanel();
	}

	public void onLeave()
	{
		// A listener that was never added, as on the licence-file button without a licence, is
		// simply not found, so this removal has no effect there.
		this.emailButton.removeFocusListener(this.focusListener);
		this.internetButton.removeFocusListener(this.focusListener);
		this.licenceFileButton.removeFocusListener(this.focusListener);
	}
}
