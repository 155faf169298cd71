/*
 * Builds the right-click menu for the cockpit explorer tree. showPopup finds the tree node under
 * the given point, and fillMenu adds actions looked up by key in the screen state's action
 * registry. A scenario node gets only the open action. A cockpit node gets open, open-below,
 * close, delete and rename, and the cockpit is stored under "selectedAbstraction" on close, delete
 * and rename. The constructor sets the tree and screen state that both methods read.
 */
package de.fenmedor.gui.tools.explorer.simcockpits;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.explorer.ModelElementNode;
import de.fenmedor.gui.tools.explorer.PopupMenuHandler;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class SimCockpitContextMenu extends PopupMenuHandler {

	public SimCockpitContextMenu(JTree tree, ScreenState2 context) {
		this.tree = tree;
		this.screenState = context;
	}

	@Override
	public void handleKey(KeyEvent ke) {
		return;
	}

	@Override
	public void showPopup(int posx, int posy) {

		// getPathForLocation returns null when the point is not on a row, for example a click on
		// empty space below the last node, so no menu appears.
		TreePath tp = tree.getPathForLocation(posx, posy);
		if (tp == null)
			return;

		ModelElementNode node = (ModelElementNode) tp.getLastPathComponent();

		if (node == null)
			return;

		JPopupMenu menu = new JPopupMenu();
		fillMenu(node, menu, posx, posy);
		menu.show(tree, posx, posy);
	}

	/**
	 * The popup coordinates are passed through only so the rename action can receive them as
	 * arguments.
	 */
	void fillMenu(ModelElementNode node, JPopupMenu menu, int posx, int posy) {
		IActionRegistry registry = screenState.getActionRegistry();

		Object userObject = node.getUserObject();

		if (userObject instanceof Scenario) {
			menu.add(registry.getAction("SimCockpitTool.openSimcockpit"));
		}

		if (userObject instanceof SimCockpit) {

			ModelElementNode parent = (ModelElementNode) node.getParent();
			Object parentOfNode = parent.getUserObject();
			IDecisiveAction action = registry.getAction("SimCockpitTool.openSimcockpit");
			// The open action gets the parent node's user object as its argument, while open-below
			// gets the cockpit itself.
			menu.add(action.withArguments(new Object[] { parentOfNode }));
			menu.add(registry.getAction("SimCockpitTool.openSimcockpitBelow").withArguments(new Object[] { userObject }));

			screenState.getMethods().findTool("SimCockpitTool");

			IDecisiveAction close = registry.getAction("SimCockpitTool.closeSimcockpit");
			// Close, delete and rename find their target under the "selectedAbstraction" key
			// instead of through arguments.
			close.putValue("selectedAbstraction", userObject);
			menu.add(close);
			
			IDecisiveAction delete = registry.getAction("SimCockpitTool.deleteSimcockpit");
			delete.putValue("selectedAbstraction", userObject);
			menu.add(delete);

			IDecisiveAction renamecockpit = registry.getAction("SimCockpitTool.rename")
					.withArguments(new Object[] { posx, posy });
			renamecockpit.putValue("selectedAbstraction", userObject);
			menu.add(renamecockpit);
			
		}
	}
}
