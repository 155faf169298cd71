/*
 * Opens, creates and deletes scenarios through three registered actions. Opening builds a tree of
 * DefaultMutableTreeNodes from the project's scenarios, hanging each one beneath the scenario
 * named as its trace. The resulting array is handed to a new ScenarioControl through
 * setAbstraction. The new and delete actions work on the node selected in the current sheet,
 * change both the Scenarios container and the tree nodes, and then call the sheet's setSelection
 * so that the tree picks up the change. initialize must run before any action, since it fetches
 * the registry, context manager and component lookup that the actions use.
 */
package de.fenmedor.gui.tools.scenarios;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidationManager;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tool zum Anzeigen und Bearbeiten von Scenarios.
 * 
 * <b>Stellt bereit:</b>
 * 
 * <pre>
 * &lt;ul&gt;
 *   &lt;li&gt;Actions&lt;/li&gt;
 * &lt;/ul&gt;
 * </pre>
 * 
 */
class ScenarioTool extends AbstractSingleSheetTool {
	// ===== DATA MEMBERS ===================================

	/**
	 * Referenz auf die ActionRegistry, bei der die Actions des Tools
	 * registriert werden.
	 */
	private IActionRegistry actionRegistry;

	/**
	 * @link aggregation
	 * @clientCardinality 1
	 * @supplierCardinality 1
	 */
	private ScreenState screenState;

	/**
	 * Referenz auf den ContextManager. Liefert das aktuelle Dokument und das
	 * ausgewählte Scenario.
	 */
	private ContextManager2 contextManager;

	/**
	 * Die Scenarios des aktuellen Dokuments.
	 */
	private Scenarios scenarios;

	/** Supplier d. Component Factory */
	private ComponentLookup componentFactory;

	// ===== CONSTRUCTORS ================================
	// Default constructor.

	// ===== METHODS =====================================
	@Override
	public String getTitle() {
		return I18N.get("GUI").getString("ScenarioTool.title");
	}

