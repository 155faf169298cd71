/*
 * Converts an AWT Color to text such as "255 128 0" and back, dropping alpha.
 */
package de.fenmedor.model.util;

import java.awt.Color;
import java.util.StringTokenizer;

public class ColorText {

    public ColorText() {
    }
    
    public static String colorToString(Color color) {
        return color.getRed() + " " + color.getGreen() + " " + color.getBlue();
    }
    
    /**
     * Tokens split on whitespace; fewer than three tokens or a non-number throws, and tokens after
     * the third are ignored.
     */
    public static Color parseColor(String colorStr) {
        StringTokenizer st = new StringTokenizer(colorStr);
        int red = Integer.parseInt(st.nextToken());
        int green = Integer.parseInt(st.nextToken());
        int blue = Integer.parseInt(st.nextToken());
        return new Color(red, green, blue);
    }

}
