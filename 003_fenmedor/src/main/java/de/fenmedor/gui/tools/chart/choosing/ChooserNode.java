package de.fenmedor.gui.tools.chart.choosing;

import de.fenmedor.gui.tools.HideableTreeNode;

/**
 * Tree node for the chooser; initNode runs right after the user object is set.
 */
class ChooserNode extends HideableTreeNode
{

    public ChooserNode(Object obj)
    {
        super(obj);
        initNode();
    }

}
