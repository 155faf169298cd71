/*
 * Runs the factor impact chart as a popup tool. initialize looks up the loop analysis and context
 * manager and registers three actions, and each sheet created afterwards wraps a new
 * FactorImpactControl built from those fields. The show action checks the demo limit and the
 * scenario, takes a factor from its argument or the current selection, and opens a sheet for it;
 * refresh enables the action only for suitable selections in two named worksteps. The save action
 * exports the current sheet, and the properties action edits the active sheet's configuration in a
 * dialog, then copies four quadrant texts back into it.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.impact.properties.FactorImpactPropertiesPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.graph.GraphService2;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.util.LogConfigurator;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Tool that displays the impact analysis of a factor in a chart.
 */
public class FactorImpactTool extends AbstractSingleSheetPopupTool implements FactorImpactLabels {

	/**
	 * Resolved once when the class loads, so the title uses the bundle language in effect at that
	 * moment.
	 */
	private static final String PROPERTIES_TITLE = I18N.get("GUI").getString("FactorImpactTool.PropertiesDialog.Title");

	/**
	 * Stays null until initialize finds it under the name "LoopAnalysis"; every
	 * FactorImpactControl receives this same instance.
	 */
	private GraphService2 loopAnalysis;

	private final IDecisiveAction showFactorImpactsAction = new AbstractDecisiveAction(
			"FactorImpactTool.showFactorImpacts") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// demo version restrictions
			ContextManager2 context = (ContextManager2) children.get("ContextManager");
			// In the demo version the action stops with a warning when calculation elements plus
			// producers and resources exceed 20.
			if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
				Project project = context.getProject();
				List factors = ProjectElements.getCalculationElements(project);
				logger.log(Level.FINE, "FactorImpactTool:factors size = " + factors.size());
				int factorsSize = factors.size();
				List producersAndResources = ProjectElements.getProducersAndResources(project);
				// Example: 15 calculation elements and 6 producers and resources give 21, which
				// stops the action, while 14 and 6 give exactly 20, which passes. The warning
				// reports only the calculation element count.
				if (factorsSize + producersAndResources.size() > 20) {
					logger.log(Level.FINEST, "Too many factors for demo_version_:" +
							producersAndResources.size());
					LogConfigurator.getErrorHandler().reportWarning(
							"AbstractTool.too_many_factors_for_demo_{0}",
							new Object[] { Integer.valueOf(factorsSize) });
					return;
				}
			}
			// The argument is cast directly, so a first argument that is not a Factor throws a
			// ClassCastException here.
			Factor f = (Factor) getArgument(0);

			// This check runs before the factor is resolved, so a scenario with producers or
			// resources is refused even when an explicit factor is passed.
			if (AggregateUtilities.hasProducersOrResources(contextManager.getScenario())) {
				LogConfigurator.getErrorHandler().userError(
						"IDecisiveAction.function_not_valid_for_ProcessModeler", (Object) null);
				return;
			}

			// Without an argument the factor comes from the selection; for a Box the referenced
			// element is cast to Factor.
			if (f == null) { // use selection

				Object selection = screenState.getSelection();
				if (selection instanceof Factor) {
					f = (Factor) selection;
				}
				// Checked after the Factor case, so for a Box the referenced element wins, and a
				// reference that is not a Factor fails the cast.
				if (selection instanceof Box) {
					f = (Factor) ((Box) selection).getRef();
				}
			}
			try {
				if (f != null) {
					createSheetView(f);
				}
			} catch (OutOfMemoryError oome) {
				LogConfigurator.getErrorHandler().userError(
						"FactorImpactTool.OPEN_ACTION_tooManyLoops", (Object) null);
			}
		}

		@Override
		public void refresh() {
			SheetTool sheettool = screenState.getToolPanel();
			Object selection = screenState.getSelection();
			String selectedScheme = (contextManager.getCurrentWorkstep()).getName();

			// Example: a Factor selected in a DiagramKitFactory tool during the "Quantification"
			// workstep enables the action; the same selection in any other workstep disables it.
			boolean enabled = (sheettool instanceof DiagramKitFactory) &&
					(selection != null) && ((selection instanceof Box) || (selection instanceof Factor)) &&
					(("Causal_analysis".equals(selectedScheme)) || ("Quantification".equals(selectedScheme)));
			// A Box that refers to a Subsystem never enables the action, even in a matching
			// scheme.
			if ((selection instanceof Box) && (((Box) selection).getRef() instanceof Subsystem)) {
				enabled = false;
			}
			setEnabled(enabled);
		}
	};

	private final IDecisiveAction saveAsAction = new AbstractDecisiveAction("FactorImpactTool.saveAs") {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			Window w = DialogFactory.currentWindow();
			// currentSheet must be set: its presentation is what gets exported, and its
			// abstraction's string form becomes the suggested name.
			JComponent c = currentSheet.getPresentation();

			String name = currentSheet.getAbstraction().toString();
			try {
				ExportUI.exportDialog(c, w, name);
			} catch (IOException e) {
				LogConfigurator.getErrorHandler().errorWithCause("SAVEAS.ioerror", e);
			}
		}
	};

	private final IDecisiveAction showPropertiesAction = new AbstractDecisiveAction("FactorImpactTool.showProperties") {
		@Override
		public void actionPerformed(ActionEvent e) {
			ISheet sheet = getActiveSheet();
			if (sheet == null) {
				return;
			}

			// The active sheet must be a SheetAdapter whose control is a FactorImpactControl, or
			// these casts fail.
			FactorImpactConfiguration config = ((FactorImpactControl) ((SheetAdapter) sheet).getControl()).getConfiguration();

			FactorImpactPropertiesPanel panel = new FactorImpactPropertiesPanel(config, screenState);

			// The texts are read only after showDialog returns, which assumes the dialog is modal.
			toolPane.showChangePropertiesDialog(panel.getComponent(), PROPERTIES_TITLE,
					config, null, null, true, true);

			// now read the data from the panel and update the config.
			Map texts = panel.getTextValues();
			// Keys other than the four quadrant text names are ignored.
			Iterator iterator = texts.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String text = (String) texts.get(key);
				if ("quadrantTopLeftText".equals(key)) {
					config.setQuadrantTopLeftText(text);
				} else if ("quadrantTopRightText".equals(key)) {
					config.setQuadrantTopRightText(text);
				} else if ("quadrantBottomLeftText".equals(key)) {
					config.setQuadrantBottomLeftText(text);
				} else if ("quadrantBottomRightText".equals(key)) {
					config.setQuadrantBottomRightText(text);
				}
			}
		}
	};

	private ContextManager2 contextManager;

	@Override
	public void initialize() {
		super.initialize();

		// The loop analysis and context manager are looked up once here; the sheets created later
		// get them from these fields.
		hierarchical = true;

		// use it only to init these members, then forget it.
		ComponentLookup componentLookup = screenState.getMethods();
		// Both components are found by fixed names through the screen state's ComponentLookup.
		loopAnalysis = (GraphService2) componentLookup.findComponent("LoopAnalysis");
		contextManager = (ContextManager2) componentLookup.findComponent("ContextManager");

		// The actions are registered after the fields above are set, so they can use them when
		// invoked.
		actionRegistry.registerAction(showFactorImpactsAction);
		actionRegistry.registerAction(saveAsAction);
		actionRegistry.registerAction(showPropertiesAction);
	}

	@Override
	protected ISheet instantiateSheet(Object ab) {
		// Each sheet gets its own control but shares the tool's loop analysis and action registry;
		// the abstraction is set only after the control is wrapped.
		FactorImpactControl control = new FactorImpactControl(loopAnalysis, actionRegistry, this);

		ISheet sheetForInternalFrames = new SheetAdapter(this, control);
		sheetForInternalFrames.setAbstraction(ab);

		return sheetForInternalFrames;
	}

	public void showAt(Element2 element, String name, String detail, int x, int y) {

	}

	public JScrollPane getScrollPane() {
		return null;
	}

	@Override
	public String getTitle() {
		// String.valueOf turns a null abstraction into the text "null" instead of failing.
		return I18N.get("GUI").getString("FactorImpactTool.title_for_{0}", String.valueOf(getAbstraction()));
	}

}
