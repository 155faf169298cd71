/*
 * Lets the user switch an Interaction to a user-defined label and edit that label. The check box
 * sets the interaction's user-label flag and enables the text field; switching on fills the field
 * with the label computed by ModelUtilities, switching off clears it. Text is saved to the
 * interaction's label on Enter and on focus loss. setAbstraction must get a non-null Interaction
 * before any event or refresh, because both dereference it.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ArrowUserlabelControl extends AbstractControl {

	private ScreenState2 guiContext;

	private Interaction interaction;

	private final JComponent presentation;

	private final JCheckBox checkBox;

	private final JTextField textField;

	private final String columnSpecs;

	/**
	 * The check box and field must exist before createPresentation lays them out.
	 */
	public ArrowUserlabelControl(String columnSpecs, ScreenState2 guiContext) {
		this.columnSpecs = columnSpecs;
		this.guiContext = guiContext;
		checkBox = createCheckBox();
		textField = createTextField();
		presentation = createPresentation();
	}

	private JComponent createPresentation() {
		// Both widgets span five columns, so columnSpecs needs at least five columns.
		FormLayout form = new FormLayout(columnSpecs, "9dlu,3dlu,14dlu");
		CellConstraints cc = new CellConstraints();
		PanelBuilder b = new PanelBuilder(form);
		b.add(checkBox, cc.xyw(1, 1, 5));
		b.add(textField, cc.xyw(1, 3, 5));
		return b.getPanel();
	}

	private JCheckBox createCheckBox() {
		JCheckBox cb = new DecisiveCheckBox(I18N.get("GUI").getString(
		        "ArrowUserLabelControl.label"));
		// The flag is written to the interaction straight from this listener, so toggling changes
		// the model at once, not only the view.
		cb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox cb = (JCheckBox) e.getSource();
				if (cb.isSelected()) {
					setSelectionState(true);
				} else {
					setSelectionState(false);
				}
			}
		});
		return cb;
	}

	private JTextField createTextField() {
		JTextField textField = new PlaceholderTextField(guiContext);
		// Enter and focus loss both save, so one edit can be written twice with the same text.
		textField.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				saveUserValue();
			}
		});
		textField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				saveUserValue();
			}
		});
		return textField;
	}

	public void dispose() {
	}

	public Object getAbstraction() {
		return interaction;
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void refresh(Object m) {
		// Re-applying the flag refills the field with the computed label, replacing any text typed
		// but not yet saved.
		setSelectionState(interaction.getUserLabel());
		presentation.revalidate();
		presentation.repaint();
	}

	public void setAbstraction(Object interaction) {
		this.interaction = (Interaction) interaction;
		if (this.interaction == null) {
			return;
		}
		// Setting the box fires the item listener only if its state changes; the explicit call
		// after it covers the unchanged case.
		checkBox.setSelected(this.interaction.getUserLabel());
		setSelectionState(this.interaction.getUserLabel());
	}

	/**
	 * Writes the flag into the model as well as the view, e.g. false leaves the field empty,
	 * disabled and not editable.
	 */
	private void setSelectionState(boolean enabled) {
		interaction.setUserLabel(enabled);
		textField.setEditable(enabled);
		textField.setEnabled(enabled);
		if (enabled) {
			// The label shown depends on whether the frame shows the arrow labels.
			boolean labelsShown = guiContext.getApplicationFrame().isArrowLabelsShown();
			textField.setText(ModelUtilities.interactionLabel(interaction, labelsShown));
		} else {
			textField.setText("");
		}
	}

	private void saveUserValue() {
		interaction.setLabel(textField.getText());
	}
}
