/*
 * Model element for a text label with a color, a font color, a width and a height; the defaults
 * are the card view width and half its height. Each color can also be read and written as a style
 * string of space-separated tokens: getStyle and getFontstyle build "color=<RGB int> ", and
 * setStyle and setFontstyle parse it back. Every setter reports its change through
 * handlePropertyChange. The position comes from the first Coord child, and the property names
 * merge the parent's map with this class's pairs of a key and a flag.
 */
package de.fenmedor.model.elems;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Label element with a color, a font color and a size.
 * 
 * 
 **/
public class Label extends Group {
	private Color color = ModelerSettings.getColor("Graph.LabelColor", DiagramUtilities.black);
	private Color fontColor = ModelerSettings.getColor("Graph.FontlabelColor", Color.BLACK);
	private static final String[] propertyKeys = { "name", "BCX", "style",
			"BX", "color", "B", "fontcolor", "B", "fontstyle", "BX", "width",
			"BCX", "height", "BCX" };

	private int width = CardVertexView.DEFAULT_WIDTH;
	private int height = CardVertexView.DEFAULT_HEIGHT / 2;

	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}
		return propertyNameMap;
	}

	public Coord getCoord() {
		Iterator elements = getElementIterator();
		while (elements.hasNext()) {
			Object obj = elements.next();
			if (obj instanceof Coord) {
				return (Coord) obj;
			}
		}
		return new Coord(30, 30);
	}

	public Color getFontcolor() {
		return fontColor;
	}

	public void setFontcolor(Color newFontColor) {
		Color oldFontColor = this.fontColor;
		this.fontColor = newFontColor;
		handlePropertyChange("fontcolor", oldFontColor,
				newFontColor);
	}

	public String getFontstyle() {
		StringBuffer buf = new StringBuffer();

		if (fontColor != null) {
			buf.append("color=");
			buf.append(fontColor.getRGB());
			buf.append(' ');
		}
		// A null font color yields null rather than an empty string.
		return buf.length() == 0 ? null : buf.toString();
	}

	public void setFontstyle(String style) {
		// Captured before parsing, so the event carries the style as it was before the change.
		String oldStyle = getFontstyle();

		StringTokenizer st = new StringTokenizer(style);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.startsWith("color=")) {
				// Color.decode reads the signed integer that getFontstyle writes. For example, red
				// has getRGB -65536, and decoding "-65536" gives red again because the alpha byte
				// is dropped. A value that is not a number makes Color.decode throw
				// NumberFormatException; tokens already applied stay in place and no event is
				// fired.
				fontColor = Color.decode(s.substring("color=".length()));
			} else {
				// Unknown tokens are only logged, and the remaining tokens are still applied.
				logger.warning(I18N.get("Errors").getString(
						"Box.unknown_style_for_class_{0}_name_{1}",
						getClass().getName(), toString()));
			}
		}
		handlePropertyChange("fontstyle", oldStyle, getFontstyle());
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color newColor) {
		Color colorX = color;
		this.color = newColor;
		handlePropertyChange("color", colorX, color);
	}

	public String getStyle() {
		StringBuffer buf = new StringBuffer();

		if (color != null) {
			buf.append("color=");
			buf.append(color.getRGB());
			buf.append(' ');
		}
		return buf.length() == 0 ? null : buf.toString();
	}

	public void setStyle(String style) {
		String oldStyle = getStyle();

		// Same token format as setFontstyle, but applied to color instead of the font color.
		StringTokenizer st = new StringTokenizer(style);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.startsWith("color=")) {
				color = Color.decode(s.substring("color=".length()));
			} else {
				logger.warning(I18N.get("Errors").getString(
						"Box.unknown_style_for_class_{0}_name_{1}",
						getClass().getName(), toString()));
			}
		}
		handlePropertyChange("style", oldStyle, getStyle());
	}

	@Override
	public Object clone() {
		// A copy of the label (deepClone), not this instance.
		return deepClone();
	}

	@Override
	public void accept(ElementVisitor2 n) {
		n.visitLabel(this);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int i) {
		int oldHeight = this.height;
		this.height = i;
		handlePropertyChange("height", oldHeight, this.height);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int i) {
		int oldWidth = this.width;
		this.width = i;
		handlePropertyChange("width", oldWidth, this.width);
	}
}
