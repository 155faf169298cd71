/*
 * Drag export for the OLAP explorer tree. It turns the selected element nodes, and level nodes
 * whose dimension type is 1, into encoded keys. Each key ends with a caret, and the result is
 * returned as the pair "OLAP" and the key string. Element keys need the cube found above the node
 * in the tree.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.swing.StringTransferHandler;
import de.fenmedor.methods.olap.Olap;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.impl.Level;

public class OlapTransferHandler extends StringTransferHandler {

    private final Olap olap;

    OlapTransferHandler(Olap olap) {
        this.olap = olap;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected String[] getTransferStrings(JComponent exportComponent) {
        // Components that are not trees export nothing.
        if (exportComponent instanceof JTree) {
            JTree tree = (JTree) exportComponent;
            StringBuffer buf = new StringBuffer();

            TreePath[] selectedPaths = tree.getSelectionPaths();

            // getSelectionPaths returns null when nothing is selected, so nothing is exported then.
            if (selectedPaths == null) {
                return null;
            }

            for (TreePath treePath : selectedPaths) {
                // Each selected node is cast to ExplorerTreeNode.
                ExplorerTreeNode node = (ExplorerTreeNode) treePath.getLastPathComponent();

                Object dobj = node.getUserObject();

                if (dobj instanceof Element) {
                    Element element = (Element) dobj;
                    Cube cube = findCube(node);
                    // The key is built from the cube found by walking up the tree, the element and
                    // the node's icon path.
                    String elementName = olap.encodeElementKey(cube, element, node.getIconPath());

                    // Each key is followed by a caret, so two elements give "k1^k2^".
                    buf.append(elementName + "^");
                } else if (dobj instanceof Level) {
                    Level lvl = (Level) dobj;
                    Dimension dim = lvl.getHierarchy().getDimension();
                    Cube cube = dim.getCube();

                    // Levels of other dimension types add nothing to the export.
                    if (dim.getDimType() == 1) {
                        String lvlName = olap.encodeLevelKey(cube, lvl);

                        buf.append(lvlName + "^");
                    }
                }
            }

            String strData = buf.toString();

            // A selection with no exportable node exports nothing.
            if (strData.length() > 0) {
                return new String[]{"OLAP", strData};
            } else {
                return null;
            }
        }

        return null;
    }

    private Cube findCube(ExplorerTreeNode node) {
        for (;;) {
            // Walks up the parents until a node holds a Cube.
            node = (ExplorerTreeNode) node.getParent();

            if (node == null) {
                // Reaching the top of the tree without finding a cube throws.
                throw new IllegalStateException("Illegal OLAP Database Structure");
            }

            Object obj = node.getUserObject();

            if (obj instanceof Cube) {
                return (Cube) obj;
            }
        }

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void setImportedText(JComponent root, String data) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onExportDone(JComponent root, boolean success) {
    }
}
