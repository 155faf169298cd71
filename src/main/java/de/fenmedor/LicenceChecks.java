package de.fenmedor;

import de.fenmedor.methods.licence.LicenceConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Is used to check licence.
 */
public final class LicenceChecks implements OsFlags {

	/**
	 * Returns true if the modeler is licensed e.g. not in demo mode
	 * 
	 * @return whether the modeler is licensed
	 */
	public static boolean isLicensed() {
		// OLAP editions, combined process/OLAP editions, or an enabled OLAP feature setting all
		// count as licensed.
		boolean isLicenced =
			isLicenceTypeG() || isLicenceTypeR()
			|| ModelerSettings.isShowOlapFeature();
		return isLicenced;
	}
	
	
	/**
	 * Returns true if the modeler is licensed for process.
	 * 
	 * @return whether the modeler is licensed for process
	 */
	public static boolean isActivated() {
		// When the platform flag enables the process feature, the licence is not consulted at all.
		if (!isUnixLike) {
			// Otherwise the process feature must be switched on in the settings and the edition
			// must be demo, starter, standard, OLAP or reseller.
			boolean showProcess =
				ModelerSettings.isShowProcessModelerFeature()
				&& (isLicenceTypeL() || isLicenceTypeS()
					|| isLicenceTypeE() || isLicenceTypeG()
					|| isLicenceTypeC());
			return showProcess;
		}
		return true;
	}
	
	/**
	 * Returns true if the modeler is in demo mode.
	 * 
	 * @return whether the modeler is in demo mode
	 */
	public static boolean isLicenceTypeL() {
		// Each check compares against the current version with equals, so that version must not be
		// null.
		return (LicenceConstants
			.getCurrentVersion().equals(LicenceConstants.demoVersion));
	}
	
	/**
	 * Returns true if a starter licence is present in any form.
	 * 
	 * @return whether a starter licence is present
	 */
	public static boolean isLicenceTypeS() {
		// The starter, student starter and educational starter variants all count as one type.
		return (		
		LicenceConstants
			.getCurrentVersion().equals(LicenceConstants.starterVersion)) ||
		(LicenceConstants
			.getCurrentVersion().equals(
				LicenceConstants.studentsStarterVersion)) ||
			    (LicenceConstants
				.getCurrentVersion().equals(
					LicenceConstants.educationalStarterVersion));		
	}
	
	/**
	 * Returns true if the reseller version is present.
	 * 
	 * @return whether the reseller version is present
	 */
	public static boolean isLicenceTypeC() {
		return (LicenceConstants
			.getCurrentVersion().equals(LicenceConstants.resellerBmmVersion));
	}
	
	/**
	 * Returns true if a standard licence is present in any form.
	 * 
	 * @return whether a standard licence is present
	 */
	public static boolean isLicenceTypeE() {
		// The standard, student standard and educational standard variants all count as one type.
		return (LicenceConstants
			.getCurrentVersion().equals(LicenceConstants.standardVersion)) ||
		(LicenceConstants
			.getCurrentVersion().equals(
				LicenceConstants.studentsStandardVersion)) ||
			    (LicenceConstants
			        .getCurrentVersion().equals(
						LicenceConstants.educationalStandardVersion));
	}
	
	/**
	 * Returns true if the OLAP feature is available in any form
	 * 
	 * @return whether a OLAP licence is present
	 */
	public static boolean isLicenceTypeG() {
		// The list is rebuilt on every call. Membership is tested with equals against the current
		// version.
		List list = new ArrayList();
		list.add(LicenceConstants.olapVersion);
		list.add(LicenceConstants.studentsOlapVersion);
		list.add(LicenceConstants.educationalOlapVersion);
		list.add(LicenceConstants.olapSapVersion);
		list.add(LicenceConstants.olapSsasVersion);
		list.add(LicenceConstants.olapSapSsasVersion);
		list.add(LicenceConstants.olapSapPaloVersion);
		list.add(LicenceConstants.olapSsasPaloVersion);
		list.add(LicenceConstants.olapSapSsasPaloVersion);
		return list.contains(LicenceConstants.getCurrentVersion());
	}

	/**
	 * Returns true if the process feature is available in any form
	 * 
	 * @return whether a process licence is present
	 */
	public static boolean isLicenceTypeT() {
		// Only the three plain process editions count here; the process/OLAP combinations are
		// covered by isLicenceTypeR.
		return (LicenceConstants.getCurrentVersion().equals(
			LicenceConstants.processVersion))
			|| (LicenceConstants.getCurrentVersion().equals(
				LicenceConstants.studentsProcessVersion))
			|| (LicenceConstants.getCurrentVersion().equals(
				LicenceConstants.educationalProcessVersion));
	}
	/**
	 * Returns true if the combined process/OLAP feature is available in any
	 * form.
	 * 
	 * @return whether a process/OLAP licence is present
	 */
	public static boolean isLicenceTypeR() {
		// These are all process/OLAP combinations; any one of them counts as licensed in
		// isLicensed.
		List list = new ArrayList();
		list.add(LicenceConstants.processOlapVersion);
		list.add(LicenceConstants.studentsProcessOlapVersion);
		list.add(LicenceConstants.educationalProcessOlapVersion);
		list.add(LicenceConstants.processOlapSapVersion);
		list.add(LicenceConstants.processOlapSsasVersion);
		list.add(LicenceConstants.processOlapSapSsasVersion);
		list.add(LicenceConstants.processOlapSapPaloVersion);
		list.add(LicenceConstants.processOlapSsasPaloVersion);
		list.add(LicenceConstants.processOlapSapSsasPaloVersion);
		return list.contains(LicenceConstants.getCurrentVersion());
	}
	
    /**
     * The private constructor leaves only the static checks to be used.
     */
    private LicenceChecks() {    	
    }
}
