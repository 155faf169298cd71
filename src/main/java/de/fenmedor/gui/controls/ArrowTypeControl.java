/*
 * Selects between "information" and "flow" for the "type" property of a PropertyHolder through two
 * grouped radio buttons. initialize builds the row, attaches the inherited action listener to both
 * buttons and loads the current value; writeProperty stores the selected choice back.
 */
package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.PropertyHolder;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ArrowTypeControl extends AbstractGenericControl {
	private JRadioButton informationButton;

	private JRadioButton flowButton;

	public ArrowTypeControl(PropertyHolder model) {
		this.model = model;
		initialize();
	}

	protected void initialize() {
		String relWidth = "7dlu";
		FormLayout form = new FormLayout(",85dlu, 5dlu, 85dlu," + relWidth,
		        "14dlu");
		presentation = new JPanel();
		// Grouping columns 1 and 3 gives both button columns the same width.
		form.setColumnGroups(new int[][]{{1, 3}});
		CellConstraints cc = new CellConstraints();
		PanelBuilder b = new PanelBuilder(form);

		informationButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowTypeControl.Information.label"));
		informationButton.addActionListener(action);
		b.add(informationButton, cc.xy(1, 1));
		flowButton = new FontRadioButton(I18N.get("GUI").getString(
		        "ArrowTypeControl.Flow.label"));
		flowButton.addActionListener(action);
		b.add(flowButton, cc.xy(3, 1));
		ButtonGroup group = new ButtonGroup();
		group.add(informationButton);
		group.add(flowButton);
		presentation.setLayout(new BorderLayout());
		presentation.add(b.getPanel());
		// The holder must already have a String "type" property, since refresh calls equals on it
		// and a null value fails.
		refresh(null);
	}

	@Override
	public void writeProperty() {
		// With neither button selected nothing is written and the property keeps its value.
		if (informationButton.isSelected()) {
			((PropertyHolder) model).setProperty("type", "information");
		} else if (flowButton.isSelected()) {
			((PropertyHolder) model).setProperty("type", "flow");
		}
	}

	public void refresh(Object m) {
		String type = (String) ((PropertyHolder) model).getProperty("type");
		informationButton.setSelected(type.equals("information"));
		flowButton.setSelected(type.equals("flow"));
	}
}
