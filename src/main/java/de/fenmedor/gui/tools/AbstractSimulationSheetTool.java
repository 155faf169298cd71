package de.fenmedor.gui.tools;

/**
 * is the parent class for tools whose sheets show simulation values
 */
abstract public class AbstractSimulationSheetTool extends AbstractMultiSheetTool {

	/**
	 * disposes the simulation listeners of all simulation sheets
	 */
	protected void closeAllSheets() {
		ISheet[] sheets = getSheets();
		for (int i = 0; i < sheets.length; i++) {
			// Every sheet must be an AbstractSimulationSheet or the cast throws; null slots are
			// skipped.
			AbstractSimulationSheet s = (AbstractSimulationSheet) sheets[i];
			if (s != null)
				s.disposeSimulationListeners();
		}
		// Runs only after all sheets have dropped their simulation listeners.
		super.closeAllSheets();

	}
}
