/*
 * Derives licence flags once, when the interface is initialised, by comparing LicenceConstants'
 * current version with its known version constants; the process-OLAP version sets both
 * premiumLicence and standardLicence.
 */
package de.fenmedor;

import de.fenmedor.methods.licence.LicenceConstants;

public interface LicenceFlags {
	boolean premiumLicence = LicenceConstants.processVersion.equals(
			LicenceConstants.getCurrentVersion())
			|| LicenceConstants.processOlapVersion.equals(LicenceConstants
					.getCurrentVersion());
	
	boolean standardLicence = LicenceConstants.olapVersion.equals(
			LicenceConstants.getCurrentVersion())
			|| LicenceConstants.processOlapVersion.equals(LicenceConstants
					.getCurrentVersion());
	boolean checked = computeChecked();
    
    static boolean computeChecked() {
        if (premiumLicence) {
        	// the check is currently disabled
			return false;
		} else {
			return false;
		}
    }
}
