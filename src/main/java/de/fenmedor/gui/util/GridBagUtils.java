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
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;

        return constraints;
    }

    /**
     * Create <code>GridBagConstraints</code> which locate a component to a given cell and span the given width and height.
     */
    public static GridBagConstraints createSizedConstraints(int x, int y, int width, int height) {
        GridBagConstraints constraints = createConstraints(x, y);
        // Callers may pass GridBagConstraints.REMAINDER or RELATIVE here as well.
        constraints.gridwidth = width;
        constraints.gridheight = height;

        return constraints;
    }

    /**
     * returns the <code>String</code> containing first, followed by a '.' character followed by rest.
     */
    public static String joinDotted(String first, String rest) {
        // Null parts are written as "null", for example joinDotted(null, "x") gives "null.x".
        return first + '.' + rest;
    }


}
