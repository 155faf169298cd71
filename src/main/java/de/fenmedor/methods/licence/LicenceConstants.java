/*
 * Holds licence edition identifiers, a licence status code and localized success texts as static
 * state, and answers which edition is active and which OLAP connectors it unlocks. getEditionName
 * maps an edition identifier to a localized glossary name. isSapEnabled, isPaloEnabled and
 * isSsasEnabled test the current identifier for a "_sap_", "_palo_" or "_ssas_" segment. Every
 * edition query reads the edition through getCurrentVersion, which asks LicenceVersions, while
 * setCurrentVersion writes only the local currentVersion field. The status stored with
 * setLicenceStatus is meant as an index from 0 to 12 into the thirteen success messages that
 * getSuccessMessage returns.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasse zum Bereitstellen von Konstanten
 */

public final class LicenceConstants
{
	// nicht instanziierbar
	private LicenceConstants()
	{};
	
	/**
	 * The logger is named after the package, "de.fenmedor.methods.licence", so its level and
	 * handlers follow that package's logging configuration.
	 */
	private static Logger logger = Logger.getLogger(LicenceConstants.class.getPackage().getName());
	public static String separator = ";";
  /**
   * Edition identifiers are compared both with equals and by substring, so their exact spelling,
   * including the underscores around sap, ssas and palo, decides which display name and which
   * connectors an edition gets.
   */
  public static String demoVersion = "demo_version";
  public static String starterVersion = "starter_version";
  public static String studentsStarterVersion = "students_starter_version";
  public static String educationalStarterVersion = "educational_starter_version";
  public static String resellerBmmVersion = "reseller_bmm_version";
  public static String standardVersion = "standard_version";
  public static String studentsStandardVersion = "students_standard_version";
  public static String educationalStandardVersion = "educational_standard_version";
  public static String processVersion = "process_version";
  public static String studentsProcessVersion = "students_process_version";
  public static String educationalProcessVersion = "educational_process_version";
  public static String olapVersion = "olap_version";
  public static String olapSapVersion = "olap_sap_version";
  public static String olapSsasVersion = "olap_ssas_version";
  public static String olapSapSsasVersion = "olap_sap_ssas_version";
  public static String olapSapPaloVersion = "olap_sap_palo_version";
  public static String olapSsasPaloVersion = "olap_ssas_palo_version";
  public static String olapSapSsasPaloVersion = "olap_sap_ssas_palo_version";
  public static String studentsOlapVersion = "students_olap_version";
  public static String educationalOlapVersion = "educational_olap_version";
  public static String processOlapVersion = "process_olap_version";
  public static String processOlapSapVersion = "process_olap_sap_version";
  public static String processOlapSsasVersion = "process_olap_ssas_version";
  public static String processOlapSapSsasVersion = "process_olap_sap_ssas_version";
  public static String processOlapSapPaloVersion = "process_olap_sap_palo_version";
  public static String processOlapSsasPaloVersion = "process_olap_ssas_palo_version";
  public static String processOlapSapSsasPaloVersion = "process_olap_sap_ssas_palo_version";
  public static String studentsProcessOlapVersion = "students_process_olap_version";
  public static String educationalProcessOlapVersion = "educational_process_olap_version";
	/**
	 * Starts as the demo identifier and is overwritten only by setCurrentVersion;
	 * getCurrentVersion does not read this field.
	 */
	public static String currentVersion = demoVersion;
  /**
   * Built once when the class loads from the working directory and the platform separator, e.g. a
   * working directory /work gives /work/requestAnswer.dat.
   */
  public static final String requestAnswerPath = System.getProperty("user.dir")+System.getProperty("file.separator")+"requestAnswer"+".dat";

  /**
   * -999 stands for "no answer checked yet" and has no success message.
   */
  public static int licenceStatus = -999;
  /**
   * Resolved once when the class loads, so a later change of language is not reflected.
   */
  public static final String successMessage0 = I18N.get("GUI").getString("LicenceConstants.successValue0");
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

	/**
	 * Setzen der aktuellen Edition
	 */
	public static void setCurrentVersion(String version)
	{
		// The new edition is logged at INFO through a localized message before the field is
		// assigned.
		logger.log(Level.INFO, I18N.get("GUI").getString("LicenceConstants_setVersion_{0}", version));
		LicenceConstants.currentVersion = version;
	}
	
