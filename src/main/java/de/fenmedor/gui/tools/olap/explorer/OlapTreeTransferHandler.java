/*
 * Turns the selected element nodes of an OLAP explorer tree into transferable text. For each
 * selected node holding a Palo Element, it finds the nearest Cube above it and builds a path with
 * Olap.buildPath, ending each path with '#'. The joined paths are returned together with an "OLAP"
 * tag. The import and export-result hooks are empty.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.swing.StringTransferHandler;
import de.fenmedor.methods.olap.Olap;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;
import org.palo.api.Element;

public class OlapTreeTransferHandler extends StringTransferHandler {

    @Override
    protected String[] getTransferStrings(JComponent comp) {

        if(comp instanceof JTree) {
            JTree tree = (JTree) comp;
            StringBuffer sb = new StringBuffer();
            TreePath[] selectionPaths = tree.getSelectionPaths();
            // getSelectionPaths returns null when nothing is selected, so nothing is exported then.
            if(selectionPaths == null) {
                return null;
            }
            for(int i = 0; i < selectionPaths.length; i++) {
                TreePath tp = selectionPaths[i];
                // Every selected node must be an OlapExplorerNode; nodes that do not hold an
                // Element, such as cubes, add nothing.
                OlapExplorerNode n = (OlapExplorerNode) tp.getLastPathComponent();
                Object o = n.getUserObject();
                if(o instanceof Element) {
                    Element e = (Element) o;
                    Cube c = findCubeAncestor(n);
                    // Two selected elements give "p1#p2#", with a trailing separator.
                    sb.append(Olap.buildPath(c,e) + "#");
                }
            }
            String s = sb.toString();
            // The buffer is empty when no element was selected, so null is returned and nothing is
            // exported.
            if(s.length()>0) {
                return new String[]{"OLAP", s};
            }
        }

        return null;
    }

    /**
     * Element nodes must sit below a cube node, otherwise an IllegalStateException is thrown.
     */
    private Cube findCubeAncestor(OlapExplorerNode n) {
        // The search starts at the parent and ends after the root, whose parent is null.
        while((n=(OlapExplorerNode) n.getParent())!=null) {
            Object o = n.getUserObject();

            if(o instanceof Cube) {
                return (Cube) o;
            }
        }
        throw new IllegalStateException("Illegal Palo Database Structure");
    }

    @Override
    protected void importStrings(JComponent comp, String str) {
    }

    @Override
    protected void handleExportResult(JComponent comp, boolean exported) {
    }
}
