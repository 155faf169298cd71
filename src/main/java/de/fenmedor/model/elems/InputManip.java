package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor;

import java.awt.Color;
import java.util.Map;
import java.util.StringTokenizer;

public class InputManip extends Group {

	/**
	 * Property names paired with flag strings, overlaid on the parent class's table.
	 */
	private static final String[] propertyInfo = { "name", "", "ref", "BCIX", "type", "BCX", "xpos", "BCX", "ypos", "BCX", "width", "BCX", "height", "BCX", "min", "BCX", "max", "BCX",
			"description", "BCX", "style", "BX", "color", "B", "fontstyle", "BX", "fontcolor", "B", };
	
	/**
	 * Speichert den Typ
	 */
	protected String type;
	/**
	 * Speichert einen Integerwert fuer den X Wert
	 */
	protected int xpos;
	/**
	 * Speichert einen Integerwert fuer den Y Wert
	 */
	protected int ypos;
	/**
	 * Speichert die Breite
	 */
	protected int width = 300;
	/**
	 * Speichert die Höhe
	 */
	protected int height = 140;
	/**
	 * Speichert die Beschreibung
	 */
	protected String description = "";
	/**
	 * Speichert die Farbe.
	 */
	protected Color color = GuiUtilities.DEFAULT_COLOR;

	private Element2 ref;
	private double min;
	private double max;

	protected Color fontcolor = Color.BLACK;

	/**
	 * Liefert die Property-Namen dieses Elements.
	 */
	public Map getPropertyNames() {
		if (propertyNameMap == null)
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyInfo);
		return propertyNameMap;
	}

	public Element2 getRef() {
		return ref;
	}

	public void setRef(Element2 element) {
		Element2 alt = this.ref;
		this.ref = element;
		handlePropertyChange("ref", alt, this.ref);
	}

	/**
	 * @see Element2#accept(ElementVisitor)
	 */
	public void accept(ElementVisitor2 v) {
		v.visitInputManip(this);
	}

	/**
	 * Returns the height of this group.
	 */
	public int getHeight() {
		return (height);
	}

	/**
	 * Sets the height of this group.
	 */
	public void setHeight(int heightNew) {
		Integer alt = new Integer(this.height);
		this.height = heightNew;
		handlePropertyChange("height", alt, new Integer(heightNew));
	}

	/**
	 * Returns the Type of this group.
	 */
	public String getType() {
		return (type);
	}

	/**
	 * Sets the Type of this group.
	 */
	public void setType(String typeNew) {
		String alt = type;
		type = typeNew;
		handlePropertyChange("type", alt, typeNew);
	}

	/**
	 * Returns the width of this group.
	 */
	public int getWidth() {
		return (width);
	}

	/**
	 * Sets the width of this group.
	 */
	public void setWidth(int widthNew) {
		Integer alt = new Integer(width);
		width = widthNew;
		handlePropertyChange("width", alt, new Integer(widthNew));
	}

	/**
	 * Returns the Xpos of this group.
	 */
	public int getXpos() {
		return (xpos);
	}

	/**
	 * Sets the Xpos of this group.
	 */
	public void setXpos(int xposNew) {
		Integer alt = new Integer(xpos);
		xpos = xposNew;
		handlePropertyChange("xpos", alt, new Integer(xposNew));
	}

	/**
	 * Returns the Ypos of this group.
	 */
	public int getYpos() {
		return (ypos);
	}

	/**
	 * Sets the Ypos of this group.
	 */
	public void setYpos(int yPosNew) {
		Integer alt = new Integer(this.ypos);
		this.ypos = yPosNew;
		handlePropertyChange("ypos", alt, new Integer(yPosNew));
	}

	/**
	 * Returns the maximum of this group.
	 */
	public double getMax() {
		return (max);
	}

	/**
	 * Sets the maximal value of this group.
	 */
	public void setMax(double minNew) {
		// Despite the parameter name, this sets the maximum.
		Double alt = new Double(max);
		max = minNew;
		handlePropertyChange("max", alt, new Double(minNew));
	}

	/**
	 * Returns the minimum of this group.
	 */
	public double getMin() {
		//Wenn eine Interaktion angewählt ist immer 0
		if (getRef() instanceof Interaction) {
			return 0;
		}
		return (min);
	}

	/**
	 * Sets the minimal value of this group.
	 */
	public void setMin(double minNew) {
		Double alt = new Double(min);
		min = minNew;
		handlePropertyChange("min", alt, new Double(minNew));
	}

	/**
	 * Sets the description of this model element.
	 */
	public void setDescription(String descNew) {
		String alt = description;
		description = descNew;
		handlePropertyChange("description", alt, descNew);
	}

	/**
	 * Returns the description of this model element.
	 */
	public String getDescription() {
		return (description);
	}

	/*
	 * Fuer die Farbe...
	 */
	public Color getColor() {
		return (color);
	}

	public void setColor(Color colorNew) {
		Color alt = color;
		color = colorNew;
		handlePropertyChange("color", alt, colorNew);
	}

	/**
	 * Serialised as "color=<signed RGB int> ", for example black gives "color=-16777216 "; null
	 * color gives null.
	 */
	public String getStyle() {
		StringBuffer buffer = new StringBuffer();
		if (color != null) {
			buffer.append("color=");
			buffer.append(color.getRGB());
			buffer.append(' ');
		}
		return (buffer.length() == 0 ? null : buffer.toString());
	}

	public void setStyle(String style) {
		String alt = getStyle();
		// style must be non-null. Tokens are whitespace-separated and only "color=" is understood;
		// others are logged and skipped. Color.decode accepts the signed integer written by
		// getStyle.
		StringTokenizer tok = new StringTokenizer(style);
		String s;
		while (tok.hasMoreTokens()) {
			if ((s = tok.nextToken()).startsWith("color="))
				color = Color.decode(s.substring("color=".length()));
			else
				logger.warning(I18N.get("Errors").getString("Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(), toString()));
		}
		// The change is reported with the serialised styles, not Color objects.
		handlePropertyChange("style", alt, getStyle());
	}

	public Color getFontcolor() {
		return fontcolor;
	}

	public void setFontcolor(Color c) {
		Color alt = fontcolor;
		fontcolor = c;
		handlePropertyChange("fontcolor", alt, c);
	}

	public String getFontstyle() {
		StringBuffer buffer = new StringBuffer();
		if (fontcolor != null) {
			buffer.append("color=");
			buffer.append(fontcolor.getRGB());
			buffer.append(' ');
		}
		return (buffer.length() == 0 ? null : buffer.toString());
	}

	/**
	 * Same format and parsing as setStyle, applied to the font color.
	 */
	public void setFontstyle(String style) {
		String alt = getFontstyle();
		StringTokenizer tok = new StringTokenizer(style);
		String s;
		while (tok.hasMoreTokens()) {
			if ((s = tok.nextToken()).startsWith("color="))
				fontcolor = Color.decode(s.substring("color=".length()));
			else
				logger.warning(I18N.get("Errors").getString("Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(), toString()));
		}
		handlePropertyChange("fontstyle", alt, getFontstyle());
	}
}
