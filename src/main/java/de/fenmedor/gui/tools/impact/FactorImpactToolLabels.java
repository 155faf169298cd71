package de.fenmedor.gui.tools.impact;

import de.fenmedor.Tool;
import de.fenmedor.i18n.I18N;

/**
 * Interface für Labels und Titel dieses Tools.
 */
public interface FactorImpactToolLabels extends Tool
{

    /**
     * Resolved once when the interface is initialized, so a locale change afterwards is not
     * reflected in this label.
     */
    static final String rangeAxisLabel = I18N.get("GUI").getString(
            "FactorImpactTool.RangeAxisLabel_EffectMode");

}
