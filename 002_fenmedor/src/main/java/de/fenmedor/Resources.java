package de.fenmedor;

import de.fenmedor.gui.layout.PlaceholderIcon;
import de.fenmedor.methods.licence.LicenceManager;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Resources {

	private static ResourceBundle licenceBundle = ResourceBundle.getBundle("licence"); //$NON-NLS-1$

	/** the cache to store icons */
	private static final Map iconCache = new HashMap();
	
	/** the length of our resource-prefix */
	private static final int resourcePrefixLength = "de/fenmedor/resources".length(); //$NON-NLS-1$
	
	/**
	 * Uses localized resources, if possible and
	 * available. Otherwise presents the raw resources.
	 */
	public static InputStream openResource (String name) {
		
		/* Erstelle lokalisierte Dateinamen, bsp. main_de.properties */
		String lName = name.concat('_' + Locale.getDefault().getLanguage());		
		if (name.startsWith("de/fenmedor/resources")) { //$NON-NLS-1$
			// Language code is joined straight onto the prefix, e.g. "de/fenmedor/resources/x"
			// with "de" gives "de/fenmedor/resourcesde/x".
			lName = "de/fenmedor/resources" + Locale.getDefault().getLanguage() + name.substring(resourcePrefixLength); //$NON-NLS-1$
		}

		InputStream unlocalized = null;
		InputStream localized = null;

		try {
			// Localized name is tried first; falls back to the plain name, and null if neither
			// exists.
			localized = openResourceStream (lName);
		} catch (RuntimeException x) {
			// ignore, we just cannot provide a localized version
			;
		}

		if (localized != null) {
			/* Lokalisiertes */
			return localized;
		} else {
			/* Normalen Dateinamen */

			if (unlocalized == null) {
				unlocalized = openResourceStream(name);
			}
			if (unlocalized != null) {
				return unlocalized;
			}

			return null;

		}

	}
	
	public static URL getResourceUrl (String name) {
		return Resources.class.getClassLoader().getResource(name);
	}
	
	public static InputStream openResourceStream (String name) {
		return Resources.class.getClassLoader().getResourceAsStream(name);
	}
	
	/** loads a icon from our resources. consults
	 * the cache, loads only once.
	 */
	
	public static Icon getIcon(String name) {
		String resourcePath = "de/fenmedor/resources/icons/" + name; //$NON-NLS-1$
		// Cache key is the full path; a failed load is not cached, so it is retried next time.
		Icon ret = (Icon) iconCache.get (resourcePath);
		if (ret == null) {
			try {
				ret = new ImageIcon (getResourceUrl (resourcePath));
				iconCache.put (resourcePath, ret);
			} catch (RuntimeException x) {
				// Placeholder shows at most the first three characters of the name.
				ret = new PlaceholderIcon(name.length() < 3 ? name : name.substring(0, 3));
			}
		}
		return ret;
	}

	/**
	 * @return Der Name, unter dem lizensiert wurde
	 */
	public static String getLicenceName() {
		return LicenceManager.getLicenceName();
	}
	
	/**
	 * @return The internal versionnumber of the program
	 */
	public static String getInternalVersion() {
		return licenceBundle.getString("internalVersion"); //$NON-NLS-1$
	}
	
	/**
	 * @return The external versionnumber of the program
	 */
	public static String getExternalVersion() {

		// Reads a fresh bundle each call; returns null for licence types not in the map.
		ResourceBundle licenceBundle = ResourceBundle
				.getBundle("licence");
		String externalVersion = licenceBundle.getObject("externalVersion")
				.toString();
		String externalOlapVersion = licenceBundle
				.getObject("externalOlapVersion").toString();
		String externalProcessVersion = licenceBundle.getObject(
				"externalProcessVersion").toString();
		String externalProcessOlapVersion = licenceBundle.getObject(
				"externalProcessOlapVersion").toString();
		HashMap m = new HashMap();
		m.put(LicenceManager.BASIC, externalVersion);
		m.put(LicenceManager.MINI, externalVersion);
		m.put(LicenceManager.PROCESS, externalProcessVersion);
		m.put(LicenceManager.OLAP, externalOlapVersion);
		m.put(LicenceManager.PROCESS_OLAP, externalProcessOlapVersion);
		return (String) m.get(LicenceManager.getLicenceType());
	}
	
}
