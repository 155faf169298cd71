package de.fenmedor.i18n;

import java.awt.Color;

/**
 * Localized messages of one bundle. A key the bundle lacks comes back as "!key!".
 */
public interface IMessageBundle {

	/** The languages the program offers for its texts. */
	String[] LANGUAGES = { "en", "de", "da", "es" };

	/** The value of the key, formatted with the parameters as MessageFormat does. */
	String getString(String key, Object... parameters);

	/** The values of the key, split at blanks and commas. */
	String[] getStringArray(String key);

	/**
	 * These three read the key's value as a colour, a boolean or a number.
	 */
	Color getColor(String key);

	Boolean getBoolean(String key);

	Double getDouble(String key);
}
