/*
 * Toggles the explorer's hierarchy mode. The action starts in the state stored in settings; on
 * each use it stores isSelected() back there and makes the tool rebuild its shown elements.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;

import java.awt.event.ActionEvent;

public class HierarchyAction extends BaseAction {
    private ModelExplorerTool tool;

    public HierarchyAction(ModelExplorerTool t) {
        super("explorer.hierarchy",
                ModelerSettings.isModelExplorerHierarchyMode());
        tool = t;
    }

    public void actionPerformed(ActionEvent ev) {
        super.actionPerformed(ev);
        ModelerSettings.setModelExplorerHierarchyMode(isSelected());
        tool.refreshShownElements();
    }
}
