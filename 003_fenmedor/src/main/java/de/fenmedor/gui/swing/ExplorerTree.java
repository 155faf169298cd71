package de.fenmedor.gui.swing;

import javax.swing.tree.TreeModel;

/**
 * Tree of the explorers; the name they use for {@link DecisiveTree}.
 */
public class ExplorerTree extends DecisiveTree {

    public ExplorerTree(TreeModel model) {
        super(model);
    }
}
