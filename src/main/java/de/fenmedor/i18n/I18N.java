package de.fenmedor.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * The message bundles of the program by name: GUI, Errors, Glossary, Model and Undo, each read
 * from de/fenmedor/i18n/NAME.properties in the user's language.
 */
public class I18N extends ResourceMessageBundle {

	/**
	 * Holds one instance per name, shared by all callers, and is only touched inside the
	 * synchronized get.
	 */
	private static final Map<String, I18N> BUNDLES = new HashMap<String, I18N>();

	private I18N(String name) {
		super("de.fenmedor.i18n." + name);
	}

	/**
	 * Returns the bundle of the name, loading it on first use.
	 */
	public static synchronized I18N get(String name) {
		// A second call with the same name returns the same bundle object.
		I18N bundle = BUNDLES.get(name);
		if (bundle == null) {
			bundle = new I18N(name);
			BUNDLES.put(name, bundle);
		}
		return bundle;
	}
}
