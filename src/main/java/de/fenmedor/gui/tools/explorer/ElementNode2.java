package de.fenmedor.gui.tools.explorer;

import java.awt.Color;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an explorer tree that holds a model element and the colour its text is drawn in.
 */
public abstract class ElementNode2 extends DefaultMutableTreeNode {

    protected ElementNode2(Object userObject) {
        super(userObject);
    }

    /** The node's colour. */
    public abstract Color getColor();

    /** The colour the tree draws the node's text in: the node's colour. */
    public Color getTextColor() {
        // Subclasses can give the text a colour other than the node's by overriding this.
        return getColor();
    }
}
