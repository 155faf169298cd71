package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.tools.SheetTool;

/**
 * <p>This tool performs manipulation on some view of a simulation.
 * </p>
 */
public interface ManipulationTool extends SheetTool {

}
