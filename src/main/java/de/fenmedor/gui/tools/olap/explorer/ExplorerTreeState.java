/*
 * Holds the explorer's JTree, its DefaultTreeModel and the favorites folder node. getFavoritesNode
 * returns null until addFavoritesNode has created the localized folder and appended it to the
 * given root.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.i18n.I18N;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ExplorerTreeState {
        private FolderNode favoritesNode;
		private final DefaultTreeModel model;
        private final JTree tree;

        public ExplorerTreeState(JTree tree, DefaultTreeModel model) {
            this.model = model;
            this.tree = tree;
        }

        public void addFavoritesNode(DefaultMutableTreeNode root) {
            favoritesNode = new FolderNode(I18N.get("GUI").getString("FavoriteCubes.favoriteCubes"), true);
            root.add(favoritesNode);
        }

        public JTree getTree() {
            return tree;
        }

        public DefaultTreeModel getModel() {
            return model;
        }

        public FolderNode getFavoritesNode() {
            return favoritesNode;
        }
    }
