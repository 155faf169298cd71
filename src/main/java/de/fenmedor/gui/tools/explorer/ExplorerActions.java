/*
 * Builds the explorer tree's actions, registers them and exposes them through a context menu and
 * keyboard shortcuts. The constructor creates every action once and registers it in the registry.
 * showPopup and handleKeyPress both call updateSelection first, so that the selection-dependent
 * actions see the tree's current selection before they are shown or run. The accelerators set in
 * populateMenu match the keys that handleKeyPress dispatches.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramEditing;
import de.fenmedor.gui.trees.CollapseAllAction;
import de.fenmedor.gui.trees.ExpandAllAction;

import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

class ExplorerActions {

	private JTree tree;
	private CollapseAllAction collapseAction;
	private ExpandAllAction expandAction;
	private OpenSubsystemAction openAction;
	private CloseSubsystemAction closeAction;
	private PropertiesAction propertiesAction;
	private DeleteExplorerAction removeAction;
	private SearchAction searchAction;
	private HierarchyAction hierarchyAction;
	private RefreshExplorerAction refreshAction;
	private ModelExplorerTool explorerTool;
	private ScreenState2 panel;
	private DiagramEditing diagramEditing;
	private LinkAction linkAction;

	ExplorerActions(JTree tree, IActionRegistry registry, ModelExplorerTool explorerTool, DiagramEditing diagramEditing,
			ScreenState2 panel) {
		this.tree = tree;
		this.explorerTool = explorerTool;
		this.diagramEditing = diagramEditing;
		this.panel = panel;

		// The actions are built from the fields set above, so registration has to come after those
		// assignments.
		registerActions(registry);
	}

	void registerActions(IActionRegistry registry) {
		openAction = new OpenSubsystemAction(explorerTool);
		registry.registerAction(openAction);

		// Close and delete wrap the diagram-editing actions looked up by id. Those actions must
		// already be in the registry when this runs.
		closeAction = new CloseSubsystemAction(registry.getAction("DiagramEditing.closeDiagram"), diagramEditing);
		registry.registerAction(closeAction);

		collapseAction = new CollapseAllAction(tree, "explorer.collapseAll");
		registry.registerAction(collapseAction);

		expandAction = new ExpandAllAction(tree, "explorer.expandAll");
		registry.registerAction(expandAction);

		linkAction = new LinkAction(explorerTool);
		registry.registerAction(linkAction);

		propertiesAction = new PropertiesAction(panel);
		registry.registerAction(propertiesAction);

		refreshAction = new RefreshExplorerAction(explorerTool);
		registry.registerAction(refreshAction);

		removeAction = new DeleteExplorerAction(registry.getAction("DiagramEditing.remove"));
		registry.registerAction(removeAction);

		searchAction = new SearchAction(explorerTool, panel);
		registry.registerAction(searchAction);

		hierarchyAction = new HierarchyAction(explorerTool);
		registry.registerAction(hierarchyAction);
	}

	/**
	 * Each call adds a fresh set of menu items for the same action objects. The accelerators are
	 * display hints that mirror the key handling in handleKeyPress.
	 */
	void populateMenu(JPopupMenu pop) {
		JMenuItem mi;
		mi = openAction.asMenuItem();
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		pop.add(mi);

		pop.add(closeAction.asMenuItem());

		mi = removeAction.asMenuItem();
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		pop.add(mi);

		pop.addSeparator();

		mi = refreshAction.asMenuItem();
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
		pop.add(mi);

		mi = searchAction.asMenuItem();
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		pop.add(mi);

		pop.addSeparator();

		pop.add(collapseAction.asMenuItem());

		pop.add(expandAction.asMenuItem());

		pop.addSeparator();

		pop.add(linkAction.asMenuItem());

		pop.add(hierarchyAction.asMenuItem());

		pop.addSeparator();

		mi = propertiesAction.asMenuItem();
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK));
		pop.add(mi);
	}

	/**
	 * Only six actions receive the selection. Link, refresh, search and hierarchy work from the
	 * explorer tool or panel instead.
	 */
	void updateSelection() {
		TreePath[] selectionPaths = tree.getSelectionPaths();
		openAction.setSelectedPaths(selectionPaths);
		closeAction.setSelectedPaths(selectionPaths);
		collapseAction.setPaths(selectionPaths);
		expandAction.setPaths(selectionPaths);
		propertiesAction.setSelectedPaths(selectionPaths);
		removeAction.updateForSelection(selectionPaths);
	}

	void showPopup(int x, int y) {
		JPopupMenu pop = new JPopupMenu();
		// Refreshing first makes the menu items show enablement for the current selection.
		updateSelection();
		populateMenu(pop);
		pop.show(tree, x, y);
	}

	/**
	 * Enter, Delete and Shift+P refresh the selection and act only when the action is enabled.
	 * Ctrl+R and Ctrl+F run directly, because those actions do not depend on the selection. Enter
	 * is ignored while Alt is held.
	 */
	void handleKeyPress(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (!e.isAltDown() && keyCode == KeyEvent.VK_ENTER) {
			updateSelection();
			if (openAction.isEnabled()) {
				openAction.actionPerformed(null);
			}
		} else if (keyCode == KeyEvent.VK_DELETE) {
			updateSelection();
			if (removeAction.isEnabled()) {
				removeAction.actionPerformed(null);
			}
		} else if (e.isControlDown() && keyCode == KeyEvent.VK_R) {
			refreshAction.actionPerformed(null);
		} else if (e.isControlDown() && keyCode == KeyEvent.VK_F) {
			searchAction.actionPerformed(null);
		} else if (e.isShiftDown() && keyCode == KeyEvent.VK_P) {
			updateSelection();
			if (propertiesAction.isEnabled()) {
				propertiesAction.actionPerformed(null);
			}
		}
	}
}
