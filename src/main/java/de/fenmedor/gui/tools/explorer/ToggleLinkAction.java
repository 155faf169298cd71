/*
 * A toggle action tied to the stored setting that links the explorer and the model: it starts in
 * that setting's state, writes each new checked state back to it, and reveals the explorer's
 * selection when linking is turned on.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.ToggleAction;

import java.awt.event.ActionEvent;

public class ToggleLinkAction extends ToggleAction {

	private ModelExplorerTool explorerTool;

	public ToggleLinkAction(ModelExplorerTool explorerTool) {
		super("explorer.link", ModelerSettings.isLinkExplorerAndModel());
		this.explorerTool = explorerTool;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The base toggle handling runs first, and isChecked is read only after it.
		super.actionPerformed(e);
		boolean linkOn = isChecked();
		ModelerSettings.setLinkExplorerAndModel(linkOn);
		if (linkOn)
			explorerTool.revealSelection(true);
	}

}
