/*
 * A toggle whose starting state is the saved link setting; each click stores the action's current
 * selected state as that setting and has the explorer scroll to its selection.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.actions.ToggleAction;

import java.awt.event.ActionEvent;

@SuppressWarnings( "serial" )
public class LinkExplorerAction extends ToggleAction {
	private OlapExplorerTool olapExplorerTool;

	public LinkExplorerAction(OlapExplorerTool olapExplorerTool) {
		super("OlapExplorerTool.link", AppSettings.isLinkPaloAndModel());
		this.olapExplorerTool = olapExplorerTool;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		AppSettings.setLinkPaloAndModel( isSelected() );
		olapExplorerTool.scrollToSelection();
	}
}
