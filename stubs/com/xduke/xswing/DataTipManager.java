// Stand-in for the xswing DataTips library (com.xduke.xswing): not served from Maven Central; only the members this program calls.
package com.xduke.xswing;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

/**
 * Shows the full text of a tree row as tool tip when the row is cut off by the visible part of
 * the tree.
 */
public class DataTipManager {

    private static final DataTipManager INSTANCE = new DataTipManager();

    private DataTipManager() {
    }

    public static DataTipManager get() {
        return INSTANCE;
    }

    public void register(final JTree tree) {
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                tree.setToolTipText(tipFor(tree, e.getX(), e.getY()));
            }
        });
    }

    /**
     * @return the text of the row at x, y if it does not fit into the visible part, else null
     */
    static String tipFor(JTree tree, int x, int y) {
        TreePath path = tree.getPathForLocation(x, y);
        if (path == null) {
            return null;
        }
        Rectangle row = tree.getPathBounds(path);
        Rectangle visible = tree.getVisibleRect();
        if (row == null || visible.contains(row)) {
            return null;
        }
        int index = tree.getRowForPath(path);
        return tree.convertValueToText(path.getLastPathComponent(), tree.isRowSelected(index),
                tree.isExpanded(path), tree.getModel().isLeaf(path.getLastPathComponent()), index, false);
    }
}
