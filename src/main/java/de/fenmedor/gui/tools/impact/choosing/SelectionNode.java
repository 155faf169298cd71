/*
 * Tree node for the factor selection tree that always starts out as not selectable.
 */
package de.fenmedor.gui.tools.impact.choosing;

import de.fenmedor.gui.tools.HideableTreeNode;

/**
 * Knoten im Auswahlbaum der Faktoren.
 */

class SelectionNode extends HideableTreeNode
{
    public SelectionNode(Object userObject)
    {
        super(userObject);
        // Runs after the superclass constructor, so it overrides any selectability that
        // constructor sets.
        setSelectable(false);
    }
}
