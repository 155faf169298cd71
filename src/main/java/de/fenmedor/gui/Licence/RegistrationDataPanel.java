/*
 * Shows the licence wizard page where the user enters a username and a serial number, laid out as
 * a header over two label and field rows. The username field is a PlaceholderTextField tied to the
 * screen state, and the serial field accepts two groups of four digits. A UserInputPanel hooks
 * into both fields through addListeners and reads or presets their values through the getters and
 * setters.
 */
package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;

import java.util.StringTokenizer;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.MaskFormatter;

public class RegistrationDataPanel extends WizardPanel
{
	private ScreenState2			project;
	private JLabel					headerLabel;
	private PlaceholderTextField					fileField;
	private JLabel					usernameLabel;
	private JFormattedTextField		serialNumberField;
	private JLabel					serialNumberLabel;

	public RegistrationDataPanel(ScreenState2 project)
	{
		super(I18N.get("GUI").getString("LicenceWizard.RegistrationData.Title"), true);
		this.project = project;
		setContent(buildPanel());
	}

	private JPanel buildPanel()
	{
		this.headerLabel = new DecisiveLabel("<html><table width=\"330px\"><tr><td valign=\"top\">" + I18N.get("GUI").getString("LicenceWizard.RegistrationData.Label1") + "</td></tr></table></html>");
		this.fileField = new PlaceholderTextField(this.project);
		fileField.setPlaceholder(I18N.get("GUI").getString("DecisiveTextField.click_here_instruction_default_short"));
		this.serialNumberField = createMaskedField();
		// A focus-lost behaviour of 0 is JFormattedTextField.COMMIT: leaving the field commits a
		// valid value and otherwise keeps the typed text instead of reverting it.
		this.serialNumberField.setFocusLostBehavior(0);
		this.usernameLabel = new DecisiveLabel(I18N.get("GUI").getString("LicenceWizard.RegistrationData.UsernameField"));
		this.serialNumberLabel = new DecisiveLabel(I18N.get("GUI").getString("LicenceWizard.RegistrationData.SerialnumberField"));
		// Column 2 holds the labels and column 4 the 80dlu-wide fields; the header spans all six
		// columns, and the 10dlu rows space the three content rows apart.
		FormLayout formLayout = new FormLayout("20dlu,pref,10dlu, 80dlu,10dlu, pref:grow", "pref, 10dlu, pref,10dlu, pref,10dlu, pref:grow");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(formLayout);
		builder.add(this.headerLabel, cc.xyw(1, 1, 6));
		builder.add(this.usernameLabel, cc.xy(2, 3));
		builder.add(this.fileField, cc.xy(4, 3));
		builder.add(this.serialNumberLabel, cc.xy(2, 5));
		builder.add(this.serialNumberField, cc.xy(4, 5));
		return builder.getPanel();
	}

	private JFormattedTextField createMaskedField()
	{
		MaskFormatter formatter = new MaskFormatter();
		try
		{
			// Each # accepts one digit, so a full entry reads like 1234-5678; if this mask fails
			// to parse, the plain formatter created above is used instead.
			formatter = new MaskFormatter("####-####");
		}
		catch (Exception ee)
		{
		}
		return new JFormattedTextField(formatter);
	}

	public void addListeners(UserInputPanel listener)
	{
		// Both fields report key and focus events to the same panel; each call registers the
		// listener again, so calling this twice doubles every notification.
		this.fileField.addKeyListener(listener);
		this.serialNumberField.addKeyListener(listener);
		this.fileField.addFocusListener(listener);
		this.serialNumberField.addFocusListener(listener);
	}

	public String getSerialNumber()
	{
		String value = this.serialNumberField.getText();
		// Splitting on dashes and joining the pieces turns "1234-5678" into "12345678", the form
		// the rest of the wizard receives.
		StringTokenizer tokenizer = new StringTokenizer(value, "-");
		StringBuffer buffer = new StringBuffer();
		while (tokenizer.hasMoreTokens())
			buffer.append(tokenizer.nextToken());
		return buffer.toString();
	}

	public String getUsername()
	{
		return this.fileField.getText();
	}

	public void onLeave()
	{
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumberField.setText(serialNumber);
	}

	public void setUsername(String username)
	{
		this.fileField.setText(username);
	}
}
