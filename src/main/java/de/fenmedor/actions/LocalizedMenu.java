package de.fenmedor.actions;

/**
 * A menu with the given, already localized text and the default font.
 */
public class LocalizedMenu extends FontMenu {

	/**
	 * The text is passed on unchanged, so callers localize it first.
	 */
	public LocalizedMenu(String s) {
		super(s);
	}
}
