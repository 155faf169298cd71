/*
 * Shows and partly edits the level of a resource element in a two-column form. On the left are the
 * level factor's initial value, its read-only formula text and the allow-wasting check box; on the
 * right are the resource's read-only name, the factor's description and its unit. The constructor
 * needs a box whose referenced element is a resource, and it builds every control once.
 * setAbstraction then points the bound controls at the resource's level factor and fills in the
 * formula text and the check box. The check box writes straight back to the resource, and
 * factorModel checks the initial value.
 */
package de.fenmedor.gui.tools.aggregate;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.FormControl;
import de.fenmedor.gui.controls.UnitControl;
import de.fenmedor.gui.controls.ValidationModel;
import de.fenmedor.gui.controls.ValueModel;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.TextArea;
import de.fenmedor.gui.swing.TextField;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Resource;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;


public class ResourcePropertiesControl extends AbstractSheet {

	private JComponent presentation;

	private Element2 abstraction;
	private Resource resource;

	/**
	 * the global gui handle
	 */
	private GuiContext context;

	private final BeanControl initialValueControl;
	private final TextArea formulaText;
	private final JCheckBox wastingCheckBox;

	private final TextField nameField;
	private final BeanControl descriptionControl;
	private final FormControl unitControl;

	/**
	 * Validation source for the initial-value control. It holds the factor last passed to
	 * setFactor, which setAbstraction keeps in step with the level factor that the bound controls
	 * edit.
	 */
	private final ValueModel factorModel = new ValueModel() {
		private Factor factor = null;

		public Object getTypeName() {
			return "Factor";
		}

		public void setFactor(Object value) {
			factor = (Factor) value;
		}

		public ValidationResult validate() {
			ValidationResult result = new ValidationResult();
			/* without a factor there is nothing to validate */
			if (factor == null) {
				return result;
			}
			// Boxing the primitive gives access to isInfinite and isNaN. For example, an initial
			// value of 1.0/0.0 is infinite and yields the error, while 0.0 passes with an empty
			// result.
			Double initValue = new Double(factor.getInitialValue());
			if (initValue.isInfinite() || initValue.isNaN()) {
				result.addError(I18N.get("Errors").getString("LevelQuantificationControl.noIniVal"));
			}

			return result;
		}
	};

	/**
	 * The fields are assigned in this order because createNameField reads the box set two lines
	 * earlier and createUnitControl reads the context. The box's referenced element must be a
	 * Resource, or the cast in createNameField fails.
	 */
	public ResourcePropertiesControl(Box abstraction, SheetTool callback, GuiContext context) {
		super(callback);
		this.abstraction = abstraction;
		this.context = context;
		this.initialValueControl = createInitialValueBean();
		this.formulaText = createFormulaText();
		this.wastingCheckBox = createWastingCheckBox();
		// wastingListener is a field initializer, so it already exists here even though it is
		// declared below the constructor.
		wastingCheckBox.addItemListener(wastingListener);

		this.nameField = createNameField();
		this.descriptionControl = createDescriptionBean();
		this.unitControl = createUnitControl();
		this.presentation = createPresentation();
		// The read-only text components take the panel's background so they do not look editable.
		formulaText.setBackground(presentation.getBackground());
		nameField.setBackground(presentation.getBackground());
	}

