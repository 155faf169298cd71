/*
 * A wizard page that lets the user pick internet or email as the licence registration kind, with
 * an explanatory label for each choice that includes the path of registration.dat in the working
 * directory. The choice is pushed into LicenceValidator's static source setting. buildPanel sets
 * "internet" and selects that button. After that, one shared focus listener rewrites the setting
 * whenever either button gains focus. cleanup detaches that listener from both buttons.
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

/**
 * This Wizard Panel provides the possibility to set the used method of
 * licence an accompany information about the activation-procedure
 */
public class RegistrationKindChooser extends WizardPanel {

    private JLabel internetLabel;
    private JLabel emailLabel;

    private JRadioButton internetButton;
    private JRadioButton emailButton;

    /**
     * The source follows keyboard or mouse focus, not the selection state. Focus on any component
     * other than the internet button sets "email".
     */
    private final FocusListener focusListener = new FocusAdapter() {
        // Provide a focusGained() implementation only.

        @Override
        public void focusGained(FocusEvent e) {
            JComponent c = (JComponent) e.getSource();
            if (internetButton.equals(c)) {
                logger.log(Level.INFO, "using internet kind");
                LicenceValidator.setSource("internet");
            } else {
                logger.log(Level.INFO, "using email kind");
                LicenceValidator.setSource("email");
            }

        }
    };

    /**
     * Built from the JVM working directory, so /home/u with separator "/" gives
     * /home/u/registration.dat. The same path is passed as a message argument into both label
     * texts.
     */
    private String registrationFilePath = System.getProperty("user.dir")
            + System.getProperty("file.separator") + "registration"
            + ".dat";

    /**
     * Named after the package rather than the class.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage()
            .getName());

    public RegistrationKindChooser() {
        super(I18N.get("GUI").getString(
                "LicenceWizard.ChooseRegistrationKind.Title"), true);
        // buildPanel creates the button fields, so cleanup can rely on them being non-null once
        // construction finishes.
        setContent(buildPanel());
    }

    private JPanel buildPanel() {

        internetButton = new FontRadioButton(I18N
                .get("GUI").getString(
                        "LicenceWizard.ChooseRegistrationKind.RadioInternet"));
        emailButton = new FontRadioButton(I18N
                .get("GUI").getString(
                        "LicenceWizard.ChooseRegistrationKind.RadioEmail"));
        // The group makes the two buttons mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(internetButton);
        bg.add(emailButton);

        emailButton.addFocusListener(focusListener);
        internetButton.addFocusListener(focusListener);
        // Selecting a button in code raises no focus event, so the next line sets the matching
        // source explicitly for a user who never touches either button.
        internetButton.setSelected(true);

        LicenceValidator.setSource("internet");

        // The fixed-width HTML table wraps the localized text at 330 pixels.
        internetLabel = new DecisiveLabel(
                "<html><table width=\"330px\"><tr><td valign=\"top\">"
                        + I18N.get("GUI").getString(
                                "LicenceWizard.ChooseRegistrationKind.Label1",
                                registrationFilePath)
                        + "</td></tr></table></html>");

        emailLabel = new DecisiveLabel(
                "<html><table width=\"330px\"><tr><td valign=\"top\">"
                        + I18N.get("GUI").getString(
                                "LicenceWizard.ChooseRegistrationKind.Label2",
                                registrationFilePath)
                        + "</td></tr></table></html>");

        // Six columns and nine rows. Every component below starts in column 1 and spans all six
        // columns.
        FormLayout layout = new FormLayout(
                "20dlu,pref,10dlu, 80dlu,10dlu, pref:grow",
                "pref, 10dlu, pref,10dlu, pref,10dlu, pref,10dlu, pref:grow");
        CellConstraints cc = new CellConstraints();

        PanelBuilder builder = new PanelBuilder(layout);
        builder.add(internetLabel, cc.xyw(1, 1, 6));

        builder.add(internetButton, cc.xyw(1, 3, 6));
        builder.add(emailButton, cc.xyw(1, 4, 6));

        builder.add(emailLabel, cc.xyw(1, 5, 6));

        return builder.getPanel();
    }

    @Override
    public void cleanup() {
        // Detaches the listener added in buildPanel so focus changes stop rewriting the
        // validator's source.
        emailButton.removeFocusListener(focusListener);
        internetButton.removeFocusListener(focusListener);
    }
}
