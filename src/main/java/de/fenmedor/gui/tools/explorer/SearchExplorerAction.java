/*
 * Opens the explorer tool's find dialog, and on refresh enables itself only when the name of the
 * frame model's current work step is "Causal_analysis" or "Quantification".
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.gui.EditorFrame;

import java.awt.event.ActionEvent;

public class SearchExplorerAction extends DecisiveAction {

	private ModelExplorerTool explorerTool;
	private EditorFrame toolManager;

	public SearchExplorerAction(ModelExplorerTool tool, EditorFrame manager) {
		super("explorer.search");
		this.explorerTool = tool;
		this.toolManager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		explorerTool.getFindDialog().showDialog();
	}

	@Override
	public void refresh() {
		// The work step is read again on each refresh, so the enabled state changes only when
		// refresh is called.
		String wsName = toolManager.getModel().getWorkstep().getName();
		// enable this action only for a certain list of work steps
		if ("Causal_analysis".equals(wsName)
				|| "Quantification".equals(wsName))
			setEnabled(true);
		else
			setEnabled(false);
	}
}
