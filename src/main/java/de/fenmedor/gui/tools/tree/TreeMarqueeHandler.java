/*
 * Routes mouse input on the tree graph so that right-clicks and popup triggers open context menus
 * instead of starting a marquee selection. A press first goes through showContextMenu. For a
 * right-click on a vertex whose element belongs to a project, it builds a menu that switches the
 * tree control to that element's cause tree or use tree, leaving out the tree that selectionState
 * says is already shown. A right-click release over empty space shows the tool's own popup menu
 * instead. selectionState is set from outside and must be non-null before a menu for such a cell
 * can be built.
 */
package de.fenmedor.gui.tools.tree;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.TreeNode2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.util.LogConfigurator;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;

import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphModel;

public class TreeMarqueeHandler extends BasicMarqueeHandler {

    /**
     * The logger is named after the package, so the finer message below follows the package's
     * logging configuration.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    private TreeTool treeTool;
    private JGraph graph;
    /**
     * Element and direction of the tree on screen, set through setSelectionState; showContextMenu
     * compares it with the clicked element to hide the entry for the tree already displayed.
     */
    private TreeNode2 selectionState;
    private TreeControl treeControl;

    public TreeMarqueeHandler(TreeTool thetreeTool, TreeControl theTreeControl, JGraph t) {
        treeTool = thetreeTool;
        treeControl = theTreeControl;
        graph = t;
    }


    public void setSelectionState(TreeNode2 aSelectionState) {
        selectionState = aSelectionState;
    }

    /**
     * Returning true makes JGraph hand the event to this marquee handler. Right-clicks are claimed
     * unless the top cell at the point is an edge or port, so right-clicks on vertices and on
     * empty space reach mousePressed; other events keep the base decision.
     */
    public boolean isForceMarqueeEvent(MouseEvent e) {
        if (MouseUtilities.isPopupOrRightClick(e)) {
            DefaultGraphCell cell = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
            GraphModel model = graph.getModel();

            if (model.isEdge(cell) || model.isPort(cell)) return false;

            return true;
        }

        return super.isForceMarqueeEvent(e);
    }

    /**
     * The base drag handling is replaced by nothing, so no marquee is dragged out through this
     * handler.
     */
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Only a right-click released over empty space shows the tool-wide menu; right-clicks on
     * vertices get their menu in showContextMenu on press.
     */
    public void mouseReleased(MouseEvent e) {
        DefaultGraphCell cell = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
        if (cell == null && MouseUtilities.isPopupOrRightClick(e)) {
            treeTool.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Without a context menu, a press on empty space clears the selection before the base handler
     * runs, so clicking the background deselects everything.
     */
    public void mousePressed(MouseEvent e) {
        if (!showContextMenu(e)) {
            DefaultGraphCell cell = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
            if (cell == null) {
                graph.setSelectionCells(new Object[0]);
            }
            super.mousePressed(e);
        }
    }

    /**
     * Returns true only when a cell menu was shown and the event consumed; false tells
     * mousePressed to go on with normal handling. A right-click on a vertex whose element is null
     * or has no project logs and returns false.
     */
    boolean showContextMenu(MouseEvent e) {
        DefaultGraphCell cell = (DefaultGraphCell) graph.getFirstCellForLocation(e.getX(), e.getY());
        GraphModel model = graph.getModel();

        // Only vertices qualify; edges, ports and empty space, where cell is null, end in return
        // false.
        if (MouseUtilities.isPopupOrRightClick(e) && !(model.isEdge(cell) || model.isPort(cell)) && cell != null) {
            JPopupMenu menu = new JPopupMenu();
            final Element2 element = (Element2) cell.getUserObject();

            if (element != null && element.getProject() != null) {
                // direction 2: the cause tree of this element is already shown
                if (!(selectionState.getElement() == element && selectionState.getDirection() == 2)) {

                    // The two entries exclude each other at most once: if selectionState holds
                    // element X with direction 2 and X is clicked, only the use tree entry is
                    // added, so the menu always has at least one item.
                    menu.add(new AbstractDecisiveAction("TreeTool.showCauseTree") {
                        public void actionPerformed(ActionEvent e) {
                            // The title is set on the enclosing Frame or Dialog before the
                            // abstraction changes; errors from setAbstraction are reported to the
                            // error handler instead of escaping the Swing event.
                            String title = I18N.get("GUI").getString("TreeTool.causetree_for_{0}.TITLE", element);
                            Container container = treeControl.getPresentation().getTopLevelAncestor();
                            if (container instanceof Frame) {
                                ((Frame) container).setTitle(title);
                            } else if (container instanceof Dialog) {
                                ((Dialog) container).setTitle(title);
                            }
                            try {
                                treeControl.setAbstraction(new Object[]{element, "causeTree"});
                            } catch (Exception exc) {
                                LogConfigurator.getErrorHandler().systemError("TreeControl.error", "TreeTool.showCauseTree", exc);
                            }
                        }
                    });
                }

                // direction 1: the use tree of this element is already shown
                if (!(selectionState.getElement() == element && selectionState.getDirection() == 1)) {
                    menu.add(new AbstractDecisiveAction("TreeTool.showUseTree") {
                        public void actionPerformed(ActionEvent e) {
                            String title = I18N.get("GUI").getString("TreeTool.usetree_for_{0}.TITLE", element);
                            Container container = treeControl.getPresentation().getTopLevelAncestor();
                            if (container instanceof Frame) {
                                ((Frame) container).setTitle(title);
                            } else if (container instanceof Dialog) {
                                ((Dialog) container).setTitle(title);
                            }
                            try {
                                treeControl.setAbstraction(new Object[]{element, "useTree"});
                            } catch (Exception exc) {
                                LogConfigurator.getErrorHandler().systemError("TreeControl.error_in_{0}", "TreeTool.showUseTree", exc);
                            }
                        }
                    });
                }

                // The clicked cell is selected so the menu visibly belongs to it; consuming the
                // event stops further processing of this press.
                graph.setSelectionCells(new Object[]{cell});
                menu.show(graph, e.getX(), e.getY());
                e.consume();
            } else {
                logger.finer(element + " must be a subsystem!");
                return false;
            }
           return true;
        }
        return false;
    }
}
