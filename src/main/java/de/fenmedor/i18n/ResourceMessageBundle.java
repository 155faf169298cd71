/*
 * Resolves localized values for one bundle base name. The constructor picks a locale once, either
 * from the stored user language or, when that is blank, from the JVM default limited to the
 * supported languages, and then loads the bundle. Every typed getter goes through getPattern,
 * which turns a missing key into "!key!". The getters then convert that text into a color,
 * boolean, double, formatted message or token array.
 */
package de.fenmedor.i18n;

import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.util.StringUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Message bundle backed by a ResourceBundle in the user's language.
 * Missing keys are returned as "!key!".
 */
public class ResourceMessageBundle implements IMessageBundle {

	private static final String[] EMPTY_ARRAY = new String[0];
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	public final ResourceBundle bundle;
	public final String baseName;
	
	public ResourceMessageBundle(String baseName) {
		this.baseName = baseName;
		String userLang = de.fenmedor.ModelerSettings.getUserLanguage();

		// A blank stored language means none has been chosen yet. The language chosen here is
		// written back through setUserLanguage further down.
		if ("".equals(userLang.trim())) {
			Locale defaultLocale = Locale.getDefault();
			String language = defaultLocale.getLanguage();
			boolean supported = false;
			for( int i=0; i < IMessageBundle.LANGUAGES.length; i++ ) {
				if(IMessageBundle.LANGUAGES[i].equals(language)){
					supported = true;
					break;
				}
			}
			// A JVM default language that is not listed in LANGUAGES is replaced by English.
			if( !supported ){
				defaultLocale = Locale.ENGLISH;
				language = defaultLocale.getLanguage();
			}
			// fall back to the users default language (local).
			bundle = ResourceBundle.getBundle(baseName, defaultLocale);
			de.fenmedor.ModelerSettings.setUserLanguage(language);
		} else {
			// This changes the JVM-wide default locale, which getLocaleFor returns for "en" and
			// for empty input.
			Locale.setDefault(new Locale(userLang));
			bundle = ResourceBundle.getBundle(baseName, getLocaleFor(userLang));
		}
	}

	/**
	 * Maps the four known codes to locales. Any other non-empty code leaves the result null.
	 */
	private Locale getLocaleFor(String lang) {
		Locale l = null;
		if (isEmpty(lang)) {
			l = Locale.getDefault();
		} else if (isGerman(lang)) {
			l = Locale.GERMAN;
		} else if (isDanish(lang)) {
			// Danish is given as language "da" with country "DK".
			l = new Locale("da", "DK");
		} else if (isEnglish(lang)) {
			// After the constructor has set the default from the user language, this resolves to
			// the "en" locale.
			l = Locale.getDefault();
		} else if (isSpanish(lang)) {
			l = new Locale("es");
		}

		return l;
	}

	private boolean isEnglish(String lang) {
		return "en".equals(lang);
	}

	private boolean isGerman(String lang) {
		return "de".equals(lang);
	}

	private boolean isDanish(String lang) {
		return "da".equals(lang);
	}

	private boolean isSpanish(String lang) {
		return "es".equals(lang);
	}

	private boolean isEmpty(String lang) {
		return StringUtil.isEmpty(lang);
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public java.awt.Color getColor(String key) {
		return ColorCodec.parseColor(getPattern(bundle, key));
	}

	public Boolean getBoolean(String key) {
		// parseBoolean is true only for "true", ignoring case, so a missing key ("!key!") gives
		// false.
		return Boolean.parseBoolean(getPattern(bundle,key));
	}

	public Double getDouble(String key) {
		// A missing key yields "!key!", which is not a number, so Double.valueOf throws
		// NumberFormatException.
		return Double.valueOf(getPattern(bundle,key));
	}

	public String getString(String key, Object... parameters) {
		// MessageFormat fills {0}, {1}, … from the parameters, and single quotes in the stored
		// pattern act as escape characters.
		return MessageFormat.format(getPattern(bundle, key), parameters);
	}

	/**
	 * Splits the value of the key at blanks and commas.
	 */
	public String[] getStringArray(String key) {
		try {
			String pattern = getPattern(bundle,key);
			// getPattern catches a missing resource itself, so the "!key!" marker is the only sign
			// that the key is absent.
			if (pattern.equals("!" + key + "!")) {
				return EMPTY_ARRAY;
			}

			// Blanks and commas are both delimiters, and runs of them produce no empty tokens;
			// e.g. "a, b c" gives {"a", "b", "c"}.
			StringTokenizer tokenizer = new StringTokenizer(pattern, " ,");
			String[] results = new String[tokenizer.countTokens()];
			for (int i = 0; tokenizer.hasMoreTokens(); i++) {
				results[i] = tokenizer.nextToken();
			}
			return results;
		} catch (MissingResourceException e1) {
			logger.finest("MissingResourceException in method" + "getStringFromBundle(ResourceBundle b, String key) " + e1);
		}
		return EMPTY_ARRAY;
	}

	private String getPattern(ResourceBundle source, String key) {
		// The switch is constant false, so values always come from the loaded bundle.
		if (readsPropertyFilesDirectly()) {
			return PropertyFileLookup.readPropertyValue(baseName, key, null);
		} 
		try {
			return source.getString(key);
		} catch (MissingResourceException e1) {
			logger.finest("MissingResourceException in method" + "getStringFromBundle(ResourceBundle b, String key) " + e1);
			return '!' + key + '!';
		}
	}
	
	/**
	 * Switch for reading values directly from the property files; always off.
	 */
	private boolean readsPropertyFilesDirectly(){
		return false;
	}
}
