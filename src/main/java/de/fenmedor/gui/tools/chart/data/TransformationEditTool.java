/*
 * Registers an open action that resolves an XYSeries or transformation to the transformation to
 * edit and shows it in a sheet built around a TransformationEditControl. When a series has no
 * transformation yet, lookup creates one and attaches it to the owning Factor inside an undo
 * transaction. initialize must run before the open action is used, since it fetches the registry
 * and screen state and registers the action. The close action applies the edited transformation to
 * every XYSeries that references it, inside one undo transaction.
 */
package de.fenmedor.gui.tools.chart.data;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;

/**
 * Sheet-based tool to edit the ITransformation of an XYSeries.
 * 
 * The XYSeries knows the associated ITransformation to be edited
 */
public class TransformationEditTool extends AbstractSingleSheetTool {
	private IActionRegistry actionRegistry;
	private ScreenState2 screenState;
	/**
	 * Set by the open action and read by instantiateSheet, so it carries the copy flag into the
	 * sheet that is built next.
	 */
	private boolean keepCopy;
	
	/**
	 * Argument 0 is an XYSeries or an ITransformation. Argument 1 is an optional Boolean for the
	 * copy checkbox, and anything else means false. keepCopy is stored in a field because
	 * instantiateSheet reads it when the sheet is built.
	 */
	private final IDecisiveAction openAction = new AbstractDecisiveAction(
			"TransformationEditTool.open") {
		@Override
		public void actionPerformed(ActionEvent ev) {
			Object abstraction = getArgument(0);
			logger.fine("in OPEN_ACTION (" + abstraction + ")");
			
			Object arg = getArgument(1);
			if (arg instanceof Boolean) {
				Boolean isCopy = (Boolean) arg;
				keepCopy = isCopy.booleanValue();
			} else {
				keepCopy = false;
			}
			
			Object resolved = lookup(abstraction);
			if (resolved != null)
				createSheetView(resolved);
		}

		@Override
		public void refresh() {
			// The action is disabled when the scenario has no model or the model's time unit is
			// nounit.
			boolean valid = true;
			
			Model model = ((ContextManager2) children.get("ContextManager"))
			.getScenario().getModel();
			if (model != null) {
				valid = !("nounit".equals(model.getTimeUnit()));
			} else {
				valid = false;
			}
			
			setEnabled(valid);
		}
	};
	private TransformationEditControl editControl;

	/**
	 * Resolve the actual ITransformation to edit, given an XYSeries or an ITransformation
	 * 
	 * @param abstraction
	 * @return the ITransformation contained by the XYSeries
	 */
	@Override
	public Object lookup(Object abstraction) {
		Object resolved = null;
		if (abstraction instanceof ITransformation) {
			resolved = abstraction;
		} else if (abstraction instanceof XYSeries) {
			XYSeries series = (XYSeries) abstraction;
			// The series' ref is cast directly, so it must be a transformation or null.
			ITransformation st = (ITransformation) series.getRef();
			if (st == null) {
				// The new transformation is added to the series' parent Factor and linked as the
				// series' ref, both in one undoable step.
				st = new Transformation();
				Factor factor = (Factor) series.getParentElement();
				UndoStorage us = factor.getStorage();
				String structureChange = "initTransfo";
				UndoTransaction transaction = us.createEdit(structureChange, true);
				try {
					factor.addElement(st);
					series.setRef(st);
				} catch (Exception ex) {
					// After a rollback the new transformation is still returned from here.
					transaction.rollback(ex, structureChange);
					return st;
				} finally {
					transaction.end();
				}

			}
			resolved = st;
		}
		// Any other argument type resolves to null, and the open action then shows no sheet.
		return resolved;
	}

	@Override
	public void initialize() {
		super.initialize();
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		screenState = (ScreenState2) children.get("Screenstate");
		// The close action calls transform on every XYSeries that references the sheet's
		// transformation, under one undo transaction that is rolled back on any exception.
		action = new AbstractDecisiveAction("closeEdit") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				Transformation transformation = (Transformation) getActiveSheet().getAbstraction();
				UndoStorage us = transformation.getStorage();
				String structureChange = "transform";
				UndoTransaction transaction = us.createEdit(structureChange, true);
				try {
					Collection xyselements = transformation.getReferences();
					for (Iterator iter = xyselements.iterator(); iter.hasNext();) {
						XYSeries series = (XYSeries) iter.next();
						series.transform(transformation);
					}
				} catch (Exception ex) {
					transaction.rollback(ex, structureChange);
				} finally {
					transaction.end();
				}
				
			}
		};

		registerOpenAction();
	}

	private void registerOpenAction() {
		openAction.putValue(Action.ACTION_COMMAND_KEY, "TransformationEditTool.open");
		actionRegistry.registerAction(openAction);
	}

	@Override
	public String getTitle() {
		return I18N.get("GUI").getString("TransformationTool.title");
	}

	@Override
	protected ISheet instantiateSheet(Object abstraction) {
		// Each sheet gets a new control built with the keepCopy value from the latest open action.
		editControl = new TransformationEditControl(screenState, keepCopy);
		ISheet sheet = new SheetAdapter(this, editControl);
		sheet.setAbstraction(abstraction);
		return sheet;
	}

}
