/*
 * Edits one arrow between boxes through four sub controls laid out in a form. A description text
 * area sits on the left, and polarity, delay and impact controls are stacked on the right.
 * createPresentation creates the polarity and delay controls and collects all four in controls, in
 * that order. setAbstraction, refresh and dispose then walk that list. The impact control works on
 * the arrow's referenced element rather than the arrow itself, and its validation result model
 * stands for the whole sheet.
 */
package de.fenmedor.gui.tools.cld;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.controls.ArrowDelayControl;
import de.fenmedor.gui.controls.ArrowImpactControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.FormControl;
import de.fenmedor.gui.controls.PolarityControl;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.TextArea;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ArrowPropertiesControl extends AbstractSheet {

	private JComponent presentation;

	/**
	 * the connection of boxes ArrowPropertiesControl deals with
	 */
	private Arrow abstraction;

	/**
	 * the impact control and the description control
	 */
	private FormControl impactControl;
	private FormControl descriptionControl;

	/**
	 * the global gui handle
	 */
	private GuiContext context;

	/**
	 * all sub controls that follow the abstraction
	 */
	private final List controls = new ArrayList();

	private final String sizeGap7dlu = "7dlu";
	private final String sizeGap3dlu = "3dlu";
	private final String sizeGap9dlu = "9dlu";
	private final String sizeGap14dlu = "14dlu";
	/**
	 * Equals the column spec given to the impact, polarity and delay controls, with a leading
	 * comma. rowSpec equals the row spec given to the impact and delay controls.
	 */
	private final String columnSpec = ",55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu";
	private final String rowSpec = "9dlu,3dlu,14dlu, 3dlu, 14dlu";

	public ArrowPropertiesControl(SheetTool callback, GuiContext context) {
		super(callback);
		this.context = context;
		// Its sub layout of three 55dlu columns with 5dlu gaps matches the five layout columns it
		// spans in createPresentation.
		impactControl =
			new ArrowImpactControl(
				"55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu",
				"9dlu,3dlu,14dlu, 3dlu, 14dlu",
				context);
		// abstraction is still null at this point, so the description control starts without a
		// bean until setAbstraction.
		descriptionControl = new BeanControl(abstraction, "description", new TextArea(10, 120), "text");
		this.presentation = createPresentation();
	}

	private JComponent createPresentation() {
		// Columns 2 to 6 hold the description, and columns 9 to 13 hold the three sub controls,
		// each spanning five columns and three rows. Polarity takes rows 4 to 6, delay rows 10 to
		// 12 and impact rows 16 to 18, each with its label two rows above.
		FormLayout layout =
			new FormLayout(
				"7dlu,55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu,18dlu,55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu,7dlu",
				"7dlu,9dlu,3dlu,14dlu, 3dlu, 14dlu,10dlu,9dlu,3dlu,14dlu, 3dlu, 14dlu,30dlu,9dlu,3dlu,14dlu, 3dlu, 14dlu,30dlu");

		CellConstraints constraints = new CellConstraints();
		PanelBuilder pb = new PanelBuilder(layout);

		//description
		TextArea ta = (TextArea) descriptionControl.getPresentation();
		controls.add(descriptionControl);
		String labelText = I18N.get("GUI").getString("ArrowPropertiesControl.Description.label");
		pb.add(new DecisiveLabel(labelText), constraints.xy(2, 2));
		// Spans columns 2 to 6 and rows 4 to 19, so the text area is as tall as the whole
		// right-hand stack.
		pb.add(ta.getScrollPane(), constraints.xywh(2, 4, 5, 16));

		//polarity
		FormControl polarityArcControl =
			new PolarityControl("55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu");
		// This runs from the constructor, so the arrow is still null here; the real arrow arrives
		// through setAbstraction.
		polarityArcControl.setAbstraction(abstraction);
		controls.add(polarityArcControl);
		labelText = I18N.get("GUI").getString("ArrowPropertiesControl.Polarity.label");
		pb.add(new DecisiveLabel(labelText), constraints.xywh(9, 2, 3, 1));
		pb.add(polarityArcControl.getPresentation(), constraints.xywh(9, 4, 5, 3));

		//delay
		FormControl delayControl =
			new ArrowDelayControl(
				"55dlu, 5dlu, 55dlu, 5dlu, 55dlu,7dlu",
				"9dlu,3dlu,14dlu, 3dlu, 14dlu",
				context);
		// The delay control gets no abstraction here; it first receives one from the loop in
		// setAbstraction.
		controls.add(delayControl);
		labelText = I18N.get("GUI").getString("ArrowPropertiesControl.Delay.label");
		pb.add(new DecisiveLabel(labelText), constraints.xywh(9, 8, 3, 1));
		pb.add(delayControl.getPresentation(), constraints.xywh(9, 10, 5, 3));

		//Impact
		impactControl.setAbstraction(abstraction);
		controls.add(impactControl);
		labelText = I18N.get("GUI").getString("ArrowPropertiesControl.Impact.label");
		pb.add(new DecisiveLabel(labelText), constraints.xywh(9, 14, 3, 1));
		pb.add(impactControl.getPresentation(), constraints.xywh(9, 16, 5, 3));

		return pb.getPanel();
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object abstraction) {
		this.abstraction = (Arrow) abstraction;
		// The description control is also in controls, so the loop below sets it again with the
		// same arrow.
		descriptionControl.setAbstraction(this.abstraction);
		// controls is filled only in createPresentation, in the order description, polarity,
		// delay, impact. The impact control edits the arrow's interaction.
		for (Iterator iter = controls.iterator(); iter.hasNext();) {
			FormControl control = (FormControl) iter.next();
			control.setAbstraction((control == impactControl && this.abstraction != null) ? this.abstraction.getRef() : this.abstraction);
		}
	}

	public JComponent getPresentation() {
		if (presentation == null) {
			presentation = createPresentation();
		}
		return presentation;
	}

	public void dispose() {
		// Passing null clears every sub control's abstraction. The impact control gets null too,
		// because the conditional only calls getRef on a non-null arrow.
		setAbstraction(null);
		descriptionControl.dispose();
		for (Iterator iter = controls.iterator(); iter.hasNext();) {
			FormControl control = (FormControl) iter.next();
			control.dispose();
		}
	}

	public void refresh(Object arg) {
		for (Iterator iter = controls.iterator(); iter.hasNext();) {
			FormControl control = (FormControl) iter.next();
			control.refresh(arg);
		}
	}

	/**
	 * Label and icon are both null and the selection methods do nothing, so tools must not rely on
	 * them for this sheet.
	 */
	public String getLabel() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public void setSelection(Object s) {
	}

	public Object getSelection() {
		return null;
	}

	public ValidationResultModel getValidationResultModel() {
		// The validation shown for this sheet is the impact control's; the inherited model is used
		// only while impactControl is null.
		if(impactControl != null){
			return impactControl.getValidationResultModel();
		}
		return super.getValidationResultModel();
	}
}
