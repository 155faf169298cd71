package de.fenmedor.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;

/**
 * Fonts, colours and cursors of the application under the name the sheets and models use; the
 * shared ones come from {@link GuiUtilities}.
 */
public final class GUIUtilities {

    /** colour of a new input manipulator curve */
    public static final Color DEFAULT_COLOR = new Color(0, 0, 130);

    private static final Color BORDER_COLOR = new Color(158, 158, 158);

    private static final Color PLACEHOLDER_COLOR = Color.GRAY;

    private static final Color DISABLED_COLOR = new Color(128, 128, 128);

    private GUIUtilities() {
    }

    public static Font getDefaultFont() {
        return GuiUtilities.getDefaultFont();
    }

    public static Font getFont(float size) {
        return GuiUtilities.deriveFontSize(size);
    }

    public static Font getFont(int style, float size) {
        return GuiUtilities.deriveFontStyle(style, size);
    }

    public static Font deriveFont(int style, float size) {
        return GuiUtilities.deriveFontStyle(style, size);
    }

    /** font of the description texts */
    public static Font getDescriptionFont() {
        return GuiUtilities.getDefaultFont();
    }

    public static Cursor getCursor(int id) {
        return GuiUtilities.getCursor(id);
    }

    /**
     * Turns a point on the zoomed view into model coordinates, in place.
     */
    public static void applyZoom(Point point, float zoomFactor) {
        GuiUtilities.scalePoint(point, zoomFactor);
    }

    public static Color getBackgroundColor() {
        return GuiUtilities.BACKGROUND;
    }

    public static Color getBorderColor() {
        return BORDER_COLOR;
    }

    /** colour of the hint text an empty field shows */
    public static Color getPlaceholderColor() {
        return PLACEHOLDER_COLOR;
    }

    public static Color getDisabledColor() {
        return DISABLED_COLOR;
    }
}
