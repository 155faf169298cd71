/*
 * Builds a form with a read-only name field, a description text area and a unit control, and binds
 * the last two to the factor handed to setAbstraction. The name shown comes from the factor's
 * parent when that parent is a NonlevelResource, else from the factor itself. Refresh and dispose
 * are passed on to the description and unit controls.
 */
package de.fenmedor.gui.tools.aggregate;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.UnitControl;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.TextArea;
import de.fenmedor.gui.swing.TextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.NonlevelResource;

import javax.swing.JComponent;

/**
 * Properties page of a nonlevel resource: its name (read only), description and unit. The
 * abstraction is the resource's factor; description and unit are edited on it.
 */
public class NonlevelResourcePropertiesControl extends AbstractControl {

	private Factor factor;
	private final TextField nameField;
	private final BeanControl descriptionControl;
	private final UnitControl unitControl;
	private final JComponent presentation;

	public NonlevelResourcePropertiesControl(ScreenState2 context) {
		nameField = new TextField();
		nameField.setEditable(false);
		// Binds the factor's "description" property to the text area's "text" property; the bound
		// object stays null until setAbstraction is given a factor.
		descriptionControl = new BeanControl(null, "description", new TextArea(14, 36), "text");
		unitControl = new UnitControl(context.getActionRegistry(), false, true);
		presentation = createPresentation();
	}

	private JComponent createPresentation() {
		// Content sits in column 2 between 7dlu margins. The rows repeat label, 3dlu gap, control,
		// so labels land in rows 2, 6 and 10 and controls in rows 4, 8 and 12. Row 8, at 128dlu,
		// holds the description.
		FormLayout layout = new FormLayout("7dlu,182dlu,7dlu",
				"7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,128dlu,7dlu,9dlu,3dlu,14dlu,7dlu");
		CellConstraints constraints = new CellConstraints();
		PanelBuilder pb = new PanelBuilder(layout);

		pb.add(new DecisiveLabel(I18N.get("GUI").getString("BoxDescriptionControl.Name.label")), constraints.xy(2, 2));
		pb.add(nameField, constraints.xy(2, 4));
		pb.add(new DecisiveLabel(I18N.get("GUI").getString("BoxDescriptionControl.Description.label")), constraints.xy(2, 6));
		// The scroll pane of the description's TextArea is added instead of the area itself, so
		// long text scrolls inside its row.
		pb.add(((TextArea) descriptionControl.getPresentation()).getScrollPane(), constraints.xy(2, 8));
		pb.add(new DecisiveLabel(I18N.get("GUI").getString("BoxDescriptionControl.Unit.label")), constraints.xy(2, 10));
		pb.add(unitControl.getPresentation(), constraints.xy(2, 12));
		return pb.getPanel();
	}

	public Object getAbstraction() {
		return factor;
	}

	/** Anything but a Factor is ignored. */
	public void setAbstraction(Object abstraction) {
		if (abstraction instanceof Factor) {
			factor = (Factor) abstraction;
			Object parent = factor.getParentElement();
			// Example: a factor under a NonlevelResource shows the resource's name; a factor with
			// any other parent, or with none, shows its own name.
			nameField.setText(parent instanceof NonlevelResource ? ((NonlevelResource) parent).getName() : factor.getName());
			descriptionControl.setAbstraction(factor);
			unitControl.setAbstraction(factor);
			refresh();
		}
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		descriptionControl.dispose();
		unitControl.dispose();
	}

	public void refresh(Object arg) {
		descriptionControl.refresh(arg);
		unitControl.refresh(arg);
	}
}
