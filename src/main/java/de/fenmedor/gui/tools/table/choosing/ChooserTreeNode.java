/*
 * A tree node with a passive flag: while passive it allows no children and reports itself
 * selected.
 */
package de.fenmedor.gui.tools.table.choosing;

import de.fenmedor.gui.trees.SelectableTreeNode;

public class ChooserTreeNode extends SelectableTreeNode {
    private boolean passive = false;

    public ChooserTreeNode(Object userObject) {
        super(userObject);
        updateLabel();
    }

    public void setPassive(boolean passive){
        this.passive = passive;
    }

    public boolean isPassive(){
        return passive;
    }

    @Override
    public boolean getAllowsChildren() {
        return !isPassive();
    }

    @Override
    public boolean isSelected() {
        // While passive, the inherited selection state is ignored, so deselecting the node has no
        // visible effect.
        return isPassive() || super.isSelected();
    }
}
