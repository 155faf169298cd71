package de.norvovio.isp.krueger.fonts;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Font metrics of a PostScript font, read from an AFM file by afm2fm. The generated
 * subclasses (one per font, named after the PostScript name with '_' for '-') fill the
 * tables in their constructor. All AFM values are in 1/1000 of the font size.
 */
public class PSFontMetrics extends FontMetrics {

	protected int[] fontBBox;
	protected int[] width;
	protected int[][] box;
	protected int[][] kernData;
	protected int[][] kernMap;
	protected int ascent;
	protected int descent;

	private int size;

	public PSFontMetrics(int size) {
		// No AWT Font stands behind these metrics; getFont builds one from the class name.
		super(null);
		this.size = size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Font getFont() {
		// A class named Times_Roman yields the font name "Times-Roman".
		return new Font(getClass().getSimpleName().replace('_', '-'), Font.PLAIN, size);
	}

	private int scale(int value) {
		// Example: width 722 at size 12 gives 722 * 12 / 1000 = 8.664, rounded to 9.
		return Math.round(value * size / 1000f);
	}

	public int getAscent() {
		return scale(ascent);
	}

	/** The AFM descender is negative; FontMetrics wants it positive. */
	public int getDescent() {
		return scale(-descent);
	}

	public int getMaxAscent() {
		// AFM FontBBox is llx lly urx ury: index 3 is the top, index 1 the bottom, usually
		// negative.
		return scale(fontBBox[3]);
	}

	public int getMaxDescent() {
		return scale(-fontBBox[1]);
	}

	public int getMaxAdvance() {
		int max = 0;
		for (int i = 0; i < width.length; i++)
			max = Math.max(max, width[i]);
		return scale(max);
	}

	public int charWidth(char ch) {
		// Characters past the table have width 0.
		return ch < width.length ? scale(width[ch]) : 0;
	}

	public int[] getWidths() {
		// Expects the width table to hold at least 256 entries.
		int[] w = new int[256];
		for (int i = 0; i < w.length; i++)
			w[i] = scale(width[i]);
		return w;
	}

	/** Kerning between two characters, 0 where the AFM file lists none. */
	public int getKerning(char left, char right) {
		if (left >= kernMap.length)
			return 0;
		int[] map = kernMap[left];
		for (int i = 0; i < map.length; i++)
			if (map[i] == right)
				return scale(kernData[left][i]);
		return 0;
	}

	/** Width of the string in 1/1000 units summed before scaling, with kerning. */
	public int stringWidth(String str) {
		// Scaling once at the end avoids per-character rounding: three widths of 250 at size 10
		// give 8, while rounding each would give 9.
		int w = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < width.length)
				w += width[c];
			// Kerning is only looked up for the pair with the following character.
			if (i + 1 < str.length() && c < kernMap.length) {
				int[] map = kernMap[c];
				for (int j = 0; j < map.length; j++)
					if (map[j] == str.charAt(i + 1))
						w += kernData[c][j];
			}
		}
		return scale(w);
	}
}
