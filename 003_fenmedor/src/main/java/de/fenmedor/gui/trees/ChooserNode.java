package de.fenmedor.gui.trees;

/**
 * Node of a {@link ChooserTree} for a model element, labelled with the element's display name.
 * Only nodes made checkable can be checked by the user.
 */
public class ChooserNode extends SelectableTreeNode {

    private boolean checkable;

    public ChooserNode(Object userObject) {
        super(userObject);
        updateLabel();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable;
    }
}
