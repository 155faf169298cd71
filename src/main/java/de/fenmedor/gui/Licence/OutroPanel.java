/*
 * Single-label wizard page that shows either a success or a failure title and message, both taken
 * from the GUI resource bundle, with the failure message built around text looked up for the
 * current licence status.
 */
package de.fenmedor.gui.Licence;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.AppLabel;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceConstants;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OutroPanel extends WizardPanel {

    private JLabel label;

    public OutroPanel() {
        super("", true);
        setContent(buildPanel());
        // Must run after buildPanel, since showResult writes into the label; the page starts in
        // its failure state.
        showResult(false);
    }

    private JPanel buildPanel() {
        label = new AppLabel();

        FormLayout layout = new FormLayout("pref:grow", "pref:grow");
        CellConstraints cc = new CellConstraints();

        PanelBuilder builder = new PanelBuilder(layout);
        builder.add(label, cc.xy(1, 1));
        return builder.getPanel();
    }

    public void showResult(boolean b) {
        if (b) {
            setTitle(I18N.get("GUI").getString("LicenceWizard.Outro.Title1"));
            // Wrapping the text in a fixed-width HTML table makes the label wrap long messages
            // instead of growing in one line.
            label.setText("<html><table width=\"330px\"><tr><td valign=\"top\">" + I18N.get("GUI").getString("LicenceWizard.Outro.Label1") + "</td></tr></table></html>");
        }
        else {
            // Status is read at call time, so callers set it before calling.
            String errorMsg = LicenceConstants.getSuccessMessage(LicenceConstants.getLicenceStatus());
            String title = I18N.get("GUI").getString("LicenceWizard.Outro.Title2");
            String text = I18N.get("GUI").getString("LicenceWizard.Outro.Label2", errorMsg);
            setTitle(title);
            label.setText("<html><table width=\"300px\"><tr><td valign=\"top\">" + text + "</td></tr></table></html>");
        }
    }

    @Override
    public void cleanup() {
    }
}
