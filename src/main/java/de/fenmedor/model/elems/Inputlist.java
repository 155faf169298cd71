/*
 * Models a list element that holds references to other elements, plus its position, size,
 * description, fill color and font color. Every setter keeps the old value and passes old and new
 * to handlePropertyChange under the property's name. The reference methods also keep
 * back-references in step by calling addReference or removeReference on each INodeSupport element.
 * Colors can also be set as style strings of "color=<int>" tokens, which getStyle and getFontstyle
 * write and setStyle and setFontstyle parse.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class Inputlist extends AbstractModelElement {
	/**
	 * Pairs each property name with a flag string; OverlayMap lays these pairs over the
	 * superclass's property map.
	 */
	private static final String[] propertyInfo = { "name", "BCX", "refs", "BCILX", "xpos", "BCX", "ypos", "BCX", "width", "BCX", "height", "BCX", "description", "BCX", "style", "BX", "color", "B", "fontstyle", "BX", "fontcolor", "B", };

	private List refs = new ArrayList();
	/**
	 * Interne SystemVariable fuer Warnungen
	 */
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	/**
	 * Speichert einen Integerwert fuer den X Wert
	 */
	private int xpos;
	/**
	 * Speichert einen Integerwert fuer den Y Wert
	 */
	private int ypos;
	/**
	 * Speichert die Breite
	 */
	private int width = 300;
	/**
	 * Speichert die Höhe
	 */
	private int height = 140;
	/**
	 * Speichert die Beschreibung
	 */
	private String description = "";
	/**
	 * Speichert die Farbe.
	 */
	private Color color = GuiUtilities.DEFAULT_COLOR;

	private Color fontcolor = Color.BLACK;

	/**
	 * @see Element2#accept(ElementVisitor)
	 */
	public void accept(ElementVisitor2 v) {
		// Double dispatch: the visitor receives this element through its Inputlist-specific
		// method.
		v.visitInputlist(this);
	}

	public Map getPropertyNames() {
		// The merged map is built on the first call and then reused from propertyNameMap.
		if (propertyNameMap == null)
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyInfo);
		return propertyNameMap;
	}

	/**
	 * Returns the live list, so changes made through it skip both the back-reference updates and
	 * the change event.
	 */
	public List getRefs() {
		return refs;
	}

	public void setRefs(List references) {
		// The snapshot is needed because a null argument clears this same list object in place.
		List alt = new ArrayList(refs);
		INodeSupport object;
		// Detaches this list from every old reference before the list is replaced; null entries
		// are skipped, and any non-INodeSupport entry throws ClassCastException.
		Iterator iterator = refs.iterator();
		while (iterator.hasNext()) {
			object = (INodeSupport) iterator.next();
			if (object != null)
				object.removeReference(this);
		}
		// Copying the argument means later changes to the caller's list do not reach this element.
		if (references == null)
			refs.clear();
		else
			this.refs = new ArrayList(references);
		iterator = refs.iterator();
		while (iterator.hasNext()) {
			object = (INodeSupport) iterator.next();
			if (object != null)
				object.addReference(this);
		}
		// The new value is also a copy, so listeners do not see later edits to refs.
		handlePropertyChange("refs", alt, new ArrayList(refs));
	}

	public void addRefs(Element2 ref) {
		List list = new ArrayList();
		List alt = new ArrayList(refs);
		// Duplicates are allowed, and a null is stored in the list without any back-reference.
		refs.add(ref);
		if (ref != null)
			((INodeSupport) ref).addReference(this);
		handlePropertyChange("refs", alt, new ArrayList(refs));
	}

	public void removeRefs(Element2 ref) {
		List alt = new ArrayList(refs);
		// Removes only the first matching entry, yet removeReference is called even when ref was
		// not in the list.
		refs.remove(ref);
		if (ref != null)
			((INodeSupport) ref).removeReference(this);
		handlePropertyChange("refs", alt, new ArrayList(refs));
	}

	/**
	 * Returns the Xpos of this list.
	 */
	public int getXpos() {
		return (xpos);
	}

	/**
	 * Sets the Xpos of this list.
	 */
	public void setXpos(int xposNew) {
		Integer alt = new Integer(xpos);
		xpos = xposNew;
		handlePropertyChange("xpos", alt, new Integer(xposNew));
	}

	/**
	 * Returns the Ypos of this list.
	 */
	public int getYpos() {
		return (ypos);
	}

	/**
	 * Sets the Ypos of this list.
	 */
	public void setYpos(int yPosNew) {
		Integer alt = new Integer(this.ypos);
		this.ypos = yPosNew;
		handlePropertyChange("ypos", alt, new Integer(yPosNew));
	}

	/**
	 * Returns the height of this list.
	 */
	public int getHeight() {
		return (height);
	}

	/**
	 * Sets the height of this list.
	 */
	public void setHeight(int heightNew) {
		Integer alt = new Integer(this.height);
		this.height = heightNew;
		handlePropertyChange("height", alt, new Integer(heightNew));
	}

	/**
	 * Returns the width of this list.
	 */
	public int getWidth() {
		return (width);
	}

	/**
	 * Sets the width of this list.
	 */
	public void setWidth(int widthNew) {
		Integer alt = new Integer(width);
		width = widthNew;
		handlePropertyChange("width", alt, new Integer(widthNew));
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
	 * Example: with Color.RED, getRGB gives -65536, so the result is "color=-65536 " with a
	 * trailing space. A null color yields null.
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
		// Tokens are split on whitespace, and a null style throws NullPointerException.
		// Color.decode parses the decimal value that getStyle writes; it throws
		// NumberFormatException on bad digits and always yields an opaque color, so alpha is lost.
		StringTokenizer tok = new StringTokenizer(style);
		String s;
		while (tok.hasMoreTokens()) {
			if ((s = tok.nextToken()).startsWith("color="))
				color = Color.decode(s.substring("color=".length()));
			else
				logger.warning(I18N.get("Errors").getString("Box.unknown_style_for_class_{0}_name_{1}", getClass().getName(), toString()));
		}
		// The event fires even when no token changed the color.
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

	public void setFontstyle(String style) {
		String alt = getFontstyle();
		// Same parsing as setStyle, but it writes fontcolor and reports the change as "fontstyle".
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
