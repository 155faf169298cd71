/*
 * Toggle action whose selected state starts from the favorites setting. On each action it stores
 * isSelected, read after super.actionPerformed, as that setting. It then asks the explorer tool to
 * switch its tree model.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;

import java.awt.event.ActionEvent;

public class OlapSwitchTreeAction extends BaseAction {

  private final OlapExplorerTool explorerTool;

  public OlapSwitchTreeAction(OlapExplorerTool explorerTool) {
    super("OlapExplorerTool.switchTree", ModelerSettings.isOlapFavoriteCubes());
    this.explorerTool = explorerTool;
  }

  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    ModelerSettings.setOlapFavoriteCubes(isSelected());
    explorerTool.switchTreeModel();
  }

}