	/**
	 * Zurückgeben der aktuellen Edition
	 * @return gerade benutzte Edition
   */  
  public static String getCurrentVersion()
	{
		// Returns LicenceVersions.getVersion() rather than the currentVersion field, and every
		// edition and connector query below goes through this method.
		return LicenceVersions.getVersion();
	}
	
	/**
	 * Zurückgeben des Namens der aktuellen Edition in klarem Text
	 * @return gerade benutzte Edition
   */ 
  public static String getCurrentEditionName()
	{
		// Combines the two lookups, so the display name always matches whatever getCurrentVersion
		// reports at the time of the call.
		return getEditionName(getCurrentVersion());
	}
  
  /**
   * Zurückgeben des Namens der als Parameter übergebenen Edition in klarem Text
	 * @return der als Parameter übergebenen Edition
   */
  public static String getEditionName(String version)
	{
		// Any unknown or null version falls back to the demo edition name.
		String result = I18N.get("Glossary").getString("DEMO_EDITION");
		
		// The constant sits on the left of each equals, so a null version matches no branch, and
		// the first matching branch wins; demo_version itself has no branch and keeps the default.
		if (LicenceConstants.standardVersion.equals(version))
			result = I18N.get("Glossary").getString("STANDARD_EDITION");
    else if (LicenceConstants.studentsStandardVersion.equals(version))
			result = I18N.get("Glossary").getString("STUDENTS_STANDARD_EDITION");
    else if (LicenceConstants.educationalStandardVersion.equals(version))
			result = I18N.get("Glossary").getString("EDUCATIONAL_STANDARD_EDITION");
    else if (LicenceConstants.starterVersion.equals(version))
			result = I18N.get("Glossary").getString("STARTER_EDITION");
    else if (LicenceConstants.studentsStarterVersion.equals(version))
			result = I18N.get("Glossary").getString("STUDENTS_STARTER_EDITION");
    else if (LicenceConstants.educationalStarterVersion.equals(version))
			result = I18N.get("Glossary").getString("EDUCATIONAL_STARTER_EDITION");
    else if (LicenceConstants.processVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_EDITION");
		else if (LicenceConstants.studentsProcessVersion.equals(version))
			result = I18N.get("Glossary").getString("STUDENTS_PROCESS_EDITION");
    else if (LicenceConstants.educationalProcessVersion.equals(version))
			result = I18N.get("Glossary").getString("EDUCATIONAL_PROCESS_EDITION");
    else if (LicenceConstants.olapVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_EDITION");
    else if (LicenceConstants.olapSapVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SAP_EDITION");
    else if (LicenceConstants.olapSsasVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SSAS_EDITION");
    else if (LicenceConstants.olapSapSsasVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SAP_SSAS_EDITION");
    else if (LicenceConstants.olapSapPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SAP_PALO_EDITION");
    else if (LicenceConstants.olapSsasPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SSAS_PALO_EDITION");
    else if (LicenceConstants.olapSapSsasPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("OLAP_SAP_SSAS_PALO_EDITION");
    else if (LicenceConstants.studentsOlapVersion.equals(version))
			result = I18N.get("Glossary").getString("STUDENTS_OLAP_EDITION");
    else if (LicenceConstants.educationalOlapVersion.equals(version))
			result = I18N.get("Glossary").getString("EDUCATIONAL_OLAP_EDITION");
    else if (LicenceConstants.processOlapVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_EDITION");
    else if (LicenceConstants.processOlapSapVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_EDITION");
    else if (LicenceConstants.processOlapSsasVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SSAS_EDITION");
    else if (LicenceConstants.processOlapSapSsasVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_SSAS_EDITION");
    else if (LicenceConstants.processOlapSapPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_PALO_EDITION");
    else if (LicenceConstants.processOlapSsasPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SSAS_PALO_EDITION");
    else if (LicenceConstants.processOlapSapSsasPaloVersion.equals(version))
			result = I18N.get("Glossary").getString("PROCESS_OLAP_SAP_SSAS_PALO_EDITION");
    else if (LicenceConstants.studentsProcessOlapVersion.equals(version))
			result = I18N.get("Glossary").getString("STUDENTS_PROCESS_OLAP_EDITION");
    else if (LicenceConstants.educationalProcessOlapVersion.equals(version))
			result = I18N.get("Glossary").getString("EDUCATIONAL_PROCESS_OLAP_EDITION");
    else if (LicenceConstants.resellerBmmVersion.equals(version))
			result = I18N.get("Glossary").getString("RESELLER_BMM_EDITION");
		
		// The name is looked up through I18N on each call, whereas the success messages above are
		// fixed when the class loads.
		return result;
	}

  /**
   * Gibt einen Schlüssel für eine Erfolgsmeldung
   * @return LicenceConstants.licenceStatus Status
   */
  public static int getLicenceStatus()
  {
    // Returns -999 until setLicenceStatus has been called.
    return licenceStatus;
  }

  /**
   * Setzen des Statusschlüssels für die Erfolgsmeldung
   */
  public static void setLicenceStatus(int status)
  {
    // No range check: any int is stored, and a value outside 0 to 12 later yields an empty message
    // from getSuccessMessage.
    licenceStatus = status;
  }

  /**
   * Gibt eine Erfolgsmeldung in Abhängigkeit vom übergebenen Status zurück
   * @return String successMessage
   */
  public static String getSuccessMessage(int licenceStatus)
  {
    // Statuses outside 0 to 12, including the initial -999, yield an empty string.
    String successMsg = "";

     // The switch reads the parameter, which shadows the static field of the same name, so the
     // stored status matters here only when a caller passes getLicenceStatus() in.
     switch( licenceStatus )
    {
      case 0:
        successMsg = successMessage0;
        break;
      case 1:
        successMsg = successMessage1;
        break;
      case 2:
        successMsg = successMessage2;
        break;
      case 3:
        successMsg = successMessage3;
        break;
      case 4:
        successMsg = successMessage4;
        break;
      case 5:
        successMsg = successMessage5;
        break;
      case 6:
        successMsg = successMessage6;
        break;
      case 7:
        successMsg = successMessage7;
        break;
      case 8:
        successMsg = successMessage8;
        break;
      case 9:
        successMsg = successMessage9;
        break;
      case 10:
        successMsg = successMessage10;
        break;
      case 11:
        successMsg = successMessage11;
        break;
      case 12:
        successMsg = successMessage12;
        break;
    }

    return successMsg;
  }

  public static boolean isSapEnabled()
  {
    // The educational check runs first; the substring test then calls indexOf on
    // getCurrentVersion(), so a non-null version is required. E.g. process_olap_sap_palo_version
    // contains "_sap_" and is enabled, while olap_ssas_version is not.
    boolean result = false;

    // Matches "_sap_" only in the middle of a version, e.g. "olap_sap_version". Student and
    // educational OLAP editions are enabled regardless.
    if (isEducationalOlapEdition() || (LicenceConstants.getCurrentVersion().indexOf("_sap_") >= 0))
    {
      result = true;
    }

    return result;
  }

  public static boolean isPaloEnabled()
  {
    boolean result = false;
    // The version is read once per call so that every test below sees the same value. E.g.
    // olap_sap_palo_version matches "_palo_", while process_olap_sap_version matches no condition
    // and yields false.
    final String version = LicenceConstants.getCurrentVersion();

    // The plain OLAP and process-OLAP editions are enabled without a "_palo_" part.
    if (isEducationalOlapEdition()
        || olapVersion.equals(version)
        || processOlapVersion.equals(version)
        || (version.indexOf("_palo_") >= 0))
    {
      result = true;
    }

    return result;
  }

  public static boolean isSsasEnabled()
  {
    boolean result = false;
    final String version = LicenceConstants.getCurrentVersion();

    // Unlike isPaloEnabled, the plain olap_version and process_olap_version editions are not
    // enabled here: olap_version yields false, while process_olap_ssas_version contains "_ssas_"
    // and yields true.
    if (isEducationalOlapEdition() || (version.indexOf("_ssas_") >= 0))
    {
      result = true;
    }

    return result;
  }

  /**
   * True only for the four student and educational OLAP editions, which have no "_sap_", "_ssas_"
   * or "_palo_" part of their own.
   */
  private static boolean isEducationalOlapEdition()
  {
      boolean result = false;
      // Compared with equals against four fixed identifiers, so a null version yields false here,
      // and the indexOf calls in the connector checks are still reached.
      final String version = LicenceConstants.getCurrentVersion();

      if (studentsOlapVersion.equals(version)
        || studentsProcessOlapVersion.equals(version)
        || educationalOlapVersion.equals(version)
        || educationalProcessOlapVersion.equals(version))
      {
        result = true;
      }

      return result;
  }
}
