/*
 * Builds the explorer tree's right-click menu and its Delete-key handling from a set of actions
 * that are created once and reused. The constructor stores the tree, tool, project and Olap before
 * registering anything, because the actions are built from those fields. Only the import action is
 * fetched from the registry; the rest are created here. Each popup or key press first pushes the
 * tree's current selection into the actions that work on paths, then either builds a fresh menu or
 * fires the delete action.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.trees.CollapseAllAction;
import de.fenmedor.gui.trees.ExpandAllAction;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.ContextManager2;

import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Actions for context menu
 */
class ExplorerMenuBuilder
{
    private JTree tree;

    private IDecisiveAction importAction;
    private DeleteDatabaseAction deleteAction;
    private CollapseAllAction collapseAction;
    private ExpandAllAction expandAction;
    private LinkExplorerAction linkAction;
    private HierarchyAction hierarchyAction;
    private ReloadDatabaseAction reloadAction;
    private SetDatabasePropertiesAction setPropertiesAction;

    private Olap olap;
    private ContextManager2 project;
    private OlapExplorerTool explorerTool;

    ExplorerMenuBuilder(JTree tree, IActionRegistry actions, OlapExplorerTool explorerTool, ContextManager2 project, Olap olap)
    {
        this.tree = tree;
        this.project = project;
        this.olap = olap;
        this.explorerTool = explorerTool;
        registerActions(actions);
    }

    /**
     * Creates the delete, collapse, expand, link, hierarchy, reload and properties actions and
     * adds each to the registry, so they can also be reached by id elsewhere. The import action is
     * only looked up, so it must already be registered under "OlapExplorerTool.importDatabase"
     * before this runs.
     */
    void registerActions(IActionRegistry actions)
    {
        importAction = actions.getAction("OlapExplorerTool.importDatabase");

        deleteAction = new DeleteDatabaseAction(olap, tree);
        actions.registerAction(deleteAction);

        collapseAction = new CollapseAllAction(tree, "OlapExplorerTool.collapseAll");
        actions.registerAction(collapseAction);

        expandAction = new ExpandAllAction(tree, "OlapExplorerTool.expandAll");
        actions.registerAction(expandAction);

        linkAction = new LinkExplorerAction(explorerTool);
        actions.registerAction(linkAction);

        hierarchyAction = new HierarchyAction(explorerTool);
        actions.registerAction(hierarchyAction);

        reloadAction = new ReloadDatabaseAction(tree);
        actions.registerAction(reloadAction);

        setPropertiesAction = new SetDatabasePropertiesAction(tree, project, olap);
        actions.registerAction(setPropertiesAction);
    }

    /**
     * Assumes registerActions has already filled the fields. The link and hierarchy toggles are
     * re-read from AppSettings on every build, so the menu shows the current setting.
     */
    void buildMenu(JPopupMenu menu)
    {
        menu.add(importAction.asMenuItem());
        menu.add(deleteAction.asMenuItem());
        menu.add(reloadAction.asMenuItem());

        menu.addSeparator();
        menu.add(collapseAction.asMenuItem());
        menu.add(expandAction.asMenuItem());

        menu.addSeparator();
        linkAction.setSelected(AppSettings.isLinkPaloAndModel());
        menu.add(linkAction.asMenuItem());

        hierarchyAction.setSelected(AppSettings.isHierarchyMode());
        menu.add(hierarchyAction.asMenuItem());

        menu.addSeparator();
        menu.add(setPropertiesAction.asMenuItem());
    }

    /**
     * Hands the same selection array to every action that depends on paths; Swing's
     * getSelectionPaths gives null when nothing is selected.
     */
    void updateSelection()
    {
        TreePath[] selection = tree.getSelectionPaths();

        deleteAction.setSelectedPaths(selection);
        reloadAction.setSelectedPaths(selection);
        setPropertiesAction.setSelectedPaths(selection);
        collapseAction.setPaths(selection);
        expandAction.setPaths(selection);
    }

    void showPopup(int x, int y)
    {
        JPopupMenu menu = new JPopupMenu();
        // The selection is pushed before the menu is built, so each item's enabled state reflects
        // what is selected now.
        updateSelection();
        buildMenu(menu);
        menu.show(tree, x, y);
    }

    /**
     * Only the Delete key is handled. After the selection is refreshed, the action runs with a
     * null event, and only if it reports itself enabled.
     */
    void handleKey(int keyCode)
    {
        if(keyCode == KeyEvent.VK_DELETE)
        {
            updateSelection();
            if(deleteAction.isEnabled())
            {
                deleteAction.actionPerformed(null);
            }
        }
    }
}
