/*
 * Registers dialog actions that let the user pick factors for new sliders, graphs, tables,
 * multiple tables, input lists and multiple-manipulator curves, and builds the checkable tree each
 * chooser shows. Each action creates a sheet whose abstraction is either a mode key or an object
 * to preselect from, and the ManipulationChooserControl's setAbstraction calls back into
 * buildTree. buildTree walks the scenario model's subsystems and keeps only the factors that mode
 * allows. On OK the selection goes to other registered actions or is written into the model inside
 * an undo transaction. The mode is carried in the fields inputlist, selectedFactors and
 * includeAggregates, so they must be set before the tree is built.
 */
package de.fenmedor.gui.tools.simcockpit.choosing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.AbstractChooserTool;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.chart.choosing.ChooserNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.MultipleManip;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class ManipulationChooserTool extends AbstractChooserTool {
	/**
	 * Set only when the current abstraction is an Inputlist; its refs preselect nodes, and it also
	 * puts addFactorNode into input-list filtering.
	 */
	private Inputlist inputlist;
	/**
	 * Set only when the abstraction is an ArrayList, such as a multiple manipulator's refs;
	 * factors contained in it start checked.
	 */
	private List selectedFactors;
	private ContextManager2 modelContext;
	private IActionRegistry actionRegistry;
	/**
	 * Only the slider dialog sets this, so aggregate groups appear in slider trees alone.
	 */
	private boolean includeAggregates;
	//<editor-fold defaultstate="collapsed" desc="Actions">
	private final IDecisiveAction openAddSliderAction = new AbstractDecisiveAction("ManipulationChooserTool.openAddSlider") {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Arguments 0 and 1 give the position of the first new item.
			Integer x = (Integer) getArgument(0);
			Integer y = (Integer) getArgument(1);
			// Must be set before createSheet, because buildTree reads it while the sheet's tree is
			// built.
			includeAggregates = true;
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			final SheetAdapter sheet = (SheetAdapter) createSheet("sliderType");
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				if (selection.size() > 0) {
					for (int i = 0; i < selection.size(); i++) {
						// Each selected item gets its own slider, shifted 40 right and 40 down per
						// index: with x=100 and y=50, the third item (i=2) lands at 180, 130.
						actionRegistry.getAction("ManipulatorTool.addTheSlider").withArguments(
										new Object[]{selection.get(i),
														Integer.valueOf(x.intValue() + 40 * i),
														Integer.valueOf(y.intValue() + 40 * i)}).actionPerformed(actionEvent);
					}
				}
			}
			includeAggregates = false; // Reset for generic use
		}
	};
	private final IDecisiveAction openAddGraphAction = new AbstractDecisiveAction("ManipulationChooserTool.openAddGraph") {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Integer x = (Integer) getArgument(0);
			Integer y = (Integer) getArgument(1);
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			// Graph mode keeps factorsOnly true, so only input factors whose formula type is
			// inputSeries are offered.
			final SheetAdapter sheet = (SheetAdapter) createSheet("graphType");
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				if (selection.size() > 0) {
					for (int i = 0; i < selection.size(); i++) {
						actionRegistry.getAction("ManipulatorTool.addTheGraph").withArguments(
										new Object[]{selection.get(i),
														Integer.valueOf(x.intValue() + 40 * i),
														Integer.valueOf(y.intValue() + 40 * i)}).actionPerformed(actionEvent);
					}
				}
			}
		}
	};
	private final IDecisiveAction openAddTableAction = new AbstractDecisiveAction("ManipulationChooserTool.openAddTable") {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Integer x = (Integer) getArgument(0);
			Integer y = (Integer) getArgument(1);
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			final SheetAdapter sheet = (SheetAdapter) createSheet("tableType");
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				if (selection.size() > 0) {
					for (int i = 0; i < selection.size(); i++) {
						actionRegistry.getAction("ManipulatorTool.addTheTable").withArguments(
										new Object[]{selection.get(i),
														Integer.valueOf(x.intValue() + 40 * i),
														Integer.valueOf(y.intValue() + 40 * i)}).actionPerformed(actionEvent);
					}
				}
			}
		}
	};
	private final IDecisiveAction openAddMultipleTableAction = new AbstractDecisiveAction("ManipulationChooserTool.openAddMultipleTable") {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Integer x = (Integer) getArgument(0);
			Integer y = (Integer) getArgument(1);
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			// Uses the same table tree, but all chosen factors go into one multiple table at x, y
			// rather than one table each.
			final SheetAdapter sheet = (SheetAdapter) createSheet("tableType");
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				if (selection.size() > 0) {
					actionRegistry.getAction("ManipulatorTool.addTheMultipleTable").withArguments(
									new Object[]{selection, x, y}).actionPerformed(actionEvent);
				}
			}
		}
	};
	/**
	 * Lets the user choose the factors referenced by a multiple manipulator.
	 */
	private final IDecisiveAction addCurvesAction = new AbstractDecisiveAction("ManipulationChooserTool.addCurves") {
		@Override
		public void actionPerformed(final ActionEvent e) {
			final MultipleManip multipleManip = (MultipleManip) getArgument(0);
			final SimCockpit cockpit = (SimCockpit) getArgument(1);
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			// When the current refs list is an ArrayList, buildTree preselects it, so the dialog
			// opens with the existing curves checked.
			final SheetAdapter sheet = (SheetAdapter) createSheet(multipleManip.getRefs());
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				System.out.println("factors size after = " + selection.size());
				// Without an undo storage, the chosen refs are dropped and the manipulator keeps
				// its old ones.
				final UndoStorage storage = multipleManip.getStorage();
				if (storage != null) {
					((AbstractMultiSheetTool)screenState.getMethods().findTool("SimCockpitTool")).createSheetView(cockpit);
					String edit = I18N.get("Undo").getString("UndoableEdit.addOrRemove");
					// The refs change runs inside one undo edit; a failure rolls it back, and end
					// is called in every case.
					UndoTransaction t = storage.createEdit(edit, false);
					try {
						multipleManip.setRefs(selection);
					} catch (Exception e1) {
						t.rollback(e1, edit);
					} finally {
						t.end();
					}
				}
			}
		}
	};
	private final IDecisiveAction openAddParamListAction = new AbstractDecisiveAction("ManipulationChooserTool.openAddParamListManip") {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Integer x = (Integer) getArgument(0);
			Integer y = (Integer) getArgument(1);
			final OkCancelDialog dialog = new OkCancelDialog(true, false, true);
			dialog.setWide(true);
			// The input-list key disables validation in the control and limits the tree to inputs
			// whose formula text is a number.
			final SheetAdapter sheet = (SheetAdapter) createSheet("inputlistType");
			final ManipulationChooserControl control = (ManipulationChooserControl) sheet.getControl();
			int choice = dialog.showDialog(control.getPresentation(), I18N.get("GUI").getString("ChartChooserControl.title"),
							control.getValidationResultModel());
			if (choice == OkCancelDialog.RESULT_OK) {
				final List selection = (List) control.getSelection();
				if (selection.size() > 0) {
					// The whole selection goes to a single input list at x, y.
					actionRegistry.getAction("ParamlistTool.addInputlist").withArguments(new Object[]{selection, x, y}).actionPerformed(actionEvent);
				}
			}
		}
	};
