/*
 * Handles mouse input on a JGraph tree view. Context clicks on empty space open the tree tool's
 * popup menu, while context clicks on a vertex open a menu that switches the given TreeControl to
 * the clicked element's cause tree or use tree. isForceMarqueeEvent claims context clicks that do
 * not land on an edge or port, so this handler's press and release methods receive them, and drag
 * and move are turned into no-ops. setGraphNode must be called before the first context click on a
 * vertex, because mousePressed reads graphNode to decide which entries to offer.
 */
package de.fenmedor.gui.tools.cld.support;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.gui.tools.cld.TreeControl;
import de.fenmedor.gui.tools.cld.TreeTool;
import de.fenmedor.gui.util.MouseEvents;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.GraphNode;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;

import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphModel;

public class SubsystemMarqueeHandler extends BasicMarqueeHandler {
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    private TreeTool treeTool;
    private JGraph graph;
    /**
     * Node currently shown; its element and kind decide which menu entries are left out.
     */
    private GraphNode graphNode;
    private TreeControl treeControl;

    public SubsystemMarqueeHandler(TreeTool treeTool, TreeControl control, JGraph graph) {
        this.treeTool = treeTool;
        this.treeControl = control;
        this.graph = graph;
    }

    public void setGraphNode(GraphNode graphNode) {
        this.graphNode = graphNode;
    }

    @Override
    public boolean isForceMarqueeEvent(MouseEvent e) {
        /**
         * Right Click is used for the context menu, so we do allow to create a
         * marquee event if it is a right click
         */
        if (MouseEvents.isContextClick(e)) {
            // Edges and ports stay with the graph's own handling; other context clicks are forced
            // into this handler.
            DefaultGraphCell dgc = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
            GraphModel gm = graph.getModel();
            if (gm.isEdge(dgc) || gm.isPort(dgc)) {
                return false;
            }
            return true;
        }
        return super.isForceMarqueeEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        DefaultGraphCell dgc = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
        // Only empty space gets the tool-wide popup; vertex menus are built in mousePressed.
        if (dgc == null && MouseEvents.isContextClick(e)) {
            /**
             * Do not start context menu on top of any port or node.
             */
            treeTool.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        DefaultGraphCell dgc = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
        GraphModel gm = graph.getModel();
        // Only a context click on a vertex builds the element menu; every other press goes to the
        // base handler.
        if (MouseEvents.isContextClick(e) && !gm.isEdge(dgc) && !gm.isPort(dgc) && dgc != null) {
            JPopupMenu menu = new JPopupMenu();
            final Element2 modelElement = (Element2) dgc.getUserObject();
            // Cells whose user object is null or has no project get no menu, and the press is
            // returned without being consumed.
            if (modelElement == null || modelElement.getProject() == null) {
                logger.finer("" + modelElement + " must be a subsystem!");
                return;
            }
            // The cause-tree entry is left out only when graphNode already holds this same element
            // with kind 2; the use-tree entry below uses kind 1 in the same way.
            if (graphNode.getElement() != modelElement || graphNode.getKind() != 2) {
                menu.add(new ArgumentAction("TreeTool.showCauseTree") {

                    // Retitles the enclosing window, which must be a JDialog, then replaces the
                    // control's abstraction with the {element, causeTree} array; failures go to
                    // the error handler rather than propagating.
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((JDialog) treeControl.getPresentation().getTopLevelAncestor())
                                .setTitle(I18N.get("GUI").getString("TreeTool.causetree_for_{0}.TITLE", modelElement));
                        try {
                            treeControl.setAbstraction(new Object[] {
                                    modelElement, "causeTree" });
                        } catch (Exception ex) {
                            LogConfigurator.getErrorHandler().systemError("TreeControl.error",
                                    "TreeTool.showCauseTree", ex);
                        }
                    }
                });
            }
            if (graphNode.getElement() != modelElement || graphNode.getKind() != 1) {
                menu.add(new ArgumentAction("TreeTool.showUseTree") {

                    // Same steps as the cause-tree entry, with the use-tree title and the useTree
                    // marker.
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((JDialog) treeControl.getPresentation().getTopLevelAncestor())
                                .setTitle(I18N.get("GUI").getString("TreeTool.usetree_for_{0}.TITLE", modelElement));
                        try {
                            treeControl.setAbstraction(new Object[] {
                                    modelElement, "useTree" });
                        } catch (Exception ex) {
                            LogConfigurator.getErrorHandler().systemError("TreeControl.error_in_{0}", "TreeTool.showUseTree", ex);
                        }
                    }
                });
            }
            menu.show(graph, e.getX(), e.getY());
            e.consume();
        } else {
            super.mousePressed(e);
        }
    }

    /**
     * Empty overrides stop the base marquee handler from doing anything on drag or move.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

}
