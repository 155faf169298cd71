package de.fenmedor.gui.tools.diagrams;

import java.awt.Color;

/**
 * Colours shared by the diagram views and the views drawn from diagrams.
 */
public final class DiagramColors {

    /** The colour of a box drawn without background. */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** Colours of the first three curves. */
    public static final Color PRIMARY_CURVE_COLOR = Color.BLUE;
    public static final Color SECONDARY_CURVE_COLOR = Color.MAGENTA;
    public static final Color TERTIARY_CURVE_COLOR = Color.GRAY;

    /**
     * Holds constants only and is never instantiated.
     */
    private DiagramColors() {
    }
}
