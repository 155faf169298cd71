/*
 * A toggle that shows or hides the database explorer: each click flips the stored visibility
 * setting, passes the new value to the frame and re-applies the layout, and refresh enables it
 * only in two named worksteps.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.ToggleAction;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.model.EditContext;

import java.awt.event.ActionEvent;

public class ShowOlapExplorerAction extends ToggleAction {
	private IApplicationFrame frame;
	private EditContext ctx;

	public ShowOlapExplorerAction(IApplicationFrame frame, EditContext ctx) {
		super("OlapExplorerTool.showPaloExplorer", AppSettings.isShowPaloDatabaseExplorer());
		this.frame = frame;
		this.ctx = ctx;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		boolean shown = AppSettings.isShowPaloDatabaseExplorer();
		// Flips the stored setting rather than reading isSelected, so the saved value, not the
		// button state, decides whether the explorer is shown.
		AppSettings.setShowPaloDatabaseExplorer(!shown);
		this.frame.setOlapExplorerEnabled(!shown);
		this.frame.applyLayout();
	}

	@Override
	public void refresh() {
		String workstep = ctx.getWorkstep().getName();
		// in these worksteps the database explorer action should be enabled
		if( "Causal_analysis".equals(workstep) 
				|| "Quantification".equals(workstep)) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}
}
