/*
 * Builds the explorer tree's popup menu and its keyboard shortcuts from a fixed set of actions.
 * The constructor stores the tree, tool and screen state before calling initActions, because each
 * action is created from them and registered with the application's action registry. Before a menu
 * is shown or a key is handled, updateSelection pushes the tree's current selection into the
 * selection-dependent actions so their enabled state matches it. showPopup then builds a new menu
 * each time, while handleKey runs the matching action directly.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.trees.CollapseAllAction;
import de.fenmedor.gui.trees.ExpandAllAction;

import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

class ExplorerContextMenu extends PopupMenuHandler {

    private CollapseAllAction collapseAllAction;
    private ExpandAllAction expandAllAction;

    private OpenElementAction openAction;
    private ModelExplorerTool tool;
    private CloseSubsystemAction closeDiagramAction;
    private DiagramCellFactory diagramTool;
    private LinkAction linkAction;
    private PropertiesAction showPropertiesAction;
    private RefreshExplorerAction refreshAction;
    private DeleteElementAction deleteAction;
    private SearchAction searchAction;
    private HierarchyAction hierarchyAction;

    ExplorerContextMenu(JTree tree, ModelExplorerTool tool, DiagramCellFactory diagramTool, ScreenState2 application) {
        // tree and screenState are inherited fields; they must be set before initActions, which
        // reads both.
        this.tree = tree;
        this.tool = tool;
        this.diagramTool = diagramTool;
        this.screenState = application;

        initActions();
    }

    void initActions() {
        IActionRegistry registry = screenState.getActionRegistry();

        openAction = new OpenElementAction(tool);
        registry.registerAction(openAction);

        // Wraps the registry's diagram-closing action, and the wrapper is registered as an action
        // of its own.
        closeDiagramAction = new CloseSubsystemAction(registry.getAction("DiagramEditing.closeDiagram"), diagramTool);
        registry.registerAction(closeDiagramAction);

        collapseAllAction = new CollapseAllAction(tree, "explorer.collapseAll");
        registry.registerAction(collapseAllAction);

        expandAllAction = new ExpandAllAction(tree, "explorer.expandAll");
        registry.registerAction(expandAllAction);

        linkAction = new LinkAction(tool);
        registry.registerAction(linkAction);

        showPropertiesAction = new PropertiesAction(screenState);
        registry.registerAction(showPropertiesAction);

        refreshAction = new RefreshExplorerAction(tool);
        registry.registerAction(refreshAction);

        // The registry's remove action does the actual deletion; DeleteElementAction only collects
        // what to remove.
        deleteAction = new DeleteElementAction(screenState, registry.getAction("DiagramEditing.remove"));
        registry.registerAction(deleteAction);

        searchAction = new SearchAction(tool, screenState);
        registry.registerAction(searchAction);

        hierarchyAction = new HierarchyAction(tool);
        registry.registerAction(hierarchyAction);
    }

    /**
     * handleKey reacts to the same keys as the accelerators set here. The save-as and print items
     * come from actions looked up in the registry on each call, not from fields.
     */
    void populateMenu(JPopupMenu menu) {
        JMenuItem item = openAction.asMenuItem();
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        menu.add(item);

        menu.add(closeDiagramAction.asMenuItem());

        item = deleteAction.asMenuItem();
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        menu.add(item);

        menu.addSeparator();

        item = refreshAction.asMenuItem();
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
        menu.add(item);

        item = searchAction.asMenuItem();
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
        menu.add(item);

        menu.addSeparator();

        menu.add(collapseAllAction.asMenuItem());
        menu.add(expandAllAction.asMenuItem());

        menu.addSeparator();

        menu.add(linkAction.asMenuItem());
        menu.add(hierarchyAction.asMenuItem());

        menu.addSeparator();

        IActionRegistry registry = screenState.getActionRegistry();
        menu.add(registry.getAction("ModelExplorerTool.saveAs").asMenuItem());
        menu.add(registry.getAction("ModelExplorerTool.print").asMenuItem());

        menu.addSeparator();

        item = showPropertiesAction.asMenuItem();
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK));
        menu.add(item);
    }

    /**
     * Refresh, search, link and hierarchy take no selection and are left out. OpenElementAction
     * and DeleteElementAction both disable themselves when getSelectionPaths yields null or an
     * empty array.
     */
    void updateSelection() {
        TreePath[] selectionPaths = tree.getSelectionPaths();
        openAction.setSelectedPaths(selectionPaths);
        closeDiagramAction.setSelectedPaths(selectionPaths);
        collapseAllAction.setPaths(selectionPaths);
        expandAllAction.setPaths(selectionPaths);
        showPropertiesAction.setSelectedPaths(selectionPaths);
        deleteAction.updateEnabled(selectionPaths);
    }

    @Override
    public void showPopup(int x, int y) {
        JPopupMenu menu = new JPopupMenu();

        // The selection is pushed first so that each item's enabled state is correct when the menu
        // is built.
        updateSelection();
        populateMenu(menu);

        menu.show(tree, x, y);
    }

    @Override
    public void handleKey(KeyEvent e) {
        int keyCode = e.getKeyCode();

        // Enter with Alt held is ignored; Alt is excluded only for Enter. Each branch that depends
        // on the selection refreshes it first and runs the action only when it is enabled, so
        // Delete on a selected Model does nothing.
        if (!e.isAltDown() && keyCode == KeyEvent.VK_ENTER) {
            updateSelection();

            if (openAction.isEnabled()) {
                openAction.actionPerformed(null);
            }
        } else if (keyCode == KeyEvent.VK_DELETE) {
            updateSelection();

            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(null);
            }
        } else if (e.isControlDown() && keyCode == KeyEvent.VK_R) {
            // Refresh and search need no selection, so they run at once.
            refreshAction.actionPerformed(null);
        } else if (e.isControlDown() && keyCode == KeyEvent.VK_F) {
            searchAction.actionPerformed(null);
        } else if (e.isShiftDown() && keyCode == KeyEvent.VK_P) {
            updateSelection();

            if (showPropertiesAction.isEnabled()) {
                showPropertiesAction.actionPerformed(null);
            }
        }
    }
}
