package de.fenmedor.gui.tools.cld;

import de.fenmedor.AppUtils;
import de.fenmedor.gui.util.MouseUtils;
import de.fenmedor.model.elems.ModelElement;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphModel;

/**
 * Handles mouse events on the tree graph so that context clicks open menus instead of selecting. A
 * context click on empty space is forced to this handler and, on release, shows the tool's popup
 * menu. A context click on a vertex offers to show the cause tree or the use tree rooted at that
 * element, leaving out the view already shown. Drag and move events are ignored, so no marquee is
 * drawn.
 */
class TreeControl$2 extends BasicMarqueeHandler {
	
	final TreeControl outer;
	
	TreeControl$2(final TreeControl outer) {
		super();
		this.outer = outer;
	}
	
	public boolean isForceMarqueeEvent(MouseEvent e) {
		if (MouseUtils.isContextClick(e)) {
			DefaultGraphCell c =
				(DefaultGraphCell) outer.graph.getFirstCellForLocation(
					e.getX(),
					e.getY());
			GraphModel model = outer.graph.getModel();
			// Empty space, where c is null, also passes this test, which lets mouseReleased show
			// the tool's menu.
			if (!model.isEdge(c) && !model.isPort(c)) {
				return true;
			}
			return false;
		}
		return super.isForceMarqueeEvent(e);
	}
	
	public void mouseDragged(MouseEvent e) {
	}
	
	public void mouseMoved(MouseEvent e) {
	}
	
	public void mouseReleased(MouseEvent e) {
		if ((DefaultGraphCell) outer.graph.getFirstCellForLocation(
				e.getX(),
				e.getY())
			== null) {
			if (MouseUtils.isContextClick(e)) {
				outer.tool.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {
		DefaultGraphCell c =
			(DefaultGraphCell) outer.graph.getFirstCellForLocation(
				e.getX(),
				e.getY());
		GraphModel model = outer.graph.getModel();
		if (MouseUtils.isContextClick(e)
			&& (!model.isEdge(c) && !model.isPort(c))
			&& (c != null)) {
			JPopupMenu ppopo = new JPopupMenu();
			ModelElement me = (ModelElement) c.getUserObject();
			// Elements without a project are only logged and get no menu.
			if (me == null || me.getProject() == null) {
				outer.logger.finer(me + "must be a subsystem!");
				return;
			}
			// The cause tree entry is left out when the tree is already rooted at this element
			// with direction 2, and the use tree entry when it is rooted there with direction 1.
			if (!(outer.paintStrategy.getRoot() == me
				&& outer.paintStrategy.getDirection() == 2)) {
				ppopo.add(new ShowCauseTreeAction(this, "TreeTool.showCauseTree", me));
			}
			if (!(outer.paintStrategy.getRoot() == me
				&& outer.paintStrategy.getDirection() == 1)) {
				ppopo.add(new ShowUseTreeAction(this, "TreeTool.showUseTree", me));
			}
			
			ppopo.show(outer.graph, e.getX(), e.getY());
			// Consuming the event keeps it from further handling once the menu is shown.
			e.consume();
		} else {
			super.mousePressed(e);
		}
	}
}
