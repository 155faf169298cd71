/*
 * Marker interface that only extends Tool and declares no members.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.Tool;

public interface ManipulationColorAction extends Tool {
}
