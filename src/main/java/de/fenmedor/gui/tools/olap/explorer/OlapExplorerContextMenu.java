/*
 * Builds the right-click popup for the OLAP explorer tree and handles the Delete key. The
 * constructor creates and registers the action objects once, but takes the import action from the
 * registry. showContextMenu first pushes the tree's current selection into the actions, then
 * builds a fresh menu. A submenu of four radio items stores a node text format index from 0 to 3
 * in ModelerSettings and refreshes every node in the model. onKeyPressed runs the delete action
 * for the Delete key after the same selection update.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.trees.CollapseAllAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This actions are specific for the olap explorer tree and will delegate the actions to the real work
 * classes
 */
class OlapExplorerContextMenu {

    private JTree tree;
    private OlapExplorerTool explorerTool;
    /**
     * Looked up by id rather than created here, so an action with id
     * "OlapExplorerTool.importDatabase" must already be registered when this object is built.
     */
    private IDecisiveAction importAction;
    private DeleteDatabaseAction deleteAction;
    private OlapLinkAction linkAction;
    private CollapseAllAction collapseAction;
    private ReloadDatabaseAction reloadAction;
    private SetDatabasePropertiesAction propertiesAction;
    private OlapUpdateIdAction updateIdAction;
    private OlapSwitchTreeAction switchTreeAction;
    private ContextManager2 contextManager;
    private Olap olap;
    private AddFolderAction addFolderAction;

    OlapExplorerContextMenu(JTree tree, IActionRegistry actionRegistry, OlapExplorerTool explorerTool, ContextManager2 contextManager, Olap olap) {
        this.tree = tree;
        this.contextManager = contextManager;
        this.olap = olap;
        this.explorerTool = explorerTool;
        // Must come after the fields are set, because the action constructors receive olap,
        // contextManager and explorerTool.
        initActions(actionRegistry);
    }

    private void initActions(IActionRegistry actionRegistry) {
        importAction = actionRegistry.getAction("OlapExplorerTool.importDatabase");
        deleteAction = new DeleteDatabaseAction(olap, tree);
        actionRegistry.registerAction(deleteAction);
        collapseAction = new CollapseAllAction(tree, "OlapExplorerTool.collapseAll");
        actionRegistry.registerAction(collapseAction);
        linkAction = new OlapLinkAction(explorerTool);
        actionRegistry.registerAction(linkAction);
        reloadAction = new ReloadDatabaseAction(tree);
        actionRegistry.registerAction(reloadAction);
        updateIdAction = new OlapUpdateIdAction(contextManager, olap);
        actionRegistry.registerAction(updateIdAction);
        propertiesAction = new SetDatabasePropertiesAction(tree, contextManager, olap);
        actionRegistry.registerAction(propertiesAction);
        switchTreeAction = new OlapSwitchTreeAction(explorerTool);
        actionRegistry.registerAction(switchTreeAction);
        // Reads the explorer tool's treeState field directly.
        addFolderAction = new AddFolderAction(explorerTool.treeState);
        actionRegistry.registerAction(addFolderAction);
    }

    /**
     * A new menu is filled on every call. In the favorites model the deleteAction and updateIdAction
     * items are left out.
     */
    private void buildMenu(JPopupMenu popupMenu) {
        // Read each time a menu is built, so delete and update id follow the current model.
        final boolean favoritesModel = explorerTool.isFavoritesModel();
        popupMenu.add(importAction.asMenuItem());
        popupMenu.add(reloadAction.asMenuItem());
        if (!favoritesModel) {
            popupMenu.add(deleteAction.asMenuItem());
            popupMenu.add(updateIdAction.asMenuItem());
        }
        popupMenu.addSeparator();
        JMenu formMenu = new JMenu(I18N.get("GUI").getString("OlapExplorerContextMenuAdvisor.nameForm"));
        popupMenu.add(formMenu);
        // The ButtonGroup makes the four format items exclusive. Their indices 0 to 3 are what
        // createRadioItem stores.
        ButtonGroup group = new ButtonGroup();
        JRadioButtonMenuItem item = createRadioItem(I18N.get("GUI").getString("OlapExplorerContextMenuAdvisor.text"), 0);
        group.add(item);
        formMenu.add(item);
        item = createRadioItem(I18N.get("GUI").getString("OlapExplorerContextMenuAdvisor.keyText"), 1);
        group.add(item);
        formMenu.add(item);
        item = createRadioItem(I18N.get("GUI").getString("OlapExplorerContextMenuAdvisor.textKey"), 2);
        group.add(item);
        formMenu.add(item);
        item = createRadioItem(I18N.get("GUI").getString("OlapExplorerContextMenuAdvisor.key"), 3);
        group.add(item);
        formMenu.add(item);
        popupMenu.addSeparator();
        popupMenu.add(collapseAction.asMenuItem());
        // The link item's selected state is refreshed from the settings on every build.
        linkAction.setSelected(ModelerSettings.isLinkPaloAndModel());
        popupMenu.add(linkAction.asMenuItem());
        popupMenu.addSeparator();
        popupMenu.add(propertiesAction.asMenuItem());
    }

    /**
     * On click it stores index as the node text format and refreshes every node. The item starts
     * selected only when index equals the stored format.
     */
    private JRadioButtonMenuItem createRadioItem(String text, final int index) {
        JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(text);
        radioItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ModelerSettings.setNodeTextFormat(index);
                DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                refreshNodes(model, (TreeNode) model.getRoot());
            }
        });
        radioItem.setSelected(index == ModelerSettings.getNodeTextFormat());
        return radioItem;
    }

    /**
     * Depth-first, it calls nodeChanged on this node and then on every descendant in the model,
     * collapsed ones included. The recursion depth equals the tree depth.
     */
    private void refreshNodes(DefaultTreeModel model, TreeNode node) {
        model.nodeChanged(node);
        final int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            refreshNodes(model, node.getChildAt(i));
        }
    }

    /**
     * Passes the current selection of the tree to the actions before the popup menu is built.
     */
    void updateActionStates() {
        // getSelectionPaths returns null when nothing is selected. The null is passed to each
        // action unchanged.
        TreePath[] selectionPaths = tree.getSelectionPaths();
        deleteAction.setSelectedPaths(selectionPaths);
        reloadAction.setSelectedPaths(selectionPaths);
        propertiesAction.setSelectedPaths(selectionPaths);
        collapseAction.setPaths(selectionPaths);
        updateIdAction.updateSelection(selectionPaths);
        addFolderAction.updateSelection(selectionPaths);
    }

    void showContextMenu(int x, int y) {
        // A new popup is built on each call, so its items reflect the current selection and
        // settings.
        JPopupMenu menu = new JPopupMenu();
        // Must run before buildMenu so the actions are enabled for the current selection when
        // their menu items are made.
        updateActionStates();
        buildMenu(menu);
        menu.show(tree, x, y);
    }

    /**
     * Delete runs deleteAction, a DeleteDatabaseAction, with a null event. It runs only if that
     * action is still enabled after it gets the current selection.
     */
    void onKeyPressed(int keyCode) {
        if (KeyEvent.VK_DELETE == keyCode) {
            this.updateActionStates();
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(null);
            }
        }
    }


}