//</editor-fold>

	@Override
	public void initialize() {
		super.initialize();
		// Both collaborators are looked up in the children map after super.initialize; buildTree
		// and every action depend on them.
		modelContext = (ContextManager2) children.get("ContextManager");
		registerActions();
		includeAggregates = false; // Don't universally include Aggregates
	}

	private void registerActions() {
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		actionRegistry.registerAction(openAddTableAction);
		actionRegistry.registerAction(openAddMultipleTableAction);
		actionRegistry.registerAction(openAddSliderAction);
		actionRegistry.registerAction(openAddGraphAction);
		actionRegistry.registerAction(openAddParamListAction);
		actionRegistry.registerAction(addCurvesAction);
	}

	/**
	 * Creates a sheet holding a chooser control for the given abstraction.
	 */
	@Override
	protected ISheet instantiateSheet(Object abstraction) {
		// The control receives this tool as its host, which its setAbstraction casts back in order
		// to call buildTree.
		final ManipulationChooserControl ctrl = new ManipulationChooserControl(this, screenState);
		ISheet sheet = new SheetAdapter(this, ctrl);
		sheet.setAbstraction(abstraction);
		return sheet;
	}

	/**
	 * The abstraction must not be null, since equals is called on it; other keys, such as the
	 * graph and table keys, leave factorsOnly true with no preselection.
	 */
	protected DefaultMutableTreeNode buildTree(final Object abstraction) {
		final Scenario scenario = modelContext.getScenario();
		final List manips = ProjectQueries.listCockpitElements(scenario, InputManip.class);
		final List refs = new ArrayList();
		boolean factorsOnly = true;
		boolean isInputlist = false;
		if (manips != null && manips.size() > 0) {
			for (int i = 0; i < manips.size(); i++) {
				final InputManip manip = (InputManip) manips.get(i);
				final Element2 ref = manip.getRef();
				if (ref != null) {
					refs.add(ref);
				}
			}
		}
		// Slider mode also offers level factors, inputs with plain numeric formulas and delayed
		// interactions.
		if (abstraction.equals("sliderType")) {
			factorsOnly = false;
		}
		if (abstraction.equals("inputlistType")) {
			inputlist = null;
			isInputlist = true;
		}
		// Every non-Inputlist abstraction clears inputlist here, so a list left over from an
		// earlier call cannot leak into the new tree.
		if (abstraction instanceof Inputlist) {
			inputlist = (Inputlist)abstraction;
		} else {
			inputlist = null;
		}
		if (abstraction instanceof ArrayList) {
			selectedFactors= (List)abstraction;
		} else {
			selectedFactors = null;
		}
		// The scenario node is the root that gets returned, and the model's top subsystem is built
		// beneath it.
		final ChooserNode root = new ChooserNode(modelContext.getScenario());
		return buildSubsystemNode(scenario.getModel(), root, factorsOnly, isInputlist);
	}

	/**
	 * Recursive utility method to add the subsystem
	 * to the tree being built.
	 */
	private ChooserNode buildSubsystemNode(final Subsystem child, ChooserNode root, final boolean factorsOnly, final boolean isInputlist) {
		// The subsystem node is attached even when none of its contents qualify.
		final ChooserNode newRoot = new ChooserNode(child);
		root.add(newRoot);
		final List factors = child.getElementsByClass(Factor.class);
		for (int i = 0; i < factors.size(); i++) {
			addFactorNode(newRoot, (Factor) factors.get(i), factorsOnly, isInputlist);
		}
		// Interactions appear only in slider mode, and only those with a positive delay.
		if (!factorsOnly && !isInputlist) {
			final List interactions = child.getElementsByClass(Interaction.class);
			Interaction interaction;
			for (int i = 0; i < interactions.size(); i++) {
				interaction = (Interaction) interactions.get(i);
				if (interaction.getDelay() > 0.0)
					addInteractionNode(newRoot, interaction, factorsOnly);
			}
		}
		// Nested subsystems come after the factors and interactions, so each level lists its own
		// items first.
		final List subsystems = child.getElementsByClass(Subsystem.class);
		for (int i = 0; i < subsystems.size(); i++) {
			buildSubsystemNode((Subsystem) subsystems.get(i), newRoot, factorsOnly, isInputlist);
		}
		// Aggregates are added last, and only while the slider dialog has includeAggregates set.
		if (includeAggregates) {
			final List aggregates = child.getElementsByClass(Aggregate.class);
			for (int i = 0; i < aggregates.size(); i++) {
				addGroupNode((Aggregate) aggregates.get(i), newRoot, factorsOnly, isInputlist);
			}
		}
		// Returns the parent that was passed in, not the new node, so buildTree gets back the
		// scenario root.
		return root;
	}

	private void addInteractionNode(final ChooserNode newRoot, final Interaction interaction, final boolean factorsOnly) {
		final ChooserNode newNode = new ChooserNode(interaction);
		final String name = interaction.getName() + " (" +
				I18N.get("Glossary").getString("Interaction") + ")";
		// The node can be checked but not selected, and its parent is marked unselectable, the
		// same as for factor nodes.
		newNode.setSelectable(false);
		newNode.setCheckable(true);
		newNode.setLabel(name);
		newRoot.add(newNode);
		newRoot.setSelectable(false);
	}

	private void addFactorNode(final ChooserNode root, final Factor f, final boolean factorsOnly, final boolean isInputlist) {
		final boolean isInput = f.isInput();
		final boolean isLevel = "level".equals(f.getType());
		// An Inputlist passed to the current buildTree call also counts, even when isInputlist is
		// false.
		final boolean forInputlist = isInputlist || inputlist != null;
		// Factors that are neither inputs nor of type level never appear.
		if (!isInput && !isLevel) {
			return;
		}
		final boolean formulaIsInputSeries = "inputSeries".equals(f.getFormulaType());
		boolean okayToAdd = false;
		// Graph and table mode admit only inputs whose formula type is inputSeries, so a level of
		// that kind is skipped; because && binds tighter than ||, the else-if covers slider mode
		// with a non-series formula, or input-list mode with any formula type.
		if (factorsOnly && factorsOnly == formulaIsInputSeries && !forInputlist) {
			if (isInput) {
				okayToAdd = true;
			}
		} else if (!factorsOnly && factorsOnly == formulaIsInputSeries || forInputlist) {
			if (isInput) {
				try {
					// An input qualifies only if its formula text parses as a number: "3.5"
					// passes, "a+b" throws and is skipped, and null throws NullPointerException,
					// which is caught as well.
					Double.parseDouble(f.getFormulaText());
					okayToAdd = true;
				} catch (Exception ignored) {
				}
			} else if (isLevel && !forInputlist) {
				// Reached for levels only outside input-list mode, which means in slider mode.
				okayToAdd = true;
			}
		}
		if (okayToAdd) {
			String name = f.getNameForDisplay();
			final ChooserNode newNode = new ChooserNode(f);
			newNode.setSelectable(false);
			newNode.setCheckable(true);
			if (inputlist != null) {
				newNode.setSelected(inputlist.getRefs().contains(f));
			}
			// Runs after the Inputlist check, so the preselection list wins when both are set.
			if (selectedFactors != null) {
				newNode.setSelected(selectedFactors.contains(f));
			}
			// A factor that is both an input and of type level gets both suffixes.
			if (isInput) {
				name += " (" + I18N.get("Glossary").getString("Input") + ")";
			}
			if (isLevel) {
				name += " (" + I18N.get("Glossary").getString("Level") + ")";
			}
			newNode.setLabel(name);
			root.add(newNode);
			root.setSelectable(false);
		}
	}

	private DefaultMutableTreeNode addGroupNode(final Group child, final ChooserNode root, final boolean factorsOnly, final boolean isInputlist) {
		final ChooserNode newRoot = new ChooserNode(child);
		root.add(newRoot);
		// Aggregate factors go through filterFactors first, and no interactions or nested elements
		// are added for the group.
		final List factors = filterFactors(child.getElementsByClass(Factor.class));
		for (int i = 0; i < factors.size(); i++) {
			addFactorNode(newRoot, (Factor) factors.get(i), factorsOnly, isInputlist);
		}
		return root;
	}
}
