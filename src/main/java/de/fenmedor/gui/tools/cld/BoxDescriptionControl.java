/*
 * Shows a box in a two-column form, with name, description and unit on the left. On the right is a
 * table of the inputs that the box's element depends on in the current work step. Name and
 * description are bound through property paths rooted at this control, so they follow the box that
 * getAbstraction returns. The unit control and the inputs table are pointed at the box's element
 * each time setAbstraction receives a box, and a fresh table model replaces the old one.
 */
package de.fenmedor.gui.tools.cld;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.FormControl;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.controls.UnitControl;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.TextArea;
import de.fenmedor.gui.swing.TextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;

import javax.swing.JComponent;

public class BoxDescriptionControl extends AbstractControl {

	private final GuiContext context;
	private final JComponent presentation;
	private Box box;
	private final BeanControl nameControl;
	private final BeanControl descriptionControl;
	private final HeaderTooltipTable inputTable;
	private final TableControl inputsControl;
	private final FormControl unitControl;

	public BoxDescriptionControl(GuiContext context) {
		this.context = context;

		IActionRegistry unitRegistry = context.getActionRegistry();
		this.unitControl = new UnitControl(unitRegistry, true);

		this.inputsControl = new TableControl();
		inputTable = inputsControl.getTable();

		// The bean is this control itself. The path goes through its abstraction, the box, and for
		// the description on through the box's ref.
		nameControl = new BeanControl(this, "abstraction.name", new TextField(35), "text");
		descriptionControl =
			new BeanControl(this, "abstraction.ref.description", new TextArea(10, 36), "text");
		presentation = createPresentation();
	}

	private JComponent createPresentation() {

		// Rows 2, 6 and 10 hold labels and rows 4, 8 and 12 the controls. The inputs table starts
		// at row 4 and spans nine rows down to row 12, beside all three left-hand controls.
		FormLayout layout =
			new FormLayout(
				"7dlu,190dlu, 22dlu ,155dlu,7dlu",
				"7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,100dlu,7dlu,9dlu,3dlu,14dlu,7dlu");

		CellConstraints constraints = new CellConstraints();
		PanelBuilder pb = new PanelBuilder(layout);

		String labelText = I18N.get("GUI").getString("BoxDescriptionControl.Name.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 2));
		pb.add(nameControl.getPresentation(), constraints.xy(2, 4));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Description.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 6));
		TextArea ta = (TextArea) descriptionControl.getPresentation();
		pb.add(ta.getScrollPane(), constraints.xy(2, 8));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Unit.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 10));
		pb.add(unitControl.getPresentation(), constraints.xy(2, 12));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Inputs.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(4, 2));
		pb.add(inputsControl.getPresentation(), constraints.xywh(4, 4, 1, 9));

		return pb.getPanel();
	}

	protected boolean isQuantificationWS() {
		// Comparing from the constant keeps a null work step name from throwing; the result is
		// true only for a name exactly equal to Quantification.
		return "Quantification".equals(context.getModel().getCurrentWorkstep().getName());
	}

	public Object getAbstraction() {
		return box;
	}

	public void setAbstraction(Object abstraction) {
		// Anything else, null included, is ignored, so the call from dispose changes nothing here.
		if (abstraction instanceof Box) {
			Box box = (Box) abstraction;
			Element2 me = box.getRef();
			this.box = box;
			// A new table model is built for every box, using the current work step's name. The
			// previous model is detached only after the new one exists, just before it is
			// replaced.
			DependenciesTableModel model = new DependenciesTableModel(me, getCurrentWorkstep(), context.getModel());
			if (inputTable.getModel() instanceof DependenciesTableModel) {
				((DependenciesTableModel) inputTable.getModel()).detach();
			}
			inputTable.setModel(model);
			unitControl.setAbstraction(me);
			refresh();
		}
	}

	private String getCurrentWorkstep() {
		return context.getModel().getCurrentWorkstep().getName();
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * Assumes setAbstraction has received a box earlier, since the table model is cast to
	 * DependenciesTableModel without a check.
	 */
	public void dispose() {
		setAbstraction(null);
		nameControl.dispose();
		descriptionControl.dispose();
		unitControl.dispose();
		((DependenciesTableModel) inputTable.getModel()).detach();
	}

	/**
	 * The inputs table is not refreshed here; it only changes when setAbstraction installs a new
	 * model.
	 */
	public void refresh(Object arg) {
		nameControl.refresh(arg);
		descriptionControl.refresh(arg);
		unitControl.refresh(arg);
	}
}
