/*
 * Builds the explorer toggle menu from the action registry given to the constructor: the
 * model-explorer and cockpit-explorer toggle actions and, under restricted licence status, a null
 * entry followed by the OLAP explorer action.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu with the actions that toggle the explorer panes.
 */

public class ToggleExplorersMenu extends DecisiveMenu {
	private IActionRegistry actionRegistry;

	public ToggleExplorersMenu( IActionRegistry ac ){
		super( "explorer.ToggleExplorersAction" );
		actionRegistry = ac;
	}

	@Override
	public List buildItems(Object[] selectedElements) {
		List components;
		components = new ArrayList();
		components.add(actionRegistry.getAction("explorer.ToggleModelExplorerAction"));
		components.add(actionRegistry.getAction("explorer.ToggleSimCockpitExplorerAction"));
		// The null entry and the OLAP action are added only under restricted licence status.
		if( LicenceStatus.isRestricted() ){
			components.add( null );
			components.add(actionRegistry.getAction("OlapExplorerTool.showPaloExplorer"));
		}
		return components;
	}

}
