package de.fenmedor.gui.tools.olap.explorer;

import javax.swing.JLabel;

/**
 * The text label of a tree row: it knows the node's object and whether the row is selected or has
 * the focus, and paints itself accordingly.
 */
public abstract class NodeLabel extends JLabel {

    /**
     * The subclass decides how the object is shown; setSelected and setFocused only pass on the
     * row state.
     */
    public abstract void setNodeObject(Object userObject);

    public abstract void setSelected(boolean selected);

    public abstract void setFocused(boolean focused);
}
