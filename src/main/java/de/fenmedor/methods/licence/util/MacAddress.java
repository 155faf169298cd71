/*
 * Finds a hardware address by running the platform's network listing command, ipconfig /all on
 * Windows and ifconfig -a elsewhere, and returning the first trimmed output line that ends in six
 * hex pairs; if no line matches or anything throws, the hard-coded default is returned.
 */
package de.fenmedor.methods.licence.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MacAddress {

    private static Logger logger = Logger.getLogger(MacAddress.class.getPackage().getName());

    public static String getMacAddress() {

        String macAddress="66-44-F3-11-22-A8";
        try {
            java.lang.Process p = null;
            BufferedReader in = null;
            Pattern pattern;

            String osname = System.getProperty("os.name", "");
            if(osname.startsWith("Windows")) {
                pattern = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(-\\p{XDigit}\\p{XDigit}){5}$");
                p = Runtime.getRuntime().exec("cmd /c ipconfig /all");
            }
            else {
                pattern = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(:\\p{XDigit}\\p{XDigit}){5}$");
                p = Runtime.getRuntime().exec("/sbin/ifconfig -a");
            }
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for(String l = null; (l = in.readLine()) != null; ) {
                l = l.trim();
                logger.fine("next line = "+l);
                if (pattern.matcher(l).matches()) {
                    // Six two-digit pairs plus five separators make 17 characters, so this cuts
                    // exactly the matched address from the line's end, e.g. "HWaddr
                    // 00:1A:2B:3C:4D:5E" yields "00:1A:2B:3C:4D:5E".
                    macAddress = l.substring(l.length()-17);
                    break;
                }
            }

        }
        catch (Exception e) {
            logger.fine("Exception in method getMacAddress = "+e+", using default value");
        }

        return macAddress;
    }

}
