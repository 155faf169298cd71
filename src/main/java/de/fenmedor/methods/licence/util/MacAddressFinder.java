package de.fenmedor.methods.licence.util;

import de.fenmedor.ResourceLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MacAddressFinder {
	
    private static Logger logger=Logger.getLogger(MacAddressFinder.class.getPackage().getName());
	
	/**
	 * Tries to find the MAC Address(es) of this machine.
	 * From internal version 5.0 on a fixed address is returned,
	 * a default address if none could be found.
	 * @return String - the MAC address(es),
	 *                  according to one or more of the network interfaces
	 */
	public static String[] getMacAddresses() {
    if(Double.valueOf(ResourceLoader.getInternalVersion()) >= 5.0f)
			return new String[]{"12-34-56-78-91-01"};
		// Collects every matching line, so a machine with several interfaces yields several
		// addresses.
		ArrayList<String> macAddresses = new ArrayList<String>(2);
		try {
			Pattern p = null;
			Process process = null;
			if (System.getProperty("os.name", "").startsWith("Windows")) {
				p = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(-\\p{XDigit}\\p{XDigit}){5}$");
		        process = Runtime.getRuntime().exec("cmd /c ipconfig /all");
		    } else {
		        p = Pattern.compile(".*\\p{XDigit}\\p{XDigit}(:\\p{XDigit}\\p{XDigit}){5}$");
		        process = Runtime.getRuntime().exec("/sbin/ifconfig -a");
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line = null;
		    while ((line = br.readLine()) != null) {
		    	// Trimming keeps trailing blanks from defeating the end anchor in the pattern.
		    	line = line.trim();
					logger.fine("next line = "+line);
		    	if (p.matcher(line).matches()) {
		    		// The address is the last 17 characters: six hex pairs plus five separators,
		    		// 6*2+5.
		    		macAddresses.add(line.substring(line.length()-17));
		        }
		    }
		} catch (Exception ex) {
		    logger.fine("Exception in method getMacAddress = "+ex+", using default value");
   		}
   		// No match or a failed command gives one default entry, so the array is never empty.
   		if (macAddresses.size()==0) {
			return new String[] {"66-44-F3-11-22-A8",};
		}
		String [] array = new String[macAddresses.size()];
		for (int i=0; i<macAddresses.size(); i++) {
			array[i] = macAddresses.get(i);
		}
   		return array;
	}
}
