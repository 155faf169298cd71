/*
 * Toggle action for favourite-cube view: starts from the stored setting and, on each click, saves
 * the new toggle state and switches the explorer's tree model.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.ToggleAction;
import de.fenmedor.ModelerSettings;

import java.awt.event.ActionEvent;

public class SwitchTreeAction extends ToggleAction {

    private final OlapExplorerTool explorerTool;

    public SwitchTreeAction(OlapExplorerTool explorerTool) {
        super("OlapExplorerTool.switchTree", ModelerSettings.isOlapFavoriteCubes());
        this.explorerTool = explorerTool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The superclass call comes first, because isSelected below must read the state after the
        // toggle.
        super.actionPerformed(e);
        ModelerSettings.setOlapFavoriteCubes(isSelected());
        explorerTool.switchTreeModel();
    }
}
