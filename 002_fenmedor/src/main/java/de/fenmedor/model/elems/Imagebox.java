package de.fenmedor.model.elems;

import de.fenmedor.model.PropertyNameMap;
import de.fenmedor.model.visitors.ModelVisitor;

import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Imagebox extends Group {
	/* maximum image dimensions */
	public static int maxWidth = 2500;
	public static int maxHeight = 2500;

	/**
	 * Property name and flag pairs, merged with the superclass names.
	 */
	private static final String[] propertyAliases={"width","BCX","height","BCX","filename","BCX","abstractpath","B"};
	private final int defaultWidth=110, defaultHeight=55;
	private int width = defaultWidth;
	private int height = defaultHeight;
	private String filename="";
	private String abstractpath="";

	public Map getPropertyNames() {
		if (propertyNameMap==null) {
			propertyNameMap = new PropertyNameMap(super.getPropertyNames(),propertyAliases);
		}
		return propertyNameMap;
	}

	// the first contained Coord, or a default one
	public Coord getCoord() {
		Iterator iter = getElementIterator();
		Coord res=null;
		Object obj;
		while(iter.hasNext()) {
			obj = iter.next();
			if (obj instanceof Coord) {
				res = (Coord)obj;
				return res;
			}
		}
		// A fresh Coord(30,30) is made on each call and never added to the children.
		res = new Coord(30,30);
		return res;
	}

	/**
	 * Returns this instance instead of a copy
	 */
	public Object clone() {
		// Callers share this instance; no copy is made.
		return this;
	}

	public void accept(ModelVisitor visitor) {
		visitor.visit(this);
	}

	public int getHeight() {
		int result = height;
		// A stored height equal to the default means the image's own height is used. Setting 55
		// explicitly behaves the same way.
		if (height == defaultHeight) {
			// take the height of the image
			Icon icon = null;
			if (filename != null  &&  filename.trim().length() > 0) {
				try {
					// The file path is abstractpath and filename joined directly, with no
					// separator added.
					icon = new ImageIcon(abstractpath+filename);
				} catch (Exception e) {
					/* not a gif or so .. no icon then */
				}
			}
			if (icon != null  &&  icon.getIconHeight() > 0) {
				result = icon.getIconHeight();
			}
		}
		return result;
	}

	/**
	 * sets the height
	 */
	public void setHeight(int newHeight) {
		int oldHeight = this.height;
		this.height=newHeight;
		handlePropertyChange("height",oldHeight,this.height);
	}

	public int getWidth() {
		int result = width;
		// Same rule as the height: a width of 110 gives the image's own width.
		if (width == defaultWidth) {
			// take the width of the image
			Icon icon = null;
			if (filename != null  &&  filename.trim().length() > 0) {
				try {
					icon = new ImageIcon(abstractpath+filename);
				} catch (Exception e) {
					/* not a gif or so .. no icon then */
				}
			}
			if (icon != null  &&  icon.getIconWidth() > 0) {
				result = icon.getIconWidth();
			}
		}
		return result;
	}

	/**
	 * Sets the width
	 *
	 * @param newWidth The width to set
	 */
	public void setWidth(int newWidth) {
		int oldWidth = this.width;
		this.width=newWidth;
		handlePropertyChange("width",oldWidth,this.width);
	}


	public String getFilename() {
		return this.filename;
	}

	/**
	 * Sets the filename.
	 *
	 * @param filename The filename to set
	 */
	public void setFilename(String filename) {
		String oldFilename = this.filename;
		this.filename = filename;
		handlePropertyChange("filename",oldFilename,this.filename);
	}

	/**
	 * Sets the abstractpath.
	 *
	 * @param newPath The abstractpath to set
	 */
	public void setAbstractpath(String newPath) {
		String oldPath = this.abstractpath;
		// null is stored as "", so the path join never adds the text "null".
		if (newPath!=null) {
			abstractpath = newPath;
		} else {
			abstractpath = "";
		}
		handlePropertyChange("abstractpath",oldPath,this.abstractpath);
	}

	/**
	 * Returns the abstractpath.
	 *
	 * @return the abstractpath
	 */
	public String getAbstractpath() {
		return abstractpath;
	}

}