	/**
	 * Copies the check box state into the resource on every change, including changes made by
	 * setSelected in setAbstraction. It needs the resource field, which only setAbstraction
	 * assigns.
	 */
	private ItemListener wastingListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			resource.setAllowWasting(new Boolean(wastingCheckBox.isSelected()));
		}
	};

	private JComponent createPresentation() {

		// Columns 2 and 4 hold the content, with an 18dlu gap between them and 7dlu margins. Rows
		// 2, 6 and 10 take labels and rows 4, 8 and 12 the controls, with row 8 128dlu high for
		// the two text areas. The left column leaves row 10 empty because the check box carries
		// its own label.
		FormLayout layout =
			new FormLayout(
				"7dlu,182dlu,18dlu,182dlu,7dlu",
				"7dlu,9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,128dlu,7dlu,9dlu,3dlu,14dlu,7dlu");

		CellConstraints constraints = new CellConstraints();
		PanelBuilder pb = new PanelBuilder(layout);

		String labelText = I18N.get("GUI").getString("LevelQuantificationControl.InitialValueLabel");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 2));
		pb.add(initialValueControl.getPresentation(), constraints.xy(2, 4));

		labelText = I18N.get("GUI").getString("LevelQuantificationControl.FormulaLabel");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 6));
		pb.add(formulaText, constraints.xy(2, 8));
		pb.add(wastingCheckBox, constraints.xy(2, 12));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Name.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(4, 2));
		pb.add(nameField, constraints.xy(4, 4));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Description.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(4, 6));
		TextArea ta = (TextArea) descriptionControl.getPresentation();
		pb.add(ta.getScrollPane(), constraints.xy(4, 8));

		labelText = I18N.get("GUI").getString("BoxDescriptionControl.Unit.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(4, 10));
		pb.add(unitControl.getPresentation(), constraints.xy(4, 12));
		return pb.getPanel();

	}

	/**
	 * Enabled but not editable, so the formula can be read and selected but only changes through
	 * setAbstraction.
	 */
	private static TextArea createFormulaText() {
		TextArea f = new TextArea(15, 30);
		f.setText("");
		f.setLineWrap(true);
		f.setBorder(new TextField().getBorder());
		f.setEnabled(true);
		f.setEditable(false);
		return f;
	}

	private JCheckBox createWastingCheckBox() {
		String labelText = I18N.get("GUI").getString("ResourcePropertiesControl.allowWasting.label");
		return new JCheckBox(labelText);
	}

	private FormControl createUnitControl() {
		IActionRegistry unitRegistry = context.getActionRegistry();
		return new UnitControl(unitRegistry, false, true);
	}

	private BeanControl createInitialValueBean() {
		ValidationModel validationResultModel = new ValidationModel();
		BeanControl result =
			new BeanControl(null, "initialValue", new TextField(35), "text", factorModel);
		result.setValidationResultModel(validationResultModel);
		return result;
	}

	private TextField createNameField() {
		TextField f = new TextField();
		// The local variable shadows the field, so the resource field stays null until
		// setAbstraction. The name is read once from the constructor's box and later calls do not
		// update it.
		Resource resource = (Resource) ((Box) abstraction).getRef();
		f.setText(resource.getName());
		f.setEnabled(true);
		f.setEditable(false);
		return f;
	}

	private BeanControl createDescriptionBean() {
		return new BeanControl(null, "description", new TextArea(14, 36), "text");
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object abstraction) {
		// Anything that is not a box is ignored without a refresh. A box whose element is not a
		// resource only replaces the stored box, and the sub controls keep their previous factor.
		if (abstraction instanceof Box) {
			Box box = (Box) abstraction;
			Element2 me = box.getRef();
			this.abstraction = box;
			if (me instanceof Resource) {
				// The resource must be assigned before setSelected below, because a changed
				// selection fires wastingListener, which writes to this field.
				this.resource = (Resource) me;
				Factor levelFactor = this.resource.getLevelFactor();
				factorModel.setFactor(levelFactor);
				String formulaType = levelFactor.getFormulaType();
				String s = levelFactor.computeFormulaText(formulaType);
				formulaText.setText(s);
				wastingCheckBox.setSelected(resource.getAllowWasting());
				initialValueControl.setAbstraction(levelFactor);
				unitControl.setAbstraction(levelFactor);
				descriptionControl.setAbstraction(levelFactor);

			}
			refresh();
		}
	}

	public JComponent getPresentation() {
		// The constructor already builds the panel, so this only rebuilds it if presentation has
		// been cleared.
		if (presentation == null) {
			presentation = createPresentation();
		}
		return presentation;
	}

	public void dispose() {
		// Only the three bound controls are disposed; the check box listener and the read-only
		// fields stay in place.
		initialValueControl.dispose();
		unitControl.dispose();
		descriptionControl.dispose();

	}

	public void refresh(Object arg) {
		initialValueControl.refresh(arg);
		unitControl.refresh(arg);
		descriptionControl.refresh(arg);

	}

	/**
	 * This sheet has no selection, so callers must not use setSelection or getSelection on it.
	 */
	public void setSelection(Object s) {
		throw new UnsupportedOperationException();
	}

	public Object getSelection() {
		throw new UnsupportedOperationException();
	}

	private final String sizeGap7dlu = "7dlu";
	private final String sizeGap3dlu = "3dlu";
	private final String sizeGap9dlu = "9dlu";
	private final String sizeGap14dlu = "14dlu";
	private final String columnSpec = "," + "182dlu";
	/**
	 * Concatenates to 9dlu,3dlu,14dlu,7dlu,9dlu,3dlu,128dlu,7dlu,9dlu,3dlu,14dlu, which is the row
	 * list of the layout in createPresentation without the outer 7dlu margins.
	 */
	private final String rowSpec = sizeGap9dlu + "," + sizeGap3dlu + "," + sizeGap14dlu + "," + sizeGap7dlu + "," + sizeGap9dlu + "," + sizeGap3dlu + "," + "128dlu" + "," + sizeGap7dlu + "," + sizeGap9dlu + "," + sizeGap3dlu + "," + sizeGap14dlu;

}
