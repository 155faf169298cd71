/*
 * Holds the two localised range-axis labels, read once from the GUI bundle, one for each chart
 * mode.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;

public interface FactorImpactLabels extends SheetTool {
	public static final String rangeAxisLabel = I18N.get("GUI").getString("FactorImpactTool.RangeAxisLabel");

	public static final String effectModeRangeAxisLabel = I18N.get("GUI").getString(
			"FactorImpactTool.RangeAxisLabel_EffectMode");
}
