/*
 * Shows or hides the cockpit explorer. actionPerformed flips the saved setting, refills the tree
 * when the explorer is turned on, updates the frame's layout and repaints the view. refresh
 * enables the action only while the current workstep is named "Simulation".
 */
package de.fenmedor.gui.tools.explorer.simcockpits;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

public class ToggleSimCockpitExplorerAction extends BaseAction {

	private ContextManager2 model;
	private IApplicationFrame frame;
	private SimCockpitExplorerTool tool;
	private ScreenState2 context;

	public ToggleSimCockpitExplorerAction(ContextManager2 manager, IApplicationFrame frame, SimCockpitExplorerTool tool,
			ScreenState2 context) {
		super("explorer.ToggleSimCockpitExplorerAction", ModelerSettings.isShowSimcockpitExplorer());
		this.model = manager;
		this.frame = frame;
		this.tool = tool;
		this.context = context;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		boolean state = ModelerSettings.isShowSimcockpitExplorer();

		ModelerSettings.setShowSimcockpitExplorer(!state);

        // state is the value before the flip, so false means the explorer is being shown and its
        // tree is rebuilt first.
        if (state == false) {
        	 tool.clearFilter(false);
        }
        
		frame.setSimCockpitEnabled(!state);
		frame.applyLayout();

		context.repaintView();
	}

	@Override
	public void refresh() {
		if ("Simulation".equals(model.getCurrentWorkstep().getName())) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}
}
