package de.fenmedor.i18n;

import de.fenmedor.MainUtilities;
import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a single value directly from a property file in de/fenmedor/i18n.
 */
public class PropertyFileLookup {

	/** Logger */
	private static Logger logger = Logger.getLogger(PropertyFileLookup.class.getPackage().getName());

	/**
	 * Returns the value of the key, or "!key!" if none was found.
	 */
	public static String readPropertyValue(String outputEncoding, String key, String lang) {
		String currentKey = "";
		String currentValue = "";
		String retVal = currentValue;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		
		// The parameter carries the bundle base name: only the part after the last dot is used as
		// the file name, e.g. "x.y.GUI" gives de/fenmedor/i18n/GUI.properties.
		int pos = outputEncoding.lastIndexOf(".");
		StringBuffer propertyFileName = new StringBuffer();
		propertyFileName.append("de/fenmedor/i18n/");
		propertyFileName.append(outputEncoding.substring(pos + 1, outputEncoding.length()));
		if (lang == null) {
			lang = ModelerSettings.getUserLanguage();
		}
		String baseFileName = propertyFileName.toString() + ".properties";
		// Only German may have its own file; every other language, and German without one, reads
		// the base file, as the resource bundles do.
		if ("de".equals(lang)) {
			propertyFileName.append("_de");
		}
		propertyFileName.append(".properties");
		try {
			inputStream = ResourceLoader.getResourceStream(propertyFileName.toString());
			if (inputStream == null) {
				inputStream = ResourceLoader.getResourceStream(baseFileName);
			}
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			while ((currentValue = bufferedReader.readLine()) != null) {
				// test if empty specifier or missing "="
				int posAss = currentValue.indexOf("=");
				// Lines without "=" or starting with it are skipped; keys are compared exactly,
				// with no trimming, escapes or continuation lines.
				if( (posAss < 1) ) continue;
				
				currentKey = currentValue.substring(0, posAss);
				if (!currentKey.equals(key)) {
					continue;
				}
				currentValue = currentValue.substring(posAss + 1, currentValue.length());
				retVal = currentValue;
				// The first matching line wins.
				break;
			}
		} catch (Exception e1) {
			logger.log(Level.INFO, I18N.get("GUI").getString("FenmedorResourceBundle_noValueForKey_{0}", currentKey));
		}
		logger.log(Level.FINER, "FenmedorResourceBundle:getValue(), retVal = " + retVal);
		// An empty value in the file is treated like a missing key.
		if ("".equals(retVal)) {
			retVal = '!' + key + '!';
		} else {
			retVal = MainUtilities.unicodeToUmlaut(retVal);
		}
		return retVal;
	}
}
