/*
 * Holds the edition codes of the application as string constants, the edition currently in effect
 * and the status code of the last licence answer read. setVersion and getVersion share the static
 * currentVersion, which starts as the demo code. describeEdition turns any code into a localized
 * edition name from the Glossary bundle, and the is...Edition checks test the current code for
 * SAP, SSAS or Palo support. RequestAnswerReader stores its result through setStatusCode, and
 * getSuccessMessage maps that code to one of thirteen localized texts that are loaded once, when
 * the class is initialized.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class <code>LicenceVersions</code> defines a couple of String constants that
 * determine the versions of the application.
 */
public final class LicenceVersions {

    /**
     * Named after the package rather than the class, so this is the same logger that the other
     * licence classes in this package obtain.
     */
    private static Logger logger = Logger.getLogger(LicenceVersions.class.getPackage().getName());

    public static String separator = ";";
    /**
     * Default edition code: currentVersion starts with it, and describeEdition falls back to the
     * demo name for any code it does not recognise.
     */
    public static String demoVersion = "demo_version";

    public static String starterVersion = "starter_version";
    /**
     * Student and educational variants are the base code with a prefix, e.g. "students_" +
     * "starter_version" gives "students_starter_version".
     */
    public static String studentsStarterVersion = "students_" + starterVersion;
    public static String educationalStarterVersion = "educational_" + starterVersion;

    /**
     * Matched last in describeEdition. It contains none of the add-on markers and is not
     * educational, so all three is...Edition checks are false for it.
     */
    public static String resellerBmmVersion = "reseller_bmm_version";

    public static String standardVersion = "standard_version";
    public static String studentsStandardVersion = "students_" + standardVersion;
    public static String educationalStandardVersion = "educational_" + standardVersion;

    public static String processVersion = "process_version";
    public static String studentsProcessVersion = "students_" + processVersion;
    public static String educationalProcessVersion = "educational_" + processVersion;

    /**
     * Plain OLAP code: isPaloEdition accepts it only by exact match, since it contains none of the
     * "_sap_", "_ssas_" or "_palo_" markers.
     */
    public static String olapVersion = "olap_version";

    /**
     * The OLAP codes name their add-ons as underscore-delimited tokens, and the is...Edition
     * checks search for "_sap_", "_ssas_" and "_palo_". A new code therefore needs a token such as
     * "_version" after its last add-on for that add-on to be found.
     */
    public static String olapSapVersion = "olap_sap_version";
    public static String olapSsasVersion = "olap_ssas_version";
    public static String olapSapSsasVersion = "olap_sap_ssas_version";

    public static String olapSapPaloVersion = "olap_sap_palo_version";
    public static String olapSsasPaloVersion = "olap_ssas_palo_version";
    public static String olapSapSsasPaloVersion = "olap_sap_ssas_palo_version";

    /**
     * These two codes and the student and educational process OLAP codes are the four that
     * isEducationalEdition matches. They pass all three add-on checks although their text carries
     * no add-on token.
     */
    public static String studentsOlapVersion = "students_" + olapVersion;
    public static String educationalOlapVersion = "educational_" + olapVersion;

    /**
     * Like olapVersion, isPaloEdition accepts this code by exact match.
     */
    public static String processOlapVersion = "process_olap_version";

    public static String processOlapSapVersion = "process_olap_sap_version";
    public static String processOlapSsasVersion = "process_olap_ssas_version";
    public static String processOlapSapSsasVersion = "process_olap_sap_ssas_version";

    public static String processOlapSapPaloVersion = "process_olap_sap_palo_version";
    public static String processOlapSsasPaloVersion = "process_olap_ssas_palo_version";
    public static String processOlapSapSsasPaloVersion = "process_olap_sap_ssas_palo_version";

    public static String studentsProcessOlapVersion = "students_" + processOlapVersion;
    public static String educationalProcessOlapVersion = "educational_" + processOlapVersion;

    /** The edition with every feature; no upgrade leads beyond it. */
    public static String highestVersion = processOlapSapSsasPaloVersion;

