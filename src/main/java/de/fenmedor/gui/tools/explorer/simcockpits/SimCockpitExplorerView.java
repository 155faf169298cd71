/*
 * Explorer tool support that also provides the listener for cockpit model events.
 */
package de.fenmedor.gui.tools.explorer.simcockpits;

import de.fenmedor.gui.tools.explorer.ExplorerToolSupport;
import de.fenmedor.model.CockpitListener;

public interface SimCockpitExplorerView extends ExplorerToolSupport {

	CockpitListener getSimCockpitListener();
	
}
