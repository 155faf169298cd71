/*
 * Converts AWT Colors to and from space-separated red, green and blue integer text.
 */
package de.fenmedor.model.util;

import java.awt.Color;
import java.util.StringTokenizer;

public class ColorCodec {

	public static String toRgbText (Color c) {
		return c.getRed() + " " + c.getGreen() + " " + c.getBlue();
	}

	public static Color parseColor (String s) {
		StringTokenizer st = new StringTokenizer(s);
		// Under three tokens yields black, and tokens past the third are ignored.
		if (st.countTokens() < 3) return Color.BLACK;
		int r = Integer.parseInt(st.nextToken());
		int g = Integer.parseInt(st.nextToken());
		int b = Integer.parseInt(st.nextToken());
		return new Color(r,g,b);
	}

}
