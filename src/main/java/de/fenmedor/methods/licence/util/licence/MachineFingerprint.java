package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.model.LicenceInfo;
import de.fenmedor.methods.licence.util.MacAddressFinder;

import java.util.Properties;

import org.apache.commons.codec.digest.UnixCrypt;

public class MachineFingerprint {

	public static LicenceInfo licenceModel;
    /**
     * Index 0 is only the slot for the MAC address; keys 1 to 3 are read as system properties.
     * Each key is also the salt for its entry in UnixCrypt.crypt.
     */
    private static final String[] PROPERTY_KEYS = { "macAdress", "user.name",  "user.name", "os.name" };

	
	private static String [] collectMachineData() {
		//read needed java system properties
				
		Properties properties = new Properties(System.getProperties());
		String[] macAdresses = MacAddressFinder.getMacAddresses();

		// One group of PROPERTY_KEYS.length entries per MAC address, e.g. 2 addresses give 8
		// entries. No address gives none.
		String[] machineData = new String [PROPERTY_KEYS.length*macAdresses.length];
		for (int i=0; i< macAdresses.length; i++) {
			machineData[i*PROPERTY_KEYS.length] = macAdresses[i];
			for (int j = 1; j < PROPERTY_KEYS.length; j++) {
				try {
					machineData[i*PROPERTY_KEYS.length+ j] = properties.getProperty(PROPERTY_KEYS[j]);
				}
				catch (Exception e) {
					machineData[j]="";
				}
			}
		}
		return machineData;
	}
	
	/**
	 * Each entry is crypted with its key as salt. Entries of a group are joined by a space, and
	 * groups by LicenceVersions.separator.
	 */
	public static String getMachineId()
	{

		String[] machineData = collectMachineData();
		
		//compose the ID string
		StringBuffer machineId = new StringBuffer();

		int counter = 0;
		for(int ma=0; counter < machineData.length; ma++) {	
			for (int key=0; key<PROPERTY_KEYS.length; key++) {
				machineId.append(UnixCrypt.crypt(machineData[counter++], PROPERTY_KEYS[key]));
				if (key < PROPERTY_KEYS.length - 1) {
					machineId.append(" ");
				}
			}
			if (counter < machineData.length) {
				machineId.append(LicenceVersions.separator);
			}
		}
		
		return machineId.toString().replace('/', 'A').replace('.', 'u');
		//if we use the authentication string as
		//part of email addresses, we have to replace 
		//incompatible characters like '/'
	}

	public static String [] getMachineDataParts() {
		
		String[] machineData = collectMachineData();
		// One separator entry goes between groups: 2 addresses give 8 + 1 = 9 entries, with the
		// separator at index 4. Unlike getMachineId, '/' and '.' are kept.
		String[] machineDataParts = new String[machineData.length + (machineData.length/PROPERTY_KEYS.length-1)];

		int counter = 0;
		for(int ma=0, xyz=0; counter < machineData.length; ma++) {
				for (int key=0; key<PROPERTY_KEYS.length; key++)
					machineDataParts[counter+xyz] = UnixCrypt.crypt(machineData[counter++], PROPERTY_KEYS[key]);
				if (counter < machineData.length) {
					machineDataParts[counter+xyz] = LicenceVersions.separator;
				xyz++;
			}
		}
		return machineDataParts;

	}
	
	// is the string a valid key?
	// Should be 8 characters
	public static boolean isValidLicenceKey(String s, String key) {
		//both must be not null and s must not be empty
		if (s!=null && key!=null && !"".equals(s) && hasValidLength(key)) 
			return true; 
		return false;
	}

	// returns if the key has 8 characters without the separators
	private static boolean hasValidLength(String s) {

		String actualKeyStripped = stripSeparators(s);
		if (actualKeyStripped.length() == 8) 
			return true;
		return false; 
	}
		
	// returns the string of the actual key 
	// without all ' ' and '-' characters
	public static String stripSeparators(String s){
		String actualId = null;
	
		// A null input gives null, not an empty string.
		if (s != null) {
			actualId = "";
			for (int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				if (c != ' ' && c != '-') actualId += c;
			}
		}
		return actualId;
	}
	public static void storeLicence(String fenmedorKey, String machineId) {
		ModelerSettings.saveLicence(fenmedorKey, machineId, stripSeparators(getMachineId()));
	}
}
