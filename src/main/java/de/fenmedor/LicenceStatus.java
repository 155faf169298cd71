/*
 * Static checks of the licence edition: each query compares LicenceVersions.getVersion() against
 * one or more edition constants, and isRestricted and isLicenced combine these edition groups with
 * feature flags from ModelerSettings. The private constructor keeps the class from being
 * instantiated.
 */
package de.fenmedor;

import de.fenmedor.methods.licence.LicenceVersions;

import java.util.ArrayList;
import java.util.List;

/**
 * Abfragen zur aktuellen Lizenz-Edition.
 */
public final class LicenceStatus implements OsFlags {

    public static boolean isRestricted() {
        // True for any OLAP or process-OLAP edition, or whenever the OLAP feature is switched on
        // in the settings, whatever the edition.
        boolean isOlapOrProcessOlap = (isOlap()||isProcessOlap());
        return  isOlapOrProcessOlap
                 || ModelerSettings.isShowOlapFeature();
    }

    public static boolean isLicenced() {
        // A process-OLAP edition is always licensed; the demo, starter, standard, OLAP and
        // reseller editions count only while the process-modeler feature is switched on, so a
        // standard edition with that flag off yields false. The plain process editions checked by
        // isProcess are not in this list.
        return isProcessOlap() || (
            ModelerSettings.isShowProcessModelerFeature() &&
               (isDemo()
               ||isStarter()
               ||isStandard()
               ||isOlap()
               ||isResellerBmm()
              )
        );
    }


    public static boolean isDemo() {
      return LicenceVersions.getVersion().equals(LicenceVersions.demoVersion);
    }
    public static boolean isStarter() {
	    // Covers the regular, students and educational starter variants; isStandard and isProcess
	    // follow the same three-variant pattern.
	    return LicenceVersions.getVersion().equals(LicenceVersions.starterVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.studentsStarterVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.educationalStarterVersion);
    }
    public static boolean isResellerBmm() {
        return LicenceVersions.getVersion().equals(LicenceVersions.resellerBmmVersion);
    }
    public static boolean isStandard() {
	    return LicenceVersions.getVersion().equals(LicenceVersions.standardVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.studentsStandardVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.educationalStandardVersion);
    }
    public static boolean isOlap() {
        // The list is rebuilt on every call; contains compares with equals, so this matches any of
        // the nine OLAP variants, including the SAP, SSAS and Palo combinations.
        List<String> olapProjects = new ArrayList();
        olapProjects.add(LicenceVersions.olapVersion);
        olapProjects.add(LicenceVersions.studentsOlapVersion);
        olapProjects.add(LicenceVersions.educationalOlapVersion);
        olapProjects.add(LicenceVersions.olapSapVersion);
        olapProjects.add(LicenceVersions.olapSsasVersion);
        olapProjects.add(LicenceVersions.olapSapSsasVersion);
        olapProjects.add(LicenceVersions.olapSapPaloVersion);
        olapProjects.add(LicenceVersions.olapSsasPaloVersion);
        olapProjects.add(LicenceVersions.olapSapSsasPaloVersion);
	    return (olapProjects.contains(LicenceVersions.getVersion()));
    }
    public static boolean isProcess() {
	    return LicenceVersions.getVersion().equals(LicenceVersions.processVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.studentsProcessVersion)
                || LicenceVersions.getVersion().equals(LicenceVersions.educationalProcessVersion);
    }
    public static boolean isProcessOlap() {
        // Same pattern as isOlap, here with the nine process-OLAP variants.
        List<String> processOlapProjects = new ArrayList();
        processOlapProjects.add(LicenceVersions.processOlapVersion);
        processOlapProjects.add(LicenceVersions.studentsProcessOlapVersion);
        processOlapProjects.add(LicenceVersions.educationalProcessOlapVersion);
        processOlapProjects.add(LicenceVersions.processOlapSapVersion);
        processOlapProjects.add(LicenceVersions.processOlapSsasVersion);
        processOlapProjects.add(LicenceVersions.processOlapSapSsasVersion);
        processOlapProjects.add(LicenceVersions.processOlapSapPaloVersion);
        processOlapProjects.add(LicenceVersions.processOlapSsasPaloVersion);
        processOlapProjects.add(LicenceVersions.processOlapSapSsasPaloVersion);
	    return ((processOlapProjects.contains(LicenceVersions.getVersion()))); 
    }

    private LicenceStatus() {
   }

}
