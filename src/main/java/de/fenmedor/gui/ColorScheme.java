/*
 * Serves the fixed drawing colours of the diagram views through static getters over private
 * constants; the class has no instances and no state beyond these constants, so every call returns
 * the same object.
 */
package de.fenmedor.gui;

import java.awt.Color;

/**
 * Colours the diagram views paint with. Each colour is one instance, so views may compare them by
 * reference.
 */
public final class ColorScheme {

    private static final Color FILL_COLOR = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(64, 64, 64);
    private static final Color MARKED_BORDER_COLOR = new Color(255, 0, 0);
    /**
     * Line and arrow colours are both the shared Color.BLACK instance, so a reference comparison
     * cannot tell the two apart.
     */
    private static final Color LINE_COLOR = Color.BLACK;
    private static final Color SHADOW_COLOR = new Color(160, 160, 160);
    private static final Color OUTLINE_COLOR = new Color(96, 96, 96);
    private static final Color SHADE_COLOR = new Color(228, 228, 228);
    private static final Color ARROW_COLOR = Color.BLACK;

    /**
     * Private so the class is only used through its static getters.
     */
    private ColorScheme() {
    }

    public static Color getFillColor() {
        return FILL_COLOR;
    }

    public static Color getBorderColor() {
        return BORDER_COLOR;
    }

    /** border of a marked (highlighted) box */
    public static Color getMarkedBorderColor() {
        return MARKED_BORDER_COLOR;
    }

    public static Color getLineColor() {
        return LINE_COLOR;
    }

    public static Color getShadowColor() {
        return SHADOW_COLOR;
    }

    public static Color getOutlineColor() {
        return OUTLINE_COLOR;
    }

    public static Color getShadeColor() {
        return SHADE_COLOR;
    }

    public static Color getArrowColor() {
        return ARROW_COLOR;
    }
}
