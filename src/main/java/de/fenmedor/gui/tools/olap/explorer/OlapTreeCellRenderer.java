/*
 * Tree cell renderer that dims the icon panel and label of FlaggedTreeNode values whose isEnabled
 * is false before the base renderer paints them.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.trees.TreeNodeRenderer;

import java.awt.Component;

import javax.swing.JTree;

public class OlapTreeCellRenderer extends TreeNodeRenderer {
    OlapTreeCellRenderer() {
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Other values skip this block, so their enabled state is not set here.
        if (value instanceof FlaggedTreeNode) {
            FlaggedTreeNode node = (FlaggedTreeNode) value;
            iconPanel.setEnabled(node.isEnabled());
            label.setEnabled(node.isEnabled());
        }
        
        return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
}
