package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.trees.SelectableTreeNode;

public class FlaggedTreeNode extends SelectableTreeNode {

    /**
     * A second selection flag kept next to the one inherited from SelectableTreeNode.
     */
    private boolean selected2;

    public FlaggedTreeNode( final Object userObject ) {
        super( userObject );
    }

    public boolean isSelected2() {
        return selected2;
    }

    public void setSelected2( final boolean selected ) {
        this.selected2 = selected;
    }

}
