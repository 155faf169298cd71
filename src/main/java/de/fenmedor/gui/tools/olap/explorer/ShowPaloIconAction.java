/*
 * Toggles the Palo icon setting and refreshes the tool panel. refresh enables the action only in
 * the "Causal_analysis" and "Quantification" worksteps.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.gui.ScreenState;

import java.awt.event.ActionEvent;

public class ShowPaloIconAction extends BaseAction
{
	private ScreenState application;

	public ShowPaloIconAction (ScreenState application)
	{
		super("OlapExplorerTool.showPaloIcon",ModelerSettings.isShowPaloIcon());
		this.application = application;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		super.actionPerformed(ae);
		// The setting is flipped before the tool panel refresh, so the panel sees the new value.
		ModelerSettings.setShowPaloIcon(!ModelerSettings.isShowPaloIcon());
		application.getToolPanel().refresh();
	}

	@Override
	public void refresh()
	{
		String modell = application.getModel().getCurrentWorkstep().getName();
		if ("Causal_analysis".equals(modell) || "Quantification".equals(modell))
		{
			this.setEnabled(true);
		}
		else
		{
			this.setEnabled(false);
		}
	}

}
