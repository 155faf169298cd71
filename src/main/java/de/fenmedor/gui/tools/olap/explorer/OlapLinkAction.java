/*
 * Toggle action created with the current Palo–model link setting. When performed, it stores its
 * new selected state in ModelerSettings and lets the explorer scroll to the current diagram
 * selection.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;

import java.awt.event.ActionEvent;

public class OlapLinkAction extends BaseAction {
    private OlapExplorerTool explorer;

    public OlapLinkAction(OlapExplorerTool tool) {
        super("OlapExplorerTool.link", ModelerSettings.isLinkPaloAndModel());
        this.explorer = tool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        ModelerSettings.setLinkPaloAndModel(isSelected());
        explorer.scrollToSelection();
    }
}
