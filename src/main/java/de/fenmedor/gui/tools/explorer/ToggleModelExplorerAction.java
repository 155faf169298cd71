/*
 * Toggles whether the model explorer is shown, by flipping a global setting. When it turns the
 * explorer on, it first clears the filter as not user-intended, reattaches the model listener and,
 * if linking is enabled, reveals the selection. In both directions the frame's explorer flag is
 * then set, the layout reapplied and the view repainted.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

public class ToggleModelExplorerAction extends BaseAction {

	private ContextManager2 context;

	private IApplicationFrame appFrame;

	private ModelExplorerTool explorerTool;

	private ScreenState2 frame;

	public ToggleModelExplorerAction(ContextManager2 context,
			IApplicationFrame appFrame, ModelExplorerTool explorerTool,
			ScreenState2 frame) {
		super("explorer.ToggleModelExplorerAction", ModelerSettings
				.isShowModelExplorer());
		this.context = context;
		this.appFrame = appFrame;
		this.explorerTool = explorerTool;
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// visibleState holds the value before the toggle, so !visibleState means the explorer is
		// being shown.
		boolean visibleState = ModelerSettings.isShowModelExplorer();
		ModelerSettings.setShowModelExplorer(!visibleState);
		if (!visibleState) {
			explorerTool.clearFilter(false);
			explorerTool.attachModelListener();
			if (ModelerSettings.isLinkExplorerAndModel()) {
				explorerTool.revealSelection(true);
			}
		}
		this.appFrame.setModelExplorerEnabled(!visibleState);
		this.appFrame.applyLayout();
		this.frame.repaintView();

	}

	@Override
	public void refresh() {
		// Enabled only when the current workstep's name is exactly "Causal_analysis" or
		// "Quantification", compared case-sensitively.
		String sheetName = this.context.getCurrentWorkstep().getName();
		if (!"Causal_analysis".equals(sheetName)
				&& !"Quantification".equals(sheetName)) {
			setEnabled(false);
		} else {
			setEnabled(true);
		}
	}
}
