/*
 * Toggle action that starts from the stored link-Palo-and-model setting, writes the new state back
 * to the setting when toggled and then makes the tool scroll to its selection.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.ToggleAction;

import java.awt.event.ActionEvent;

public class OlapExplorerLinkAction extends ToggleAction {
    private OlapExplorerTool tool;

    public OlapExplorerLinkAction(OlapExplorerTool tool) {
        super("OlapExplorerTool.link", ModelerSettings.isLinkPaloAndModel());
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The superclass handler runs first, so isSelected already reflects the new state when it
        // is stored.
        super.actionPerformed(ev);
        ModelerSettings.setLinkPaloAndModel(isSelected());
        tool.scrollToSelection();
    }
}
