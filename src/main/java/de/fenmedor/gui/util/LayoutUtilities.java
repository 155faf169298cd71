/*
 * Static helpers create GridBagConstraints at a grid cell, optionally spanning several cells, and
 * join two strings with a dot.
 */
package de.fenmedor.gui.util;

import java.awt.GridBagConstraints;

public final class LayoutUtilities
{
    private LayoutUtilities()
    {
    }

    public static GridBagConstraints createConstraints(int x, int y)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        return c;
    }

    public static GridBagConstraints createSpanConstraints(int x, int y, int width, int height)
    {
        // All other fields keep the GridBagConstraints defaults; for example, (0, 1, 2, 1) covers
        // two columns of row 1.
        GridBagConstraints c = createConstraints(x, y);
        c.gridwidth = width;
        c.gridheight = height;
        return c;
    }

    public static String joinWithDot(String first, String secound)
    {
        return first + '.' + secound;
    }
}
