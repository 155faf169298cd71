/*
 * Gathers the cross impact views' constants, interaction symbols from the model and colors from
 * the diagram palette or AWT, as implicitly static fields that implementing classes can read
 * without qualification.
 */
package de.fenmedor.gui.tools.cim;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramColors;
import de.fenmedor.model.elems.Interaction;

import java.awt.Color;

/**
 * Labels and colors shared by the cross impact views.
 */
public interface CrossImpactColors extends SheetTool {
    /**
     * Aliases the model's symbols, so keys shown here follow any change to Interaction.
     */
    final String interactionKeyOne = Interaction.positiveSymbol;
    final String interactionKeyTwo = Interaction.negativeSymbol;

    final Color CURVE_COLOR_1 = DiagramColors.PRIMARY_CURVE_COLOR;
    final Color CURVE_COLOR_2 = DiagramColors.SECONDARY_CURVE_COLOR;
    final Color CURVE_COLOR_3 = DiagramColors.TERTIARY_CURVE_COLOR;

    final Color WHITE_FIRST = Color.WHITE;
    /**
     * Pale blue, with red and green at 200 and blue at 255.
     */
    final Color LIGHT_BLUE = new Color(200, 200, 255);
    final Color LIGHT_GRAY_FIRST = Color.LIGHT_GRAY;
    final Color GRAY = Color.GRAY;
    
    final Color WHITE_SECOND = Color.WHITE;
    final Color LIGHT_GRAY_SECOND = Color.LIGHT_GRAY;

}
