package de.fenmedor.gui.util;

import java.awt.GridBagConstraints;

/**
 * Helper methods for layout building with Layout <code>GridBagLayout</code>.
 */
public final class GridBagUtils {

    private GridBagUtils() {
        super();
    }

    /**
     * Create <code>GridBagConstraints</code> which locate a component to a given cell.
     */
    public static GridBagConstraints createConstraints(int x, int y) {
        // All other fields keep the GridBagConstraints defaults, such as no fill and CENTER
        // anchor.
        GridBagConstraints gardbaar = new GridBagConstraints();
        gardbaar.gridx = x;
        gardbaar.gridy = y;

        return gardbaar;
    }

    /**
     * Create <code>GridBagConstraints</code> which locate a component to a given cell and span the given width and height.
     */
    public static GridBagConstraints createSizedConstraints(int x, int y, int width, int height) {
        GridBagConstraints gardbaar = createConstraints(x, y);
        // Callers may pass GridBagConstraints.REMAINDER or RELATIVE here as well.
        gardbaar.gridwidth = width;
        gardbaar.gridheight = height;

        return gardbaar;
    }

    /**
     * returns the <code>String</code> containing first, followed by a '.' character followed by rest.
     */
    public static String joinDotted(String first, String rest) {
        // Null parts are written as "null", for example joinDotted(null, "x") gives "null.x".
        return first + '.' + rest;
    }


}
