/*
 * Shows a context menu for a simcockpit tree node at a given point and ignores key presses.
 * handleMove finds the node under the point, builds a new popup menu and shows it there, and
 * addPopupItems fills that menu from the action registry according to whether the node holds a
 * Scenario or a SimCockpit.
 */
package de.fenmedor.gui.tools.explorer.simcockpits;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.explorer.ElementNode2;
import de.fenmedor.gui.tools.explorer.TreeKeyHandler;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Popup menu handler of the simcockpit tree/explorer
 *  
 */
public class SimCockpitExplorerMenuHandler extends TreeKeyHandler
{

  /**
   * 
   * @param tree
   *            JTree
   * @param sheet
   *            ScreenState2
   */
  public SimCockpitExplorerMenuHandler(JTree tree, ScreenState2 sheet)
  {
    // tree and sheet are inherited fields, and handleMove and addPopupItems both read them.
    this.tree = tree;
    this.sheet = sheet;
  }

  @Override
  public void handleKeyPressed(KeyEvent e)
  {
  }

  @Override
  public void handleMove(int x, int y)
  {
    TreePath path = tree.getPathForLocation(x, y);
    // A point with no tree path under it shows no menu.
    if (path == null)
      return;

    ElementNode2 node = (ElementNode2) path.getLastPathComponent();
    if (node != null)
    {
      // A new menu is built on each call, so items from earlier calls never pile up.
      JPopupMenu menu = new JPopupMenu();
      addPopupItems(node, menu, x, y);
      menu.show(tree, x, y);
    }
  }

  /**
   * Scenarios get: open simcockpit
   * 
   * simcockpits get: open, open below, close, delete, rename
   * 
   * @param selectedElementNode
   *            ElementNode2
   */
  void addPopupItems(ElementNode2 selectedElementNode, JPopupMenu menu,
                            int x, int y)
  {
    IActionRegistry actionRegistry = sheet.getActionRegistry();
    Object userObject = selectedElementNode.getUserObject();

    if (userObject instanceof Scenario)
    {
      // A Scenario gets the open action as the registry returns it, with no arguments added.
      IDecisiveAction action = actionRegistry
          .getAction("SimCockpitTool.openSimcockpit");
      menu.add(action);
    }
    if (userObject instanceof SimCockpit)
    {
     	// The parent node's user object, the host, is the argument for opening this cockpit, so
     	// the parent must be an ElementNode2.
     	ElementNode2 parent = (ElementNode2) selectedElementNode.getParent();
    	Object host = parent.getUserObject();
      
    	IDecisiveAction action = actionRegistry.getAction("SimCockpitTool.openSimcockpit");
      menu.add(action.withArguments(new Object[] { host }));
      
      action = actionRegistry
          .getAction("SimCockpitTool.openSimcockpitBelow");
      // "Open below" takes the cockpit itself as its argument, not its host.
      menu.add(action.withArguments(new Object[] { userObject }));
      
      sheet.getMethods().findTool("SimCockpitTool");
      
      SimCockpit cockpit = (SimCockpit) userObject;
      action = actionRegistry
          .getAction("SimCockpitTool.closeSimcockpit");
      // For close and delete, the cockpit is set as a value on the action returned by the registry
      // rather than on a withArguments copy.
      action.putValue("selectedAbstraction", cockpit);
      menu.add(action);

      action = actionRegistry.getAction("SimCockpitTool.deleteSimcockpit");
      action.putValue("selectedAbstraction", cockpit);
      menu.add(action);

      action = actionRegistry
          .getAction("SimCockpitTool.rename");
     // Rename receives the mouse coordinates as arguments, and the cockpit is set on this copy.
     action = action.withArguments(new Object[] { new Integer(x),
          new Integer(y) });
      action.putValue("selectedAbstraction", cockpit);

      menu.add(action);

    }
  }

}
