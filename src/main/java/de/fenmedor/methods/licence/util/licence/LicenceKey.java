package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.AppSettings;
import de.fenmedor.methods.licence.model.LicenceInfo;
import de.fenmedor.methods.licence.util.MacAddress;

import java.util.Properties;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Builds LicenceKey for licence registration and saves.
 * The property values are encoded.
 */
public class LicenceKey {
    public static LicenceInfo licenceInfo;

    /**
     * internal designator may be enhanced using this array.
     */
    private final static String[] propertyNames =
            {
                //value is taken from the MacAddress class
                "macAdress",
                //System.getProperty(...) designators follow:
                    "user.name",
                "os.arch",
                "os.name",
            };

    /**
     * Slot 0 is the MAC address and the rest are system properties in propertyNames order. A
     * missing property gives null, not an empty string.
     */
    private static String[] collectProperties() {
        Properties
                props = new Properties(System.getProperties());

        String[] theValues = new String[propertyNames.length];
        theValues[0] = MacAddress.getMacAddress();
        for (int j = 1; j < propertyNames.length; j++) {
            try {
                theValues[j] = props.getProperty(propertyNames[j]);

            } catch (Exception e) {
                theValues[j] = "";
            }
        }
        return theValues;
    }

    /**
     * builds object for Key to store many property-values
     * @return String properties as String in Key
     */
    public static String buildKey() {

        String[] theValues = collectProperties();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < theValues.length; i++) {
            // Each value is UnixCrypt-ed with its property name as salt, and crypt uses only the
            // first two salt characters; for example "user.name" acts as "us".
            sb.append(UnixCrypt.crypt(theValues[i], propertyNames[i]));
            if (i < theValues.length - 1) {
                sb.append(" ");
            }
        }
        // '/' and '.' from the crypt alphabet become 'A' and 'u', so the key holds only letters,
        // digits and spaces.
        return sb.toString().replace('/', 'A').replace('.', 'u');
    }

    /**
     * similar to buildKey() but returns Array
     * @return String[] collected properties as array
     */
    public static String[] collectPropertyValues() {
        String[] theValues = collectProperties();
        String[] theKeys = new String[propertyNames.length];
        // Starts at 1, so slot 0 stays null. No character replacement is applied, unlike buildKey.
        for (int i = 1; i < theValues.length; i++) {
            theKeys[i] = UnixCrypt.crypt(theValues[i], propertyNames[i]);
        }
        return theKeys;
    }

    /**
     * validates licenceKey but there is no validation to the licenceInfo
     * @param pName name of the license to regard
     * @param key String that is supposed to be a licence :)
     * @return boolean valid or not
     */
    public static boolean isValidKey(String pName, String key) {

        // Checks only presence and length: eight characters after spaces and dashes are removed,
        // so "ABCD-1234" passes.
        if (pName != null && key != null && !"".equals(pName) && hasValidLength(key))
            return true;
        else
            return false;

    }

    /**
     * checks for valid length without minus & spaces. This is not validation
     * of contents !
     * @param key String to be checked
     * @return boolean valid by length defines internal
     */
    private static boolean hasValidLength(String key) {
        if (stripSeparators(key).length() == 8)
            return true;
        else
            return false;
    }

    /**
     * method reduces the licence to dash and space filtered String.
     * @param key String to be filtered
     * @return String filtered thingy
     */
    public static String stripSeparators(String key) {
        if (key != null) {
            String strippedOne = "";
            for (int i = 0; i < key.length(); i++) {
                char ch = key.charAt(i);

                if (ch == ' ' || ch == '-')
                    continue;

                strippedOne = strippedOne + ch;

            }
            return strippedOne;
        } else
            return null;
    }

    /**
     * stores the key for user and key to application-settings
     * @param user username
     * @param key licencekey to save
     */
    public static void storeKey(String user, String key) {
        // The machine key is stored without the spaces buildKey puts between its parts; the user
        // key is stored as given.
        AppSettings.saveLicence(user, key, stripSeparators(buildKey()));

    }


}
