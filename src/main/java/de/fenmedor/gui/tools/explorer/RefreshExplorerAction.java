package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.ArgumentAction;

import java.awt.event.ActionEvent;

/**
 * This action refreshes the model explorer.
 */
public class RefreshExplorerAction extends ArgumentAction {

	private ModelExplorerTool tool;

	/**
	 * The refresh is always a forced one, clearFilter(true), unlike the toggle action which passes
	 * false.
	 */
	public RefreshExplorerAction(ModelExplorerTool tool) {
		super("explorer.refresh");
		this.tool = tool;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Refresh the model explorer
		tool.clearFilter(true);
	}
}
