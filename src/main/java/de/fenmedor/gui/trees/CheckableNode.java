package de.fenmedor.gui.trees;

/**
 * Tree node with a check box.
 */
public class CheckableNode extends SelectableTreeNode {

    public CheckableNode() {
        super();
    }

    public CheckableNode(Object userObject) {
        super(userObject);
    }

    /**
     * @return whether the node is checked (fully, with all its children)
     */
    public boolean isChecked() {
        // A node checked in only part of its subtree reports false.
        return isFullySelected();
    }
}
