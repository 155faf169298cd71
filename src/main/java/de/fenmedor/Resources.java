package de.fenmedor;

import de.fenmedor.gui.layout.TextIcon;
import de.fenmedor.methods.licence.LicenceConstants;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * General helper class to open local resources.
 *
 */
public class Resources {

     /** Collection of licence properties */
    private static ResourceBundle licenceBundle;

    static {
        licenceBundle = ResourceBundle.getBundle("licence");
    }

    /**
     * Open an file input stream on given name that should be
     * present in the classpath.
     * The localized resource is tried first: the default language is appended
     * to the name after an underscore, or, for names below
     * <code>de/fenmedor/resources</code>, inserted after that prefix.
     * Without a localized resource the given name is used.
     *
     * @param file  Base name of input file, which is resolved into the
     *              absolute file path by using the classloader.
     */
    public static InputStream openLocalizedResource(String file) {
        String localizedFile = file + '_' + Locale.getDefault().getLanguage();

        // For "de/fenmedor/resources/x" with language "de", the localized name becomes
        // "de/fenmedor/resourcesde/x" instead of the underscore form.
        if (file.startsWith("de/fenmedor/resources"))
            localizedFile =
                "de/fenmedor/resources" +
                Locale.getDefault().getLanguage() +
                file.substring("de/fenmedor/resources".length());

        //Try localized resource
        InputStream resource = null;
        // getResourceAsStream returns null for a missing resource; the catch only covers runtime
        // errors in the lookup.
        try {
            resource = openResourceStream(localizedFile);
        } catch (RuntimeException e) {
            //do nothing
        }

        //Try it without language
        if (resource == null)
            resource = openResourceStream(file);

        return resource;
    }

    /**
     * Open a URL on file.
     * It may be a <code>jar</code> URL starting with <code>jar:</code>.
     *
     * @param file  Base name of input file, unmodified will be resolved into the URL
     *              by using the classloader.
     */
    public static URL getResourceUrl(String file) {
        return Resources.class.getClassLoader().getResource(file);
    }

    /**
     * Open a file input stream on given name that should be
     * present in the classpath. The given name
     * will unmodified be resolved to the input stream.
     *
     * @param file  Base name of input file, unmodified will be resolved into the URL
     *              by using the classloader.
     */
    public static InputStream openResourceStream(String file) {
        // Returns null when the resource is missing rather than throwing.
        return
            Resources.class.getClassLoader().getResourceAsStream(file);
    }


    /** Collection of icons already initialized. Map of <code>String -> Icon</code>. */
    private static final Map iconCache = new HashMap();

    /**
     * Read icon with given name and return it as a Swing icon.
     * If the graphics file cannot be read, a text icon showing the first
     * characters of the name is returned.
     * @param filename The base name of the graphics file with extension
     * @return The icon.
     */
    public static Icon getIcon(String filename)  {
        String path = "de/fenmedor/resources/icons/" + filename;

        //Try to fetch from cache
        Icon icon = (Icon)iconCache.get(path);
        if (icon != null)
            return icon;

        //Read graphics file into icon
        try {
            // A missing file gives a null URL; the ImageIcon constructor then throws, which
            // selects the text icon.
            icon = new ImageIcon(Resources.getResourceUrl(path));
            // Only successfully loaded icons are cached; fallbacks are rebuilt on each call.
            iconCache.put(path, icon);
        } catch (RuntimeException e) {
            //Use a text-based icon
            String capital = (filename.length() < 3) ? filename : filename.substring(0, 3);
            icon = new TextIcon(capital);
        }
        return icon;
    }

    /**
     * @return The name of the licensed edition.
     */
    public static String getLicenceKey() {
        return LicenceConstants.getCurrentEditionName();
    }

    /**
     * Convenience method to return the actual internal version
     */
    public static String getInternalVersion() {
        return licenceBundle.getString("internalVersion");
    }

    /**
     * Convenience method to return the actual external version
     */
    public static String getExternalVersion() {
        // The bundle is looked up on every call rather than reusing licenceBundle.
        ResourceBundle bundle = ResourceBundle.getBundle("licence");
        String freewareVersion = bundle.getObject("externalVersion").toString();
        String standardVersion = bundle.getObject("externalVersion").toString();
        String olapVersion = bundle.getObject("externalOlapVersion").toString();
        String processVersion = bundle.getObject("externalProcessVersion").toString();
        String processOlapVersion = bundle.getObject("externalProcessOlapVersion").toString();
        Map versions = new HashMap();
        versions.put(LicenceConstants.demoVersion, freewareVersion);
        versions.put(LicenceConstants.standardVersion, standardVersion);
        versions.put(LicenceConstants.processVersion, processVersion);
        versions.put(LicenceConstants.olapVersion, olapVersion);
        versions.put(LicenceConstants.processOlapVersion, processOlapVersion);
        // Returns null when the current version matches none of the five keys.
        return (String) versions.get(LicenceConstants.getCurrentVersion());
    }

}
