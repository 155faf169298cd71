/*
 * Clipboard entry for a copied image box, together with a directory string.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Imagebox;

public class ImageboxClipboardItem extends ClipboardItem {
	//attributes
	private Imagebox imagebox;
	private String text;

	/**
	 * Constructor
	 */
	public ImageboxClipboardItem() {
		// Starts with a string instead of null, so getDirectory returns a string even before
		// setDirectory is called.
		text = "";
	}

	protected void setImagebox(Imagebox icon) {
		this.imagebox = icon;
		element = icon;
	}

	protected Imagebox getImagebox() {
		return imagebox;
	}

	/**
	 * The directory accessors read and write the field called text.
	 */
	protected String getDirectory() {
		return text;
	}

	protected void setDirectory(String text) {
		this.text = text;
	}
}
