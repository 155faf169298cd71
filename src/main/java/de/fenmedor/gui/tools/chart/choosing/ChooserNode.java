package de.fenmedor.gui.tools.chart.choosing;

import de.fenmedor.gui.tools.HideableTreeNode;

/**
 * Tree node for the chooser; nodes start not selectable; the tool makes chosen ones selectable.
 */
public class ChooserNode extends HideableTreeNode
{
    /** Whether the node offers a check box of its own. */
    private boolean checkable;

    public ChooserNode(Object obj)
    {
        super(obj);
        setSelectable(false);
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

}
