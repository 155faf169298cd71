/*
 * Model element for a group that shows an image loaded from the abstract path plus the file name,
 * with a size that follows the image until it is set explicitly. The width and height getters
 * return the stored value unless it still equals the card view default; in that case they load the
 * image and use its pixel size. Every setter reports its change through handlePropertyChange.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Group wrapping an image.
 * 
 **/
public class Imagebox extends Group {

	public static int defaultWidth = 2500;

	public static int defaultHeight = 2500;

	/**
	 * Pairs of a property name and a flag string, in that order, laid by OverlayMap over the
	 * parent's property names.
	 */
	private static final String[] propertyKeys = { "width", "BCX", "height",
			"BCX", "filename", "BCX", "abstractpath", "B" };

	private final int baseWidth = CardVertexView.DEFAULT_WIDTH;
	private final int baseHeight = CardVertexView.DEFAULT_HEIGHT;
	private int width = baseWidth;
	private int height = baseHeight;
	private String filename = "";
	private String abstractPath = "";

	@Override
	public Map getPropertyNames() {
		// Built once and cached in the inherited field, so later calls return the same map.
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
		// Without a Coord child, each call returns a new Coord(30, 30), and this code does not
		// store it.
		return new Coord(30, 30);
	}

	@Override
	public Object clone() {
		// A copy of the image box (deepClone), not this instance.
		return deepClone();
	}

	@Override
	public void accept(ElementVisitor2 n) {
		n.visitImagebox(this);
	}

	/** returns the stored height, or the image's height while the base height is unchanged */
	public int getHeight() {
		int result = this.height;
		// Equality with the card default is the only sign of an unset size, so setHeight with that
		// exact value brings back the image height. For example, with a 400-pixel-high image and
		// the stored height at the default, this returns 400; after setHeight(120) it returns 120.
		if (this.height == this.baseHeight) {
			Icon icon = null;

			if (filename != null && filename.trim().length() > 0) {
				try {
					icon = new ImageIcon(abstractPath + filename);
				} catch (Exception e) {
				}
			}
			// A failed load leaves icon null, and an image that cannot be read reports a height of
			// -1, so both cases keep the stored height.
			if (icon != null && icon.getIconHeight() > 0) {
				result = icon.getIconHeight();
			}
		}
		return result;
	}

	public void setHeight(int i) {
		int oldHeight = this.height;
		this.height = i;
		handlePropertyChange("height", oldHeight, this.height);
	}

	/** returns the stored width, or the image's width while the base width is unchanged */
	public int getWidth() {
		int result = width;
		if (width == baseWidth) {
			Icon icon = null;
			if (filename != null && filename.trim().length() > 0) {
				try {
					icon = new ImageIcon(abstractPath + filename);
				} catch (Exception e) {
				}
			}
			if (icon != null && icon.getIconWidth() > 0) {
				result = icon.getIconWidth();
			}
		}
		return result;
	}

	public void setWidth(int i) {
		int oldWidth = this.width;
		this.width = i;
		handlePropertyChange("width", oldWidth, this.width);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String s) {
		String oldFilename = this.filename;
		this.filename = s;
		handlePropertyChange("filename", oldFilename, this.filename);
	}

	public void setAbstractpath(String s) {
		String oldAbstractPath = this.abstractPath;
		if (s != null) {
			this.abstractPath = s;
		} else {
			// Null is stored as an empty string, so the path plus file name in the getters never
			// starts with "null".
			this.abstractPath = "";
		}
		handlePropertyChange("abstractpath", oldAbstractPath,
				this.abstractPath);
	}

	public String getAbstractpath() {
		return abstractPath;
	}
}