	private final IDecisiveAction openScenariosAction = new AbstractDecisiveAction(
			"ScenarioTool.openScenarios") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reloads the project's scenarios, builds the tree array and opens a sheet for it,
			// which reaches instantiateSheet.
			scenarios = contextManager.getProject().getScenarios();
			Object treemodel = buildScenarioTree();
			createSheetView(treemodel);
		}

		@Override
		public void refresh() {
			this.setEnabled(false);
		}
	};

	/*
	 * Erzeugt eine Kopie des ausgewählten Scenarios und hängt sie als neues
	 * Unterscenario in den Baum ein.
	 */
	private final IDecisiveAction newScenarioAction = new AbstractDecisiveAction(
			"ScenarioTool.newScenario") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing when no tree node is selected; otherwise the selected scenario is
			// copied as a child of its node.
			ScenarioControl sheet = (ScenarioControl)currentSheet;
			TreePath currentTreePath = sheet.getSelectedPath();
			if (currentTreePath != null) {
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) currentTreePath
						.getLastPathComponent();
				Scenario scenario = (Scenario) parent.getUserObject();

				ValidationManager validators = (ValidationManager) componentFactory
						.findComponent("Validators");
				// The validators are paused during the clone only if they were running, and
				// restarted afterwards only in that case.
				boolean validatorsWasRunning = validators.isRunning();
				if (validatorsWasRunning)
					validators.stop();

				// A wait dialog runs while the deep clone of the scenario's object graph is made.
				WaitDialogThread busyIndicator = new WaitDialogThread();
				busyIndicator.start();
				Scenario newScenario = (Scenario) ModelUtilities.deepCloneGraph(scenario);
				busyIndicator.destroy();
				scenarios.addElement( newScenario );

				if (validatorsWasRunning)
					validators.start();

				// The copy gets the sheet's listener so that later edits to it refresh the form.
				newScenario.addPropertyChangeListener(sheet.getListener());

				((Simulation)newScenario.getElementsByClass(Simulation.class).get(0))
							.setRef(newScenario.getModel());
				// The name is made unique from the source scenario's name, the author is the OS
				// user and the date is the current time.
				newScenario.setName(scenario.getUniqueName(scenario.getName()));
				newScenario.setAuthor(System.getProperty("user.name") );
				newScenario.setDateAsDate( new Date() );

				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
						newScenario);
				parent.add(newNode);
				// Adding to the node does not notify the tree model; setSelection fires the
				// structure change and selects the new child.
				sheet.setSelection(currentTreePath.pathByAddingChild(newNode));
			}
		}
	};

	/*
	 * Löscht das ausgewählte Scenario.
	 */
	private final IDecisiveAction deleteScenarioAction = new AbstractDecisiveAction(
			"ScenarioTool.deleteScenario") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action is enabled only for a leaf scenario with a trace. Such a node hangs under
			// its trace's node, so the parent path ends at a Scenario, as setSelection requires.
			ScenarioControl sheet = (ScenarioControl)currentSheet;
			TreePath currentSelectionPath = sheet
					.getSelectedPath();
			DefaultMutableTreeNode currentTreeNode = (DefaultMutableTreeNode) currentSelectionPath
					.getLastPathComponent();
			TreePath parentTreePath = currentSelectionPath.getParentPath();
			Scenario scenarioToDelete = (Scenario) currentTreeNode
					.getUserObject();
			// The sheet's listener is detached before the scenario is removed and destroyed; then
			// the node is unlinked and the parent is selected.
			scenarioToDelete.removePropertyChangeListener(sheet.getListener());
			scenarios.removeElement(scenarioToDelete);

			scenarioToDelete.destroy();
			currentTreeNode.removeFromParent();
			sheet.setSelection(parentTreePath);
		}
	};

	/**
	 * Returns {root, "", selectedNode} for ScenarioControl.setAbstraction. The hidden root holds
	 * the Scenarios, and the first traceless scenario goes directly under it. Any other traceless
	 * scenario also lands under the root through the null key.
	 */
	public Object buildScenarioTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				scenarios);
		DefaultMutableTreeNode selectedNode = null;

		Scenario scenarioRoot = findRootScenario(scenarios);
		Scenario selection = contextManager.getScenario();
		DefaultMutableTreeNode scenarioRootNode = new DefaultMutableTreeNode(
				scenarioRoot);
		root.add(scenarioRootNode);
		if (scenarioRoot == selection) {
			selectedNode = scenarioRootNode;
		}
		List scenarioList = scenarios.getElements();
		Map<Scenario, DefaultMutableTreeNode> treeMap = new HashMap<Scenario, DefaultMutableTreeNode>();
		// Further scenarios without a trace are placed at the top level.
		treeMap.put(null, root);
		treeMap.put(scenarioRoot, scenarioRootNode);
		// A scenario whose trace is not placed yet moves to the list's end. For [C→B, B→A, A],
		// with A the root scenario, C is deferred to give [B, A, C]; B attaches under A, A is
		// skipped as already placed, and C attaches under B.
		while (!scenarioList.isEmpty()) {
			Scenario scenario = (Scenario) scenarioList.get(0);
			if (treeMap.containsKey(scenario)) {
				scenarioList.remove(0);
			} else {
				Scenario traceScenario = (Scenario) (scenario
						.getTrace());
				if (treeMap.containsKey(traceScenario)) {
					DefaultMutableTreeNode traceNode = treeMap
							.get(traceScenario);
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(
							scenario);
					traceNode.add(node);
					scenarioList.remove(0);
					treeMap.put(scenario, node);
					// selectedNode is the node whose scenario is the context manager's current
					// one, compared by identity; it stays null if none matches.
					if (scenario == selection)
						selectedNode = node;
				} else {
					// Parent not placed yet: move this scenario to the end of the list
					scenarioList.remove(0);
					scenarioList.add(scenario);
				}
			}
		}
		return new Object[] { root, "", selectedNode };
	}

	/*
	 * Registriert die Actions des Tools.
	 */
	private void registerActions() {
		this.actionRegistry.registerAction(this.openScenariosAction);
		this.actionRegistry.registerAction(this.newScenarioAction);
		this.actionRegistry.registerAction(this.deleteScenarioAction);
	}

	/*
	 * Initialisiert das Tool.
	 */
	@Override
	public void initialize() {
		// Collaborators are fetched from the children map by key; the actions are registered last
		// because registerActions uses actionRegistry.
		super.initialize();
		this.actionRegistry = (IActionRegistry) this.children
				.get("ActionRegistry");
		this.screenState = (ScreenState) this.children
				.get("Screenstate");
		this.contextManager = (ContextManager2) this.children
				.get("ContextManager");
		this.componentFactory = (ComponentLookup) this.children
				.get("ComponentFactory");
		registerActions();
	}

	@Override
	protected ISheet instantiateSheet(Object obj) {
		// obj is the array from buildScenarioTree and is passed unchanged to setAbstraction.
		ScenarioControl sheet = new ScenarioControl(this, this.screenState);
		sheet.setAbstraction(obj);
		return sheet;
	}

	/**
	 * Returns the first scenario in list order that has no trace, or null if every scenario has
	 * one.
	 */
	private Scenario findRootScenario(Scenarios sdoc) {
		List scenarios = sdoc.getElements();
		Scenario scenario = null;
		for (Object scenarioObj : scenarios) {
			Scenario candidate = (Scenario) scenarioObj;
			if (candidate.getTrace() == null) {
				scenario = candidate;
				break;
			}
		}
		return scenario;
	}
}
