/*
 * Toggles the link between explorer and model, keeping its state in settings. Switching it on
 * makes the tool reveal the current selection at once; switching it off only stores the setting.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;

import java.awt.event.ActionEvent;

public class LinkAction extends BaseAction {
	private ModelExplorerTool tool;

	public LinkAction(ModelExplorerTool t) {
		super("explorer.link", ModelerSettings.isLinkExplorerAndModel());
		tool = t;
	}

	public void actionPerformed(ActionEvent ev) {
		super.actionPerformed(ev);
		boolean link = isSelected();
		ModelerSettings.setLinkExplorerAndModel(link);
		if (link) {
			tool.revealSelection(true);
		}
	}
}
