/*
 * Shared constants for the cross impact matrix: the interaction symbols and the colors used for
 * cells, headers, highlighting and separators. Types that implement this interface, such as the
 * matrix tool, reach them without qualification, and impact cells pick the positive, negative or
 * neutral color from here.
 */
package de.fenmedor.gui.tools.cim;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.model.elems.Interaction;

import java.awt.Color;

/**
 * Styles to be used with the cross impact matrix
 */
public interface CrossImpactStyles extends SheetTool {
	public final static String keyTypeName = Interaction.positiveSymbol;
	public final static String keyLabelName = Interaction.negativeSymbol;
	final public static java.awt.Color POSITIVE_COLOR = DiagramUtilities.green;
	final public static java.awt.Color NEGATIVE_COLOR = DiagramUtilities.red;
	final public static java.awt.Color NEUTRAL_COLOR = DiagramUtilities.yellow;
	public static final Color BACKGROUND_COLOR = java.awt.Color.WHITE;
	/**
	 * A light blue tint with the blue channel at full strength.
	 */
	public final static java.awt.Color HIGHLIGHT_COLOR = new Color(200, 200, 255);
	public final static java.awt.Color LIGHT_GRAY_COLOR = Color.LIGHT_GRAY;
	public final static java.awt.Color GRAY_COLOR = Color.GRAY;
	public static final Color HEADER_BACKGROUND = Color.WHITE;
	public static final Color SEPARATOR_COLOR = Color.LIGHT_GRAY;

}
