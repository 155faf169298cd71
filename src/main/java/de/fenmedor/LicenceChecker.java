/*
 * Static checks of the current licence type; the private constructor prevents instances.
 */
package de.fenmedor;

import de.fenmedor.methods.licence.LicenceManager;

public final class LicenceChecker implements Licensed {
	
	/**
	 * True for OLAP or PROCESS_OLAP, or for BASIC when the full version is allowed; PROCESS and
	 * MINI give false.
	 */
	public static boolean hasFullLicence () {
		
		boolean fullMode = LicenceManager.OLAP.equals(LicenceManager.getLicenceType()) || LicenceManager.PROCESS_OLAP.equals(LicenceManager.getLicenceType());
		boolean updateIsPossible = LicenceManager.getLicenceType().equals(LicenceManager.BASIC);
		
		if (fullMode || (LicenceFeatures.isFullVersionAllowed() && updateIsPossible)) {
			return true;
			
		/* Vollversion ist nicht erlaubt */
		} else {
			return false;
		}
	}
	
	
	/**
	 * True whenever the FULL_LICENCE constant from Licensed holds. Otherwise the basic version
	 * must be allowed and the licence must be BASIC, MINI or OLAP, so PROCESS and PROCESS_OLAP
	 * fail.
	 */
	public static boolean hasBasicLicence () {
		boolean basicMode = LicenceManager.getLicenceType().equals(LicenceManager.BASIC);
		boolean miniMode = LicenceManager.getLicenceType().equals(LicenceManager.MINI);
		boolean olapMode = LicenceManager.getLicenceType().equals(LicenceManager.OLAP);
		
		/* Basic oder Mini */
		if (FULL_LICENCE || (LicenceFeatures.isBasicVersionAllowed() && (basicMode || miniMode || olapMode))) {
			return true;
			
		/* Keine Basic/Mini Lizenz */
		} else {
			return false;
		}
	}
	
	
	private LicenceChecker () {
		
	}
}
