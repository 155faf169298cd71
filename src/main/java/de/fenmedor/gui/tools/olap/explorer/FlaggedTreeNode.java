/*
 * Extends SelectableTreeNode with one extra boolean, enabled, which starts false and is only
 * changed through setEnabled.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.trees.SelectableTreeNode;

public class FlaggedTreeNode extends SelectableTreeNode {

    private boolean enabled;

    public FlaggedTreeNode( final Object userObject ) {
        super( userObject );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( final boolean selected ) {
        this.enabled = selected;
    }

}
