/*
 * Builds the first step of a database import wizard: four text fields for driver, URL, user name
 * and password. Each value is written into the shared SQLData when its field loses focus or Enter
 * is pressed in it. After each write the validation model checks the connection and shows its
 * message as an error, notifies "connected" or "nconnected", and adds a warning for the first of
 * driver, URL and user name that is empty. The constructor binds the data to the validation model,
 * builds the layout and then fills the driver, URL and user fields from the data.
 */
package de.fenmedor.gui.tools.importing.wizard;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SQLStartPanel extends WizardPanel {
	private JTextField driverField = new JTextField();
	private JTextField urlField = new JTextField();
	private JTextField usernameField = new JTextField();
	/**
	 * The listener reads this field through JTextField.getText, like the other three.
	 */
	private JTextField passwordField = new JPasswordField();

	/**
	 * One instance serves all four fields as both focus and action listener; the ActionListener
	 * casts below rely on FieldUpdateListener implementing both.
	 */
	private FocusListener focusListener = new FieldUpdateListener();

	private final AbstractionHolder validationModel = new AbstractionHolder() {

		private SQLData data = null;
		@Override
		public Object getAbstraction() {
			return "SQLData";
		}

		@Override
		public void setAbstraction(Object object) {
			data = (SQLData) object;
		}

		@Override
		public ValidationResult validate() {

			ValidationResult result = new ValidationResult();
			if (data == null) {
				// nothing to validate without data
				return result;
			}

			String connError = data.validateConnection();

			if (!ModelUtilities.isEmptyString(connError)) {
				result.addError(connError);
				notifyListeners("nconnected");
			} else {
				notifyListeners("connected");
			}
            // Checks run in order driver, URL, user name, and only the first empty one gets a
            // warning. Example: driver set and URL empty gives just the nourl warning, and the
            // user name is not checked.
            if (!ModelUtilities.isEmptyString(data.getDrivername())) {
                if (!ModelUtilities.isEmptyString(data.getUrlname())) {
                    if  (!ModelUtilities.isEmptyString(data.getUsername())) {
                        // all filled by user!
                        return result;
                    }
                    result.addWarning(I18N.get("GUI").getString("SQLStartPanel.guivalidation.nousername"));
                } else {
					result.addWarning(I18N.get("GUI").getString("SQLStartPanel.guivalidation.nourl"));
				}
            } else {
	            result.addWarning(I18N.get("GUI").getString("SQLStartPanel.guivalidation.nodriver"));
			}

			return result;
		}

	};
	private CompositeValidationResultModel validationView = new CompositeValidationResultModel();
	private SQLData sqlData;


	/**
	 * Fields are filled after buildPanel; setText fires neither focus nor action events, so
	 * nothing is written back until the user leaves or confirms a field.
	 */
	public SQLStartPanel(SQLData sqlData) {
		super(I18N.get("GUI").getString("SQLStartPanel.dialog.title"), true);
		this.sqlData = sqlData;
		validationModel.setAbstraction(this.sqlData);
		JComponent panel = buildPanel();
		setContent(panel);
		// set data if available
		driverField.setText(sqlData.getDrivername());
		urlField.setText(sqlData.getUrlname());
		usernameField.setText(sqlData.getUsername());
	}

	private JComponent buildPanel() {
		// panel layout
		FormLayout layout = new FormLayout("pref, 5dlu , pref:grow",
				 // columns
				"pref, 5dlu , pref, 5dlu , pref, 5dlu , pref, 5dlu , pref, 5dlu ,pref, pref:grow, 30dlu"); // rows

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(
				new DecisiveLabel(
						"<html><table width=\"300px\"><tr><td valign=\"top\">"
								+ I18N.get("GUI").getString(
										"SQLStartPanel.dialog.guidance")
								+ "</td></tr></table></html>"),
				cc.xyw(1, 1, 3));


		builder.add(new DecisiveLabel(I18N.get("GUI").getString("SQLStartPanel.label.driver")),
				cc.xy(1, 3));
		builder.add(driverField, cc.xy(3, 3));
		driverField.addFocusListener(focusListener);
		// Enter in the field reaches actionPerformed, which reuses the focus-lost path.
		driverField.addActionListener((ActionListener) focusListener);

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("SQLStartPanel.label.url")), cc.xy(1, 5));
		builder.add(urlField, cc.xy(3, 5));
		urlField.addFocusListener(focusListener);
		urlField.addActionListener((ActionListener) focusListener);

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("SQLStartPanel.label.username")), cc.xy(1, 7));
		builder.add(usernameField, cc.xy(3, 7));
		usernameField.addFocusListener(focusListener);
		usernameField.addActionListener((ActionListener) focusListener);

		builder.add(new DecisiveLabel(I18N.get("GUI").getString("SQLStartPanel.label.password")), cc.xy(1, 9));
		builder.add(passwordField, cc.xy(3, 9));
		passwordField.addFocusListener(focusListener);
		passwordField.addActionListener((ActionListener) focusListener);

		 JComponent compo = ValidationResultViewFactory.createReportList(validationView);
		 compo.setPreferredSize(new Dimension(compo.getPreferredSize().width, 40));
		builder.add(ValidationResultViewFactory.createReportList(validationView),
			cc.xywh(1, 13, 3, 1));

		return builder.getPanel();
	}

	@Override
	public void removeListeners() {
		driverField.removeFocusListener(focusListener);
		urlField.removeFocusListener(focusListener);
		usernameField.removeFocusListener(focusListener);
		passwordField.removeFocusListener(focusListener);
		driverField.removeActionListener((ActionListener) focusListener);
		urlField.removeActionListener((ActionListener) focusListener);
		usernameField.removeActionListener((ActionListener) focusListener);
		passwordField.removeActionListener((ActionListener) focusListener);
	}

	public void refresh() {
		// Reruns validation on the data as it stands, without reading the fields.
		validationView.setValidationResult(validationModel.validate());

	}

	/**
	 * Copies the text of the field that fired into the matching SQLData property, then refreshes
	 * the validation view.
	 */
	private class FieldUpdateListener implements FocusListener, ActionListener {

		@Override
		public void focusGained(FocusEvent arg0) {
		}

		@Override
		public void focusLost(FocusEvent arg0) {
			// Only the field that raised the event is copied; the other properties keep their last
			// written values.
			if(usernameField.equals(arg0.getSource())) {
				sqlData.setUsername(usernameField.getText());
			} else if(driverField.equals(arg0.getSource())) {
				sqlData.setDrivername(driverField.getText());
			} else if(urlField.equals(arg0.getSource())) {
				sqlData.setUrlname(urlField.getText());
			} else if(passwordField.equals(arg0.getSource())) {
				sqlData.setPasswordname(passwordField.getText());
			}
			// Validation runs after every focus loss, even when the text did not change.
			validationView.setValidationResult(validationModel.validate());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action source is the text field, so a synthetic FocusEvent (id 0, which
			// focusLost never reads) sends it through the same branch as a real focus loss.
			focusLost(new FocusEvent((Component)e.getSource(), 0));
		}

	}

}
