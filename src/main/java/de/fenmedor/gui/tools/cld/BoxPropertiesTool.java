/*
 * Shows a tabbed property sheet for a diagram box, choosing the tabs from what the box refers to:
 * a card, a factor (OLAP time sequence, level, input or formula) or an aggregate (producer or
 * resource). initialize fetches the screen state and the action registry from the children map and
 * registers two actions. One opens the sheet for a Box argument; the other switches the open
 * factor sheet between formula and chart input and records the change as an undoable edit. Whether
 * the current workstep is named "Quantification" decides which tabs are flagged, which tab opens
 * first and which title label is used. Chart tabs go through RBPControlAdapter, which turns the
 * box into chart data for one series mode.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.controls.TabbedControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.aggregate.NonlevelResourcePropertiesControl;
import de.fenmedor.gui.tools.aggregate.ProducerPropertiesControl;
import de.fenmedor.gui.tools.aggregate.ResourcePropertiesControl;
import de.fenmedor.gui.tools.olap.explorer.OlapTimeSeriesControl;
import de.fenmedor.gui.tools.sysdyn.FormulaEditorControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.term.FormulaGrammar;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;
import javax.swing.JComponent;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.controls.AbstractControl;

import java.awt.event.ActionEvent;

/**
 * BoxPropertiesTool presents a PropertySheet for a selected box.
 */
