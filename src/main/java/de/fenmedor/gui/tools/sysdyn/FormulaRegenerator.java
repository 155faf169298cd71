/*
 * Declares one operation taking an overwrite flag and a Scenario.
 */
package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.model.elems.Scenario;

public interface FormulaRegenerator {
	public void regenerateFormulas(boolean overwrite, Scenario scenario);
}