    /**
     * Public and mutable. The methods here read it through getVersion, and setVersion replaces it;
     * until then it holds the demo code.
     */
    public static String currentVersion = demoVersion;
    /**
     * Names the same location as RequestAnswerReader.requestAnswerPath: the working directory,
     * read when the class is initialized, joined with "requestAnswer.dat".
     */
    public static final String requestAnswerFile = System.getProperty("user.dir")
            + System.getProperty("file.separator") + "requestAnswer" + ".dat";

    // status code of the last attempt to read the request answer file
    public static int statusCode = -999;

    /** localized success messages, indexed by status code */
    public static final String successMessage0 = I18N.get("GUI").getString("LicenceConstants.successValue0");
    /**
     * Each lookup runs once, during class initialization, so these texts stay in the locale active
     * then. A failure in any lookup surfaces as a failure to initialize the whole class.
     */
    public static final String successMessage1 = I18N.get("GUI").getString("LicenceConstants.successValue1");
    public static final String successMessage2 = I18N.get("GUI").getString("LicenceConstants.successValue2");
    public static final String successMessage3 = I18N.get("GUI").getString("LicenceConstants.successValue3");
    public static final String successMessage4 = I18N.get("GUI").getString("LicenceConstants.successValue4");
    public static final String successMessage5 = I18N.get("GUI").getString("LicenceConstants.successValue5");
    public static final String successMessage6 = I18N.get("GUI").getString("LicenceConstants.successValue6");
    public static final String successMessage7 = I18N.get("GUI").getString("LicenceConstants.successValue7");
    public static final String successMessage8 = I18N.get("GUI").getString("LicenceConstants.successValue8");
    public static final String successMessage9 = I18N.get("GUI").getString("LicenceConstants.successValue9");
    public static final String successMessage10 = I18N.get("GUI").getString("LicenceConstants.successValue10");
    public static final String successMessage11 = I18N.get("GUI").getString("LicenceConstants.successValue11");
    public static final String successMessage12 = I18N.get("GUI").getString("LicenceConstants.successValue12");

    private LicenceVersions() {
        // constants class
    }

    /**
     * Accepts any string without checking it against the codes above. An unknown code is named as
     * demo by describeEdition and fails the add-on checks unless it contains a marker token. A
     * null code makes isSapEdition, isPaloEdition and isSsasEdition throw NullPointerException,
     * because they call indexOf on it.
     */
    public static void setVersion(String aVersion) {
        logger.log(Level.INFO, I18N.get("GUI").getString("LicenceConstants_setVersion_{0}", aVersion));
        currentVersion = aVersion;
    }

    public static String getVersion() {
        return currentVersion;
    }

    /**
     * Localized name of the current edition; describeEdition supplies the demo fallback for
     * unknown codes.
     */
    public static String getEditionName() {
        return describeEdition(currentVersion);
    }

    /**
     * Compares the code against each known constant in turn, calling equals on the constant so a
     * null code is allowed. The first match picks its Glossary key; anything unmatched, null
     * included, keeps the DEMO_EDITION text. Example: "olap_ssas_version" fails the standard,
     * starter, process, olap and olap_sap tests and then matches olapSsasVersion, giving the
     * OLAP_SSAS_EDITION text.
     */
    public static String describeEdition(String editonCode) {
        // Looked up on every call, even when a later branch replaces it.
        String edition = I18N.get("Glossary").getString("DEMO_EDITION");
        if (standardVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STANDARD_EDITION");
        } else if (studentsStandardVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STUDENTS_STANDARD_EDITION");
        } else if (educationalStandardVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("EDUCATIONAL_STANDARD_EDITION");
        } else if (starterVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STARTER_EDITION");
        } else if (studentsStarterVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STUDENTS_STARTER_EDITION");
        } else if (educationalStarterVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("EDUCATIONAL_STARTER_EDITION");
        } else if (processVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_EDITION");
        } else if (studentsProcessVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STUDENTS_PROCESS_EDITION");
        } else if (educationalProcessVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("EDUCATIONAL_PROCESS_EDITION");
        } else if (olapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_EDITION");
        } else if (olapSapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SAP_EDITION");
        } else if (olapSsasVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SSAS_EDITION");
        } else if (olapSapSsasVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SAP_SSAS_EDITION");
        } else if (olapSapPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SAP_PALO_EDITION");
        } else if (olapSsasPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SSAS_PALO_EDITION");
        } else if (olapSapSsasPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("OLAP_SAP_SSAS_PALO_EDITION");
        } else if (studentsOlapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STUDENTS_OLAP_EDITION");
        } else if (educationalOlapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("EDUCATIONAL_OLAP_EDITION");
        } else if (processOlapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_EDITION");
        } else if (processOlapSapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_EDITION");
        } else if (processOlapSsasVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SSAS_EDITION");
        } else if (processOlapSapSsasVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_SSAS_EDITION");
        } else if (processOlapSapPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_PALO_EDITION");
        } else if (processOlapSsasPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SSAS_PALO_EDITION");
        } else if (processOlapSapSsasPaloVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_SSAS_PALO_EDITION");
        } else if (studentsProcessOlapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("STUDENTS_PROCESS_OLAP_EDITION");
        } else if (educationalProcessOlapVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("EDUCATIONAL_PROCESS_OLAP_EDITION");
        } else if (resellerBmmVersion.equals(editonCode)) {
            edition = I18N.get("Glossary").getString("RESELLER_BMM_EDITION");
        }
        return edition;
    }