public class BoxPropertiesTool extends AbstractSingleSheetTool
	implements BoxPropertiesToolLabels
{
	private IActionRegistry actionRegistry;
	/**
	 * Handed to every control this tool builds and read by isQuantificationMode; null until
	 * initialize runs.
	 */
	private ScreenState screenState3;
	/**
	 * Opens the sheet only when its first argument is a Box, because lookup maps everything else
	 * to null; unlike the arrow tool, it does not fall back to the screen selection.
	 */
	private final IDecisiveAction showAction = new AbstractDecisiveAction("BoxProperties.showBoxProperties")
	{

		public void actionPerformed(ActionEvent e)
		{
			Object o = null;
			Object argument = getArgument(0);
			if ((o = lookup(argument)) != null)
			{
				createSheetView(o);
			}
		}
	};

	private final IDecisiveAction equationOrChartAction = new AbstractDecisiveAction("BoxProperties.equationOrChart")
	{

		public void actionPerformed(ActionEvent e)
		{
			// Argument 0 is the chosen input type and argument 1 a Boolean flag. The active sheet
			// is assumed to be a SheetAdapter around a TabbedControl bound to a Box whose ref is a
			// Factor, which is what the input and formula builders below produce.
			String inputType = (String) getArgument(0);
			boolean isSelected = ((Boolean) getArgument(1)).booleanValue();
			TabbedControl tabControl = (TabbedControl) ((SheetAdapter) getActiveSheet()).getControl();
			// The selected tab's control is disabled while the tab, the dependency flag and the
			// formula type change, and it is enabled again only after the undo transaction has
			// ended.
			tabControl.enableSelectedControl(false);
			Factor selectedFactor = (Factor) ((Box) tabControl.getAbstraction()).getRef();

			// Attach the type switch to the undo process
			UndoStorage storage = selectedFactor.getStorage();
			String undoDescription = "formulaType";
			// The outer edit groups the dependency flag with the formula-type change; each
			// setFormulaTypeWithUndo call opens its own edit inside it.
			UndoTransaction undoTransaction = storage.createEdit(undoDescription, true);
			try
			{
				// Four cases. Manual and not selected: formula tab, dependencies off, type
				// "manual". Manual and selected: formula tab, type "manual". inputSeries and not
				// selected: dependency chart tab, dependencies on, type "manual". inputSeries and
				// selected: input chart tab, type "inputSeries". Any other input type changes
				// nothing.
				if ("manual".equals(inputType))
				{
					tabControl.setSelectedTab(formulaEditorLabel);
					if (!isSelected)
					{
						selectedFactor.setUseDependencies(false);
						setFormulaTypeWithUndo(selectedFactor, "manual");
					}
					else
					{
						setFormulaTypeWithUndo(selectedFactor, inputType);
					}

				}
				else if ("inputSeries".equals(inputType))
				{
					if (!isSelected)
					{
						tabControl.setSelectedTab(chartEditorLabel);
						selectedFactor.setUseDependencies(true);
						setFormulaTypeWithUndo(selectedFactor, "manual");
					}
					else
					{
						tabControl.setSelectedTab(chartEditorInputLabel);
						setFormulaTypeWithUndo(selectedFactor, inputType);
					}
				}
			}
			catch (Exception e1)
			{
				// Any exception aborts the outer edit under its description, and end is called in
				// every case.
				undoTransaction.abort(e1, undoDescription);
			}
			finally
			{
				undoTransaction.end();
			}

			tabControl.enableSelectedControl(true);
		}
	};

	/**
	 * Sets the formula type in an edit named after the factor; any Throwable aborts that edit, and
	 * end still runs.
	 */
	private void setFormulaTypeWithUndo(Factor f, String inputType)
	{
		UndoStorage storage = f.getStorage();
		UndoTransaction t = storage.createEdit(f.getName(), true);
		try
		{
			f.setFormulaType(inputType);
		}
		catch (Throwable exception)
		{
			t.abort(exception, "BoxProperties.equationOrChart");
		}
		finally
		{
			t.end();
		}

	}

	/**
	 * Must run before either action fires or any sheet is built, since both use screenState3 and
	 * the registry fetched here.
	 */
	public void initialize()
	{
		super.initialize();

		screenState3 = (ScreenState) children.get("Screenstate");

		registerActions();
	}

	/**
	 * Fills "title_for_{0}_{1}" with a type label and a name. A factor whose parent is a non-level
	 * resource gets the non-level resource label and the parent's name, and the method returns at
	 * once; otherwise a Box is replaced by its ref before the type checks.
	 */
	public String getTitle()
	{
		String superTitle = "";
		Element2 abstraction = (Element2) currentSheet.getAbstraction();
		if ((abstraction instanceof Factor)
			&& (AggregateUtilities.isNonlevelResource((Resource) abstraction.getParentElement())))
		{
			String nonlevelResourceTitle = I18N.get("GUI").getString("BoxPropertiesTool.nonlevelresource.title");
			return I18N.get("GUI").getString(
				"BoxPropertiesTool.title_for_{0}_{1}",
				new Object[]
				{
					nonlevelResourceTitle,
					abstraction.getParentElement().getName()
				});
		}

		if (abstraction instanceof Box)
		{
			abstraction = ((Box) currentSheet.getAbstraction()).getRef();
		}

		// In quantification mode the checks run in order: a level factor, a milestone, a producer,
		// a resource, then OLAP read and write factors each get their own label, and everything
		// else falls back to the non-level label. For example, a "rate" factor that is neither
		// read nor write gets the non-level label.
		if (isQuantificationMode())
		{
			if ((abstraction instanceof Factor) && ("level".equals(((Factor) abstraction).getType())))
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.level.title");
			}
			else if (abstraction instanceof Milestone)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.milestone.title");
			}
			else if (abstraction instanceof Producer)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.producer.title");
			}
			else if (abstraction instanceof Resource)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.resource.title");
			}
			else if ((abstraction instanceof Factor) && ((Factor) abstraction).getPaloType().equals("read"))
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.palo_read.title");
			}
			else if ((abstraction instanceof Factor) && ((Factor) abstraction).getPaloType().equals("write"))
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.palo_write.title");
			}
			else
			{
				// Fallback for all other elements in the quantification view.
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.nonlevel.title");
			}
		}
		else
		{
			// Outside quantification mode only factors (read, write or plain), cards, milestones,
			// producers and resources get a label; any other element keeps the initial value of
			// superTitle.
			if (abstraction instanceof Factor)
			{
				if (((Factor) abstraction).getPaloType().equals("read"))
				{
					superTitle = I18N.get("GUI").getString("BoxPropertiesTool.palo_read.title");
				}
				else if (((Factor) abstraction).getPaloType().equals("write"))
				{
					superTitle = I18N.get("GUI").getString("BoxPropertiesTool.palo_write.title");
				}
				else
				{
					superTitle = I18N.get("GUI").getString("BoxPropertiesTool.Factor.title");
				}
			}
			else if (abstraction instanceof Card)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.Card.title");
			}
			else if (abstraction instanceof Milestone)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.milestone.title");
			}
			else if (abstraction instanceof Producer)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.producer.title");
			}
			else if (abstraction instanceof Resource)
			{
				superTitle = I18N.get("GUI").getString("BoxPropertiesTool.resource.title");
			}
		}

		return I18N.get("GUI").getString("BoxPropertiesTool.title_for_{0}_{1}", new Object[]{
			superTitle, abstraction.getName()});
	}

	private void registerActions()
	{
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		actionRegistry.registerAction(this.showAction);
		actionRegistry.registerAction(this.equationOrChartAction);
	}

	/**
	 * Only boxes are accepted; returning null for anything else turns showAction into a no-op.
	 */
	public Object lookup(Object selectedObject)
	{
		return (selectedObject instanceof Box) ? selectedObject : null;
	}

	/**
	 * After reporting a user error, returns null when the project's simulation has no valid time
	 * range. Otherwise it returns a SheetAdapter, whose control stays null for a non-Box
	 * abstraction or for a ref that is neither a card, a factor nor an aggregate.
	 */
	protected ISheet instantiateSheet(Object abstraction)
	{
		Control control = null;

		Element2 selectedElement = (Element2) abstraction;
		Project project = (Project) selectedElement.getAncestorByClass(Project.class);

		if (project != null)
		{
			// Only the first Simulation of the project is checked. Both bounds must be numbers,
			// with start strictly before end, so minX 0 with maxX 0, or a NaN bound, is rejected.
			// An element without a Project ancestor skips the check.
			Simulation sim = (Simulation) project.findElementsByClass(Simulation.class).get(0);
			double startTime = sim.getMinX();
			double endTime = sim.getMaxX();

			if (Double.isNaN(startTime) || Double.isNaN(endTime) || (startTime >= endTime))
			{
				LogConfigurator.getErrorHandler().userError("BoxPropertiesTool.createControl_wrongStartOrEndTime", (Object) null);
				return null;
			}
		}

		if (abstraction instanceof Box)
		{
			Box box = (Box) abstraction;
			Element2 ref = box.getRef();

			if (ref instanceof Card)
			{
				control = createCardControl(box);
			}
			else if (ref instanceof Factor)
			{
				Factor factor = (Factor) ref;
				String type = factor.getType();
				// Order matters: under a restricted licence an OLAP-read factor gets the
				// time-sequence control even if it is a level or input factor. After that, level
				// beats input, and every remaining type, "rate" included, gets the formula
				// control.
				if (LicenceStatus.isRestricted() && factor.isOlapRead())
				{
					control = createTimeSequenceControl(box, factor);
				}
				else if ("level".equals(type))
				{
					control = createLevelControl(box);
				}
				else if (factor.isInput())
				{
					control = createInputControl(box);
				}
				else if ("rate".equals(type))
				{
					control = createFormulaControl(box);
				}
				else
				{
					control = createFormulaControl(box);
				}
			}
			else if (ref instanceof Aggregate)
			{
				control = createProducerControl(box);
			}
		}

		return new SheetAdapter(this, control);
	}

	/**
	 * Reuses the factor's "input" series or, if there is none, creates one with linear
	 * interpolation and a localized value name inside an undo edit. It then opens the sheet on the
	 * time-sequence tab.
	 */
	private Control createTimeSequenceControl(Box box, Factor factor)
	{
		String timeSequenceLabel = I18N.get("GUI").getString("BoxPropertiesTool.time_sequence.title");
		TabbedControl tabbedControl = new TabbedControl();

		BoxDescriptionControl descriptionControl = new BoxDescriptionControl(screenState3);

		OlapTimeSeriesControl sequenceControl = new OlapTimeSeriesControl(screenState3);
		
		XYSeries series = factor.getXYSeriesWithType("input");
		if (series == null)
		{
			UndoStorage storage = factor.getStorage();
			UndoTransaction t = storage.createEdit("Init XYSeries", true);
			try
			{
			 series = new XYSeries();
			 series.setType("input");
			 series.setInterpolator("linear");
			 series.setYName(I18N.get("GUI").getString("BoxPropertiesTool.Value"));
			 factor.addElement(series);
			}
			catch (Exception exc)
			{
				t.abort(exc, "Read Time Sequence");
			}
			finally
			{
				t.end();
			}
		}
		sequenceControl.setAbstraction(series);
		
		tabbedControl.addTab(descriptionLabel, descriptionControl, true);
		tabbedControl.addTab(timeSequenceLabel, sequenceControl, true);
		tabbedControl.setAbstraction(box);
		tabbedControl.setSelectedTab(timeSequenceLabel);
		return tabbedControl;
	}

	/**
	 * A producer gets a description tab and a producer tab and opens on the description. A
	 * non-level resource gets the control for its amount input factor instead of the box, any
	 * other resource a single ResourcePropertiesControl, and any other aggregate null.
	 */
	private Control createProducerControl(Box box)
	{
		Control control = null;
		Element2 ref = box.getRef();

		if (ref instanceof Producer)
		{
			TabbedControl tabbedControl = new TabbedControl();

			BoxDescriptionControl descriptionControl = new BoxDescriptionControl(screenState3);
			ProducerPropertiesControl producerControl = new ProducerPropertiesControl(box, this, screenState3);

			tabbedControl.addTab(descriptionLabel, descriptionControl, true);
			tabbedControl.addTab(formulaEditorLabel, producerControl, true);
			tabbedControl.setAbstraction(box);
			tabbedControl.setSelectedTab(descriptionLabel);
			return tabbedControl;

		}
		else if (ref instanceof Resource)
		{
			Resource resource = (Resource) ref;

			if (AggregateUtilities.isNonlevelResource(resource))
			{
				return createNonlevelResourceControl(((NonlevelResource) resource).getAmountInputFactor());
			}
			else
			{
				ResourcePropertiesControl propertiesControl = new ResourcePropertiesControl(box, this, screenState3);
				propertiesControl.setAbstraction(box);
				control = propertiesControl;
			}
		}

		return control;
	}

	/**
	 * Card sheets carry no quantification content: that tab gets a null control and a false flag,
	 * so only the description, expected and desired tabs have controls.
	 */
	private Control createCardControl(Box box)
	{
		boolean quantificationMode = isQuantificationMode();
		TabbedControl control = new TabbedControl();
		BoxDescriptionControl boxDescriptionControl = new BoxDescriptionControl(screenState3);
		RBPControlAdapter rbpExpressionControl = new RBPControlAdapter(screenState3, "expected", false, false, false,
			quantificationMode);
		RBPControlAdapter rbpDescriptionControl = new RBPControlAdapter(screenState3, "desired", false, false, false,
			quantificationMode);
		control.addTab(descriptionLabel, boxDescriptionControl, true);
		control.addTab(quantificationLabel, null, false);
		control.addTab(rbpExpressionLabel, rbpExpressionControl, true);
		control.addTab(rbpDescriptionLabel, rbpDescriptionControl, true);
		control.setAbstraction(box);
		return control;
	}

	/**
	 * Both the tab control and the formula editor are bound to the factor itself rather than to a
	 * box. In quantification mode the sheet opens on the formula editor.
	 */
	private Control createNonlevelResourceControl(Factor factor)
	{
		boolean quantificationMode = isQuantificationMode();
		TabbedControl control = new TabbedControl();
		NonlevelResourcePropertiesControl propertiesControl = new NonlevelResourcePropertiesControl(screenState3);

		ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
		FormulaGrammar grammarWs = (FormulaGrammar) lookup.findComponent("FormulaParsing");
		FormulaEditorControl formulaEditorControl = new FormulaEditorControl(grammarWs, screenState3, false, false);
		formulaEditorControl.setAbstraction(factor);
		control.addTab(descriptionLabel, propertiesControl, true);
		control.addTab(formulaEditorLabel, formulaEditorControl, true);
		control.setAbstraction(factor);
		if (quantificationMode)
		{
			control.setSelectedTab(formulaEditorLabel);
		}
		else
		{
			control.setSelectedTab(descriptionLabel);
		}

		// The tab control reports the formula editor's validation model as its own.
		control.setValidationResultModel((CompositeValidationResultModel) formulaEditorControl.getValidationResultModel());

		return control;
	}

	/**
	 * The factor's formula type decides which editor is flagged: "inputSeries" flags the input
	 * chart tab and any other type the formula editor, so exactly one of the two gets true. In
	 * quantification mode the flagged editor is also the tab that opens.
	 */
	private Control createInputControl(Box box)
	{
		boolean quantificationMode = isQuantificationMode();
		Factor factor = (Factor) box.getRef();
		boolean chartselected = "inputSeries".equals(factor.getFormulaType());

		TabbedControl control = new TabbedControl();
		BoxDescriptionControl boxDescriptionControl = new BoxDescriptionControl(screenState3);
		RBPControlAdapter rbpExpressionControl = new RBPControlAdapter(screenState3, "input", true, true, true,
			quantificationMode);
		ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
		FormulaGrammar grammarWs = (FormulaGrammar) lookup.findComponent("FormulaParsing");
		FormulaEditorControl formulaEditorControl = new FormulaEditorControl(grammarWs, screenState3, true, true);

		formulaEditorControl.setAbstraction(factor);

		control.addTab(descriptionLabel, boxDescriptionControl, true);
		control.addTab(chartEditorInputLabel, rbpExpressionControl, chartselected);
		control.addTab(formulaEditorLabel, formulaEditorControl, !chartselected);
		control.setAbstraction(box);
		if (quantificationMode)
		{
			control.setSelectedTab(chartselected ? chartEditorInputLabel : formulaEditorLabel);
		}
		else
		{
			control.setSelectedTab(descriptionLabel);
		}

		// Validation follows the formula editor's model even when the chart tab is the one shown.
		control.setValidationResultModel((CompositeValidationResultModel) formulaEditorControl.getValidationResultModel());

		return control;
	}

	/**
	 * The quantification tab is flagged only in quantification mode and opens first there. The RBP
	 * tabs are built with the chart enabled but without the dependent or equation options.
	 */
	private Control createLevelControl(Box box)
	{
		boolean quantificationMode = isQuantificationMode();
		TabbedControl control = new TabbedControl();
		BoxDescriptionControl boxDescriptionControl = new BoxDescriptionControl(screenState3);
		RBPControlAdapter rbpExpressionControl = new RBPControlAdapter(screenState3, "expected", false, false, true,
			quantificationMode);
		LevelQuantificationControl levelQuantificationControl = new LevelQuantificationControl(screenState3);
		RBPControlAdapter rbpDescriptionControl = new RBPControlAdapter(screenState3, "desired", false, false, true,
			quantificationMode);
		control.addTab(descriptionLabel, boxDescriptionControl, true);
		control.addTab(quantificationLabel, levelQuantificationControl, quantificationMode);
		control.addTab(rbpExpressionLabel, rbpExpressionControl, true);
		control.addTab(rbpDescriptionLabel, rbpDescriptionControl, true);
		control.setAbstraction(box);
		if (quantificationMode)
		{
			control.setSelectedTab(quantificationLabel);
		}
		else
		{
			control.setSelectedTab(descriptionLabel);
		}
		return control;
	}

	/**
	 * The factor's useDependencies flag chooses between the two editors. In quantification mode
	 * the dependency chart (true) or the formula editor (false) is flagged and selected; outside
	 * it both get false and the description tab opens. The dependency chart is the only adapter
	 * here with dependentEnabled set.
	 */
	private Control createFormulaControl(Box box)
	{
		boolean quantificationMode = isQuantificationMode();
		TabbedControl control = new TabbedControl();
		BoxDescriptionControl boxDescriptionControl = new BoxDescriptionControl(screenState3);
		ComponentLookup lookup = (ComponentLookup) children.get("ComponentFactory");
		FormulaGrammar grammarWs = (FormulaGrammar) lookup.findComponent("FormulaParsing");
		FormulaEditorControl formulaEditorControl = new FormulaEditorControl(grammarWs, screenState3, true, false);
		formulaEditorControl.setAbstraction(box.getRef());
		boolean usedependencies = ((Factor) box.getRef()).getUseDependencies();
		RBPControlAdapter rbpDependencyControl = new RBPControlAdapter(screenState3, "dependent", true, false, true,
			quantificationMode);
		RBPControlAdapter rbpExpressionControl = new RBPControlAdapter(screenState3, "expected", false, false, true,
			quantificationMode);
		RBPControlAdapter rbpDescriptionControl = new RBPControlAdapter(screenState3, "desired", false, false, true,
			quantificationMode);
		control.addTab(descriptionLabel, boxDescriptionControl, true);
		control.addTab(formulaEditorLabel, formulaEditorControl, !usedependencies && quantificationMode);
		control.addTab(chartEditorLabel, rbpDependencyControl, usedependencies && quantificationMode);
		control.addTab(rbpExpressionLabel, rbpExpressionControl, true);
		control.addTab(rbpDescriptionLabel, rbpDescriptionControl, true);
		control.setAbstraction(box);
		if (quantificationMode)
		{
			if (usedependencies)
			{
				control.setSelectedTab(chartEditorLabel);
			}
			else
			{
				control.setSelectedTab(formulaEditorLabel);
			}

		}
		else
		{
			control.setSelectedTab(descriptionLabel);
		}
		
		control.setValidationResultModel((CompositeValidationResultModel) formulaEditorControl.getValidationResultModel());
		
		return control;
	}

	/**
	 * Compares the current workstep's name with "Quantification" exactly, case included; this
	 * needs screenState3, so it works only after initialize.
	 */
	private boolean isQuantificationMode()
	{
		return "Quantification".equals(screenState3.getModel().getCurrentWorkstep().getName());
	}

	/**
	 * Adapter class that generates XYSeries data for the provided control
	 * based on the series mode (e.g. "expected", "desired", "dependent" or "input").
	 */
	private static class RBPControlAdapter extends AbstractControl
	{
		/**
		 * RBPControl created in the constructor; presentation, refresh and dispose are passed
		 * straight to it.
		 */
		private Control control;
		/**
		 * Series mode given to EditingUtilities.generateSeries: "expected", "desired", "dependent"
		 * or "input", as used by the builders above.
		 */
		private String mode;
		/**
		 * Last box set; getAbstraction returns it instead of the chart data held by the inner
		 * control, and dispose clears it.
		 */
		private Box box;


		public RBPControlAdapter(ScreenState screenState, String mode, boolean dependentEnabled, boolean equationEnabled, boolean chartEnabled, boolean quantificationMode)
		{
			this.mode = mode;
			this.control = new RBPControl(screenState, dependentEnabled, equationEnabled, chartEnabled, quantificationMode);
		}

		public Object getAbstraction()
		{
			return box;
		}

		/**
		 * Anything other than a Box is ignored and leaves both the box and the inner control
		 * unchanged.
		 */
		public void setAbstraction(Object abstraction)
		{
			if (abstraction instanceof Box)
			{
				Box selectedBox = (Box) abstraction;
				this.box = selectedBox;
				ChartData series = generateXYSeries(selectedBox);
				this.control.setAbstraction(series);
			}
		}

		/**
		 * Generates the series for the box's ref in an undo transaction described with the box's
		 * name. If generation throws, the transaction is aborted and null is returned, so the
		 * inner control then gets null as its abstraction.
		 */
		private ChartData generateXYSeries(Box box)
		{
			ChartData data = null;
			Element2 ref = null;

			ref = box.getRef();

			String undoDescription = I18N.get("Undo").getString("", new Object[]{box.getName()});
			UndoTransaction transaction = box.getStorage().beginTransaction(undoDescription, false, false);
			try
			{
				data = EditingUtilities.generateSeries(ref, mode);
			}
			catch (Throwable ex)
			{
				transaction.abort(ex, "generateXYSeries");
				data = null;
			}
			finally
			{
				transaction.end();
			}
			return data;
		}

		public JComponent getPresentation()
		{
			return this.control.getPresentation();
		}

		public void dispose()
		{
			this.control.dispose();
			box = null;
		}

		/**
		 * Passes the object through without building new chart data; only setAbstraction does
		 * that.
		 */
		public void refresh(Object selectedObject)
		{
			this.control.refresh(selectedObject);
		}
	}
}
