/*
 * Toggle action whose state starts from and is written back to the stored hierarchy-mode setting,
 * followed by a tree refresh of the owning tool.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.ToggleAction;

import java.awt.event.ActionEvent;

public class HierarchyAction extends ToggleAction {

  private OlapExplorerTool tool;

  public HierarchyAction(OlapExplorerTool tool) {
    super("OlapExplorerTool.hierarchy", AppSettings.isHierarchyMode());
    this.tool = tool;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The superclass handler runs first; the value of isSelected is then stored and the tool's
    // tree is rebuilt.
    super.actionPerformed(e);
    AppSettings.setHierarchyMode(isSelected());
    tool.refreshTree();
  }
}