    /**
     * Returns -999 until setStatusCode is first called, and getSuccessMessage gives "" for that
     * value.
     */
    public static int getStatusCode() {
        return statusCode;
    }

    /**
     * RequestAnswerReader stores here the number parsed from the answer file, or 10 when the file
     * is missing.
     */
    public static void setStatusCode(int aStatusCode) {
        statusCode = aStatusCode;
    }

    /**
     * Maps codes 0 to 12 to the preloaded texts; any other code, such as the initial -999, returns
     * "" rather than null. The parameter shadows the static statusCode field, so the message
     * follows the argument, not the stored code.
     */
    public static String getSuccessMessage(int statusCode) {
        String message = "";
        switch (statusCode) {
        case 0:
            message = LicenceVersions.successMessage0;
            break;
        case 1:
            message = LicenceVersions.successMessage1;
            break;
        case 2:
            message = LicenceVersions.successMessage2;
            break;
        case 3:
            message = LicenceVersions.successMessage3;
            break;
        case 4:
            message = LicenceVersions.successMessage4;
            break;
        case 5:
            message = LicenceVersions.successMessage5;
            break;
        case 6:
            message = LicenceVersions.successMessage6;
            break;
        case 7:
            message = LicenceVersions.successMessage7;
            break;
        case 8:
            message = LicenceVersions.successMessage8;
            break;
        case 9:
            message = LicenceVersions.successMessage9;
            break;
        case 10:
            message = LicenceVersions.successMessage10;
            break;
        case 11:
            message = LicenceVersions.successMessage11;
            break;
        case 12:
            message = LicenceVersions.successMessage12;
            break;
        }
        return message;
    }

    /**
     * True for the four educational OLAP codes or for any code containing "_sap_". For example,
     * "process_olap_sap_version" matches and "olap_version" does not.
     */
    public static boolean isSapEdition() {
        return isEducationalEdition() || getVersion().indexOf("_sap_") >= 0;
    }

    /**
     * Besides the educational codes and any code containing "_palo_", the plain olap and
     * process_olap codes count as Palo by exact match. So "olap_sap_version" is not Palo, while
     * "olap_sap_palo_version" is.
     */
    public static boolean isPaloEdition() {
        String edition = getVersion();
        return isEducationalEdition() || olapVersion.equals(edition) || processOlapVersion.equals(edition)
                || edition.indexOf("_palo_") >= 0;
    }

    /**
     * True only for the educational codes and for codes containing "_ssas_". For example,
     * "olap_ssas_palo_version" is SSAS and plain "olap_version" is not.
     */
    public static boolean isSsasEdition() {
        String edition = getVersion();
        return isEducationalEdition() || edition.indexOf("_ssas_") >= 0;
    }

    /**
     * Exact match against the student and educational OLAP and process OLAP codes only. The
     * student and educational starter, standard and process codes do not count.
     */
    private static boolean isEducationalEdition() {
        String version = getVersion();
        return studentsOlapVersion.equals(version) || studentsProcessOlapVersion.equals(version)
                || educationalOlapVersion.equals(version) || educationalProcessOlapVersion.equals(version);
    }

}
