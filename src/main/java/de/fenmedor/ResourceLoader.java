/*
 * Classpath resource access through this class's class loader: openResource prefers a variant for
 * the default language and falls back to the base name, loadIcon caches icons and substitutes a
 * text icon when one cannot be loaded, and version and licence strings come from the "licence"
 * bundle.
 */
package de.fenmedor;

import de.fenmedor.gui.layout.TextIcon;
import de.fenmedor.methods.licence.LicenceVersions;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceLoader {

    /**
     * Loaded once at class initialization; a missing "licence" bundle makes that initialization
     * fail.
     */
    private static ResourceBundle licenceBundle = ResourceBundle.getBundle("licence");

    private static final Map iconCache = new HashMap();
    /**
     * Length of the resource prefix, cut off when the language code is inserted after it.
     */
    private static final int resourcePrefixLength = "de/fenmedor/resources".length();

    /**
     * Sucht zuerst die sprachspezifische Variante der Ressource, sonst die
     * Ressource selbst.
     */
    public static InputStream openResource(String resourceName) {
        String languageCode = Locale.getDefault().getLanguage();
        // Outside the resources folder the language goes after the whole name, so "help.txt" with
        // "de" becomes "help.txt_de".
        String specializedName = resourceName + '_' + languageCode;
        if (resourceName.startsWith("de/fenmedor/resources")) {
            // E.g. "de/fenmedor/resources/x.txt" with language "de" becomes
            // "de/fenmedor/resourcesde/x.txt".
            specializedName = "de/fenmedor/resources" + Locale.getDefault().getLanguage() + resourceName.substring(resourcePrefixLength);
        }

        InputStream stream = null;

        // A runtime failure on the variant counts as not found; if the base name is missing too,
        // null is returned.
        try {
            stream = getResourceStream(specializedName);
        } catch (RuntimeException e) {
            stream = null;
        }
        if (stream == null) {
            stream = getResourceStream(resourceName);
        }
        return stream;

    }

    public static URL getResourceUrl(String resourceName) {
        return ResourceLoader.class.getClassLoader().getResource(resourceName);
    }

    public static InputStream getResourceStream(String resourceName) {
        return ResourceLoader.class.getClassLoader().getResourceAsStream(resourceName);
    }

    public static Icon loadIcon(String iconID) {
        String iconPath = "de/fenmedor/resources/icons/" + iconID;

        Icon icon = (Icon) iconCache.get(iconPath);
        if (icon == null) {
            try {
                // A missing icon gives a null URL, for which ImageIcon throws, so the text
                // fallback is used; only loaded icons are cached.
                icon = new ImageIcon(getResourceUrl(iconPath));
                iconCache.put(iconPath, icon);
            } catch (RuntimeException ex) {
                // Shows at most the first three characters, so "save.png" becomes "sav".
                icon = new TextIcon( iconID.length() < 3 ? iconID : iconID.substring(0, 3));
            }
        }
        return icon;
    }

    public static String getLicenceName() {
        return  LicenceVersions.getEditionName();

    }

    public static String getInternalVersion() {
        return licenceBundle.getString("internalVersion");
    }

    public static String getExternalVersion() {
        ResourceBundle bundle2 = ResourceBundle.getBundle("licence");
        return bundle2.getObject("externalVersion").toString();
    }

    public static String getLicenceString(String aString) {
        ResourceBundle bundle2 = ResourceBundle.getBundle("licence");
        return bundle2.getObject(aString).toString().trim();
    }
}
