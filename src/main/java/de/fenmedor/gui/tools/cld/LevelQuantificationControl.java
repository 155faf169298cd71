/*
 * Shows and edits the quantification of the element behind one diagram box. It has three parts: an
 * initial-value text field bound to the element, a read-only area holding the factor's computed
 * formula text, and a table of the element's inputs. setAbstraction swaps the box and moves one
 * shared property listener from the old factor and its incoming interactions to the new ones. It
 * also rebuilds the inputs table model. That listener calls refresh when an interaction's polarity
 * or the factor's initial value changes. refresh rewrites the formula text and refreshes the
 * table, and dispose undoes the listener and table-model hookups.
 */
package de.fenmedor.gui.tools.cld;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.AbstractionHolder;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class LevelQuantificationControl extends AbstractControl {
	
	/**
	 * Holds the element under edit for validation. setAbstraction hands it the box's referenced
	 * element, and it is passed to the initial-value BeanControl.
	 */
	private final AbstractionHolder factorModel = new AbstractionHolder() {

		private Factor factor = null;

		public Object getAbstraction() {
			return "Factor";
		}

		public void setAbstraction(Object abstraction) {
			this.factor  = (Factor)abstraction;
		}

		// Without a factor the result is empty. Otherwise an initial value that is infinite or
		// NaN, such as 1.0/0.0, yields one localized error, and any finite value passes.
		public ValidationResult validate() {
			ValidationResult ret =  new ValidationResult();
			if (null == factor)
				return ret;

			Double initialValue = new Double(factor.getInitialValue());
			if (initialValue.isInfinite() || initialValue.isNaN()) {
				String error = I18N.get("Errors").getString(
						"LevelQuantificationControl.noIniVal");
				ret.addError(error);
			}
			return ret;
		}

	};
	
	/**
	 * Registered on the current factor and on each of its incoming interactions. Both blocks run
	 * for every event, so each of two changes triggers one refresh: a polarity change on an
	 * interaction, and an initialValue change while the box holds a factor. Other properties are
	 * ignored.
	 */
	private final PropertyChangeListener changeListener = new PropertyChangeListener() {
		
		public void propertyChange(PropertyChangeEvent evt) {
			Object src = evt.getSource();
			String prop = evt.getPropertyName();
			{
				// Reacts only to polarity events that come from an Interaction while a box is set.
				if (box != null && src != null) {
					if ( src instanceof Interaction) {
						if( prop != null) {
							if("polarity".equals(prop)) {
								refresh();
							}
						}
					}
				}
			}

			{
				// Leaves the method when no box is set or the box does not reference a Factor, so
				// the refresh below runs only for factors.
				if(box == null)
					return;
				if(! (box.getRef() instanceof Factor))
					return;
				if (prop != null) {
					if("initialValue".equals(prop)) {
						refresh();
					}
				}
			}
		}	

	};

	private final ScreenState2 screenState;
	private Box box;

	private final JComponent presentation;
	
	private final BeanControl initialValueControl;

	private final TableControl inputsControl; 

	private final DecisiveTextArea formulaText;

	public LevelQuantificationControl(ScreenState2 screenState) {
		this.screenState = screenState;
		// One composite result model, kept in the inherited field, collects validation results,
		// and the initial-value control reports into it.
		this.validationModel = new CompositeValidationResultModel();
		
		this.formulaText = createFormulaText();
		this.inputsControl = new TableControl();
		// Binds the element's initialValue property to the text property of a 35-column
		// placeholder field. The bound element starts as null and is set later through
		// setAbstraction.
		this.initialValueControl = new BeanControl(null, "initialValue", 
				new PlaceholderTextField(35, screenState),
				"text", factorModel);
		this.initialValueControl.setValidationResultModel(validationModel);
		
		this.presentation = createPresentation();
		
		// Must follow createPresentation, because the formula area takes the finished panel's
		// background.
		this.formulaText.setBackground(this.presentation.getBackground());
	} 

	private JComponent createPresentation() {
		String borderPx = "7dlu";
		String small = "3dlu";
		String gapPx = "9dlu";
		String lineHeightPx = "14dlu";
		// Five columns: outer borders, a 190dlu left column for the initial value and formula, a
		// 22dlu gutter and a 155dlu right column for the inputs. The nine rows alternate labels
		// and content, with small spacer rows between them.
		String columnWidthDef = "7dlu,190dlu, 22dlu ,155dlu,7dlu";
		String rowHeightDef =
			borderPx + ","
			+gapPx + ","
			+small + ","
			+lineHeightPx + ","
			+borderPx + ","
			+gapPx + ","
			+small + ","
			+"135dlu,"
			+ borderPx; 
		FormLayout layout = new FormLayout( columnWidthDef , rowHeightDef);
		CellConstraints cc = new CellConstraints();

		PanelBuilder builder = new PanelBuilder(layout);
		// Steps of two skip the 3dlu spacer rows, so labels land on rows 2 and 6 and content on
		// rows 4 and 8.
		int row = 2;
		String initialValueLabel = I18N.get("GUI").getString(
		"LevelQuantificationControl.InitialValueLabel");
		builder.add(new DecisiveLabel(initialValueLabel), cc.xy(2, row));
		row += 2;
		builder.add(initialValueControl.getPresentation(), cc.xy(2, row));
		row += 2;
		String formulaLabel = I18N.get("GUI").getString(
		"LevelQuantificationControl.FormulaLabel");
		builder.add(new DecisiveLabel(formulaLabel), cc.xy(2, row));
		row += 2;
		builder.add(formulaText, cc.xy(2, row));

		String inputsLabel = 
			I18N.get("GUI").getString(
					"LevelQuantificationControl.Inputs.label"); 
		builder.add(new DecisiveLabel(inputsLabel), cc.xy(4, 2));
		// The inputs table spans rows 4 to 8, beside both the initial-value field and the formula
		// area.
		builder.add(inputsControl.getPresentation(), cc.xywh(4, 4, 1, 5));

		return builder.getPanel();
	}

	private DecisiveTextArea createFormulaText() {

		DecisiveTextArea result = new DecisiveTextArea(15, 30, screenState);
		result.setText("");
		result.setLineWrap(true);
		// A throwaway text field only supplies its border, so the formula area is framed like a
		// text field.
		JTextField dummy = new JTextField();
		Border b = dummy.getBorder();
		result.setBorder(b);
		result.setEnabled(true);
		// Enabled but not editable keeps the text readable and selectable, while only refresh
		// writes it.
		result.setEditable(false);
		return result;
	}

	public Object getAbstraction() {
		return box;
	}

	/**
	 * Anything that is not a Box is ignored and the previous abstraction stays. The listeners on an
	 * earlier box's factor and interactions are removed before the new box's are added.
	 */
	public void setAbstraction(Object abs) {
		if ((abs != null) && (abs instanceof Box)) {
			Box nuBox = (Box) abs;
			Element2 ref = nuBox.getRef();
			// Removes the listener from the old factor and from the interactions it currently
			// lists as incoming, so events from the previous box no longer trigger a refresh here.
			if (this.box != null && box.getRef() instanceof Factor) {
				Factor oldFactor = (Factor) this.box.getRef();
				oldFactor.removePropertyChangeListener(changeListener);
				for (Iterator iter = oldFactor.getIncoming().iterator(); iter.hasNext();) {
					((Interaction) iter.next()).removePropertyChangeListener(changeListener);
				}
			}
			this.box = nuBox;
			this.factorModel.setAbstraction(ref);
			// Only a Factor gets listeners. For any other referenced element the formula area
			// keeps its old text, and only the inputs table and initial-value control follow the
			// new element.
			if(ref instanceof Factor) {
				Factor nuFactor = (Factor)ref;
				nuFactor.addPropertyChangeListener(changeListener);
				for (Iterator iter = nuFactor.getIncoming().iterator(); iter.hasNext();) {
					Interaction element = (Interaction) iter.next();
					element.addPropertyChangeListener(changeListener);
				}
			}
			// The inputs table is rebuilt for the referenced element within the model's current
			// workstep; the model it replaces stops listening to the project.
			DependenciesTableModel qm = new DependenciesTableModel(ref, 
					getCurrentWorkstep(), 
					this.screenState.getModel());
			if (inputsControl.getTable().getModel() instanceof DependenciesTableModel) {
				((DependenciesTableModel) inputsControl.getTable().getModel()).detach();
			}
			inputsControl.getTable().setModel(qm);
			this.initialValueControl.setAbstraction(ref);
			// Runs after the table model and the bound element are replaced, so the formula and
			// table show the new element.
			refresh();
		}
	}

	private String getCurrentWorkstep() {
		return screenState.getModel().getCurrentWorkstep().getName();
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * Reverses what setAbstraction set up: first the table control, then the table model's project
	 * listening, then the factor and interaction listeners. Setting box to null makes a later
	 * refresh leave the formula text alone.
	 */
	public void dispose() {
		this.inputsControl.dispose();
		if (inputsControl.getTable().getModel() instanceof DependenciesTableModel) {
			((DependenciesTableModel) inputsControl.getTable().getModel()).detach();
		}
		if (this.box != null && box.getRef() instanceof Factor) {
			Factor factor = (Factor)this.box.getRef();
			factor.removePropertyChangeListener(changeListener);
			for (Iterator iter = factor.getIncoming().iterator(); iter.hasNext();) {
				Interaction element = (Interaction) iter.next();
				element.removePropertyChangeListener(changeListener);
			}
		}
		this.box = null;
	}

	public void refresh(Object sender) {
		// Regenerates the formula text from the factor's own formula type each time, then passes
		// the sender on to the inputs table.
		if (this.box != null && box.getRef() instanceof Factor) {
			Factor factor = (Factor)this.box.getRef();
			String formulaType = factor.getFormulaType();
			String computedFormula = factor.computeFormulaText(formulaType);
			formulaText.setText(computedFormula);
		}
		this.inputsControl.refresh(sender);
		
	}


}
