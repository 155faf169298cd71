/*
 * Creates the OLAP explorer's tree actions, registers them with the action registry, and builds a
 * fresh popup menu for each request. showMenu and the Delete-key path both call updateActionStates
 * first. That call pushes the tree's current selection into the selection-aware actions, so their
 * enabled state is correct before the menu appears or a delete runs. The import action is looked
 * up in the registry rather than created here.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.LicenceFeatures;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.trees.ExpandAllAction;
import de.fenmedor.gui.trees.CollapseAllAction;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.ContextManager;

import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Utility class for initializing and using the popup menu in the OLAP explorer tree.
 */
class OlapExplorerMenu {
    private JTree tree;
    private IDecisiveAction importAction;
    private DeleteDatabaseAction deleteAction;
    private CollapseAllAction collapseAction;
    private ExpandAllAction expandAction;
    private ConnectAction connectAction;
    private PropertiesAction propertiesAction;
    private PasteAction pasteAction;
    private SetDatabasePropertiesAction setPropertiesAction;
    private ContextManager model;
    private OlapExplorerTool explorerTool;
    private Olap olap;


    OlapExplorerMenu(JTree tree, IActionRegistry registry, OlapExplorerTool explorerTool, ContextManager model, Olap olap) {
        this.tree = tree;
        this.model = model;
        this.olap = olap;
        this.explorerTool = explorerTool;
        registerActions(registry);
    }


    void registerActions(IActionRegistry registry) {
        // The import action must already be registered under this id. Every other action is
        // created here and registered, so the registry can reach it by its id.
        importAction        = registry.getAction("OlapExplorerTool.importDatabase");
        deleteAction        = new DeleteDatabaseAction(olap, tree);
        registry.register(deleteAction);
        collapseAction      = new CollapseAllAction(tree, "OlapExplorerTool.collapseAll");
        registry.register(collapseAction);
        expandAction        = new ExpandAllAction(tree, "OlapExplorerTool.expandAll");
        registry.register(expandAction);
        connectAction       = new ConnectAction(explorerTool);
        registry.register(connectAction);
        propertiesAction    = new PropertiesAction(explorerTool);
        registry.register(propertiesAction);
        pasteAction         = new PasteAction(tree);
        registry.register(pasteAction);
        setPropertiesAction      = new SetDatabasePropertiesAction(tree, model, olap);
        registry.register(setPropertiesAction);
    }


    /**
     * Items appear in a fixed order, split into groups by separators. The Connect and Properties
     * check boxes take their state from LicenceFeatures each time a menu is built.
     */
    void populateMenu(JPopupMenu pm) {
        pm.add(importAction.createMenuItem());
        pm.add(deleteAction.createMenuItem());
        pm.add(pasteAction.createMenuItem());
        pm.addSeparator();
        pm.add(collapseAction.createMenuItem());
        pm.add(expandAction.createMenuItem());
        pm.addSeparator();

        //
        // Connect Box
        //

        connectAction.setSelected(LicenceFeatures.isConnectSelected());
        pm.add(connectAction.createMenuItem());

        //
        // Properties Box.
        //

        propertiesAction.setSelected(LicenceFeatures.isPropertiesSelected());
        pm.add(propertiesAction.createMenuItem());
        pm.addSeparator();
        pm.add(setPropertiesAction.createMenuItem());
    }


    /**
     * Only the actions that take a selection are updated; Connect and Properties do not depend on
     * it.
     */
    void updateActionStates() {
        TreePath[] paths = tree.getSelectionPaths();
        deleteAction.setSelectedPaths(paths);
        pasteAction.setSelectedPaths(paths);
        setPropertiesAction.setSelectedPaths(paths);
        collapseAction.setSelectedPaths(paths);
        expandAction.setSelectedPaths(paths);
    }


    /**
     * A new JPopupMenu per call means the items always reflect the states just computed. x and y
     * are relative to the tree.
     */
    void showMenu(int x, int y) {
        JPopupMenu pm = new JPopupMenu();
        updateActionStates();
        populateMenu(pm);
        pm.show(tree, x, y);
    }


    /**
     * Delete refreshes the states first and runs the delete only if it is enabled, with a null
     * event. The confirmation dialog inside the action still appears.
     */
    void onKeyPressed(int keyCode) {
        if (keyCode == KeyEvent.VK_DELETE) {
            updateActionStates();
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(null);
            }
        }
    }
}
