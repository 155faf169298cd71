/*
 * Decides which edition is active on this machine. checkLicence takes the edition from
 * LicenceChecker when settings report a licence as available. Otherwise it decrypts the stored
 * licence code with key data from LicenceKeys and reads the sixth licence line (property codes)
 * and the seventh (edition name). In both paths applyEdition maps the name to a LicenceVersions
 * constant and sets it globally, falling back to demo. Property codes bind a licence to a machine:
 * the MachineFingerprint id is compared part by part with the stored code through matchesAny.
 */
package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.Licence.LicenceAccessDeniedException;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.LicenceCrypto;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LicenceValidator, contains all needed methods for licence validation
*/
public class LicenceValidator {

    public static Logger logger = Logger.getLogger(LicenceValidator.class.getPackage().getName());
    
	public static String source = "internet";
	private static HashMap cache = new HashMap();
		
	public static void setSource(String source) {
		LicenceValidator.source = source;
	}

	public static String getSource() {
		return source;
	}

 	/**
 	 * Licence code and property code are persisted through ModelerSettings; nothing here checks
 	 * the code before saving it.
 	 */
 	public static void saveLicence(String licenceCode) {
		ModelerSettings.setLicenceFenmedorKey(licenceCode);
	}
 	
 	public static String loadLicence() {
		return ModelerSettings.getLicenceFenmedorKey();
	}
 	
	/**
	 * Checks only that a non-blank licence code is stored and that this machine's property code
	 * matches; the licence itself is not decrypted here.
	 */
	public static boolean isLicensed() throws LicenceAccessDeniedException {
		boolean result = false;

		String licence = loadLicence();
		//only validate if the licence is there
		if (licence!=null &&licence.trim().length() > 0) {
			//Verify that the property code matches this machine
			if (isPropertyCodeValid()) {
				result = true;
			}
		}
		
		return result;
	}

	public static boolean isPropertyCodeValid() {
		boolean ok = false;
	
		// Spaces and '-' are stripped from the machine id, so the stored property code must be
		// kept in the same stripped form to match.
		String propertyCode = MachineFingerprint.stripSeparators(MachineFingerprint.getMachineId());
		String keys = ModelerSettings.getPropertyCode();
		
		if (LicenceValidator.matchesAny(propertyCode, keys)) {
			ok = true;
		}
		return ok;
	}
	
	private static boolean matchesAny (String propertyCode, String keys) {
		boolean ok = false;
		// String.split treats the separator as a regular expression. A match needs any key part to
		// equal any machine part after trimming: parts {X, Y} against keys {Z, Y} match on Y, and
		// both loops stop there.
		String [] propertyCodes = propertyCode.split(LicenceVersions.separator);
		String [] keyParts = keys.split(LicenceVersions.separator);

		for (int k=0; k<keyParts.length; k++) {
			for (int p=0; p<propertyCodes.length; p++) {
				if (keyParts[k]!=null && keyParts[k].trim().equals(propertyCodes[p].trim())) {
					ok = true;
					break;
				}
			}
			if (ok) {
				break;
			}
		}
		return ok;
	}

 	// Returns the current plain licence string
	private static String decryptLicence(String licence) {
		String plain = "";
		// A null argument means the licence code stored in settings.
		if (licence==null) licence = loadLicence();
		// Exponent and modulus come from the key data of createLicenceRequest(0). Any failure is
		// logged and leaves the plain text empty; an ArrayIndexOutOfBoundsException is logged at
		// INFO as an unregistered install.
		try {
			// Decrypt the supplied licence using the public key data
			plain = LicenceCrypto.decryptCiphers (
					licence,
							LicenceKeys.getExponent(
								LicenceKeys.createLicenceRequest(0).keyData
									), LicenceKeys.getModulus(
											LicenceKeys.createLicenceRequest(0).keyData));
			logger.log(Level.FINE, "LicenceValidator, the plain string is: {0}", new Object[]{plain});
		}
		catch(ArrayIndexOutOfBoundsException e) {
			logger.log(Level.INFO, "It seems that you are not registrated yet: {0}", new Object[]{e});
		}
		catch (Exception a) {
			logger.log(Level.WARNING, "Exception in registration process {0}", new Object[]{a});
		}
		return plain;
	}

	//Returns the first number in the licence string
	public static int parseLicenceNumber(String licence) {
		// Returns -999 when the plain text has no lines, e.g. after a failed decryption, and 11
		// when the first line is not an integer. Plain text "3\n..." gives 3.
		int out = -999;
		String plain = "";
		if (licence==null) licence = loadLicence();
		plain = decryptLicence(licence);
		logger.log(Level.FINE, "plain = {0}", new Object[]{plain});

		StringTokenizer stk = new StringTokenizer(plain, "\n");
		try {
			String firstnumber = stk.nextToken().trim();
			out = Integer.parseInt(firstnumber);
		}
		catch (NumberFormatException e) {
			return 11;
		}
		catch (NoSuchElementException e) {
			// do nothing.
		}
		return out;
	}
		 
	/**
	 * Maps an exact, case-sensitive edition name to its LicenceVersions constant and sets it as
	 * the global version. Any other name sets the demo version and returns false, so the result
	 * tells whether a named edition was applied.
	 */
	private static boolean applyEdition(String licenceVersion) {

		boolean isValidEdition = true;
		if (licenceVersion.equals("STANDARD Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.standardVersion);
		}
		else if (licenceVersion.equals("STUD_STANDARD Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.studentsStandardVersion);
		}
		else if (licenceVersion.equals("EDU_STANDARD Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.educationalStandardVersion);
		}
		else if (licenceVersion.equals("STARTER Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.starterVersion);
		}
		else if (licenceVersion.equals("STUD_STARTER Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.studentsStarterVersion);
		}
		else if (licenceVersion.equals("EDU_STARTER Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.educationalStarterVersion);
		}
		else if (licenceVersion.equals("RESELLER_BMM Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.resellerBmmVersion);
		}
		else if (licenceVersion.equals("BI_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapVersion);
		}
		else if (licenceVersion.equals("BI_SAP_SSAS Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapSapSsasVersion);
		}
		else if (licenceVersion.equals("BI_SAP_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapSapPaloVersion);
		}
		else if (licenceVersion.equals("BI_SAP Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapSapVersion);
		}
		else if (licenceVersion.equals("BI_SSAS_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapSsasPaloVersion);
		}
    else if (licenceVersion.equals("BI_SSAS Edition"))
    {
      LicenceVersions.setVersion(LicenceVersions.olapSsasVersion);
    }
		else if (licenceVersion.equals("BI_SAP_SSAS_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.olapSapSsasPaloVersion);
		}
		else if (licenceVersion.equals("STUD_BI Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.studentsOlapVersion);
		}
		else if (licenceVersion.equals("EDU_BI Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.educationalOlapVersion);
		}
		else if (licenceVersion.equals("PROCESS_BI_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.processOlapVersion);
		}
		else if (licenceVersion.equals("PROCESS_BI_SAP_PALO Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.processOlapSapPaloVersion);
		}
		else if (licenceVersion.equals("PROCESS_BI_SAP_SSAS Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.processOlapSapSsasVersion);
		}
		else if (licenceVersion.equals("PROCESS_BI_SAP Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.processOlapSapVersion);
		}
    else if (licenceVersion.equals("PROCESS_BI_SSAS_PALO Edition"))
    {
      LicenceVersions.setVersion(LicenceVersions.processOlapSsasPaloVersion);
    }
    else if (licenceVersion.equals("PROCESS_BI_SSAS Edition"))
    {
      LicenceVersions.setVersion(LicenceVersions.processOlapSsasVersion);
    }
    else if (licenceVersion.equals("PROCESS_BI_SAP_SSAS_PALO Edition"))
    {
      LicenceVersions.setVersion(LicenceVersions.processOlapSapSsasPaloVersion);
    }
    else if (licenceVersion.equals("STUD_PROCESS_BI Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.studentsProcessOlapVersion);
		}
		else if (licenceVersion.equals("EDU_PROCESS_BI Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.educationalProcessOlapVersion);
		}
		else if (licenceVersion.equals("STUD_PROCESS Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.studentsProcessVersion);
		}
		else if (licenceVersion.equals("EDU_PROCESS Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.educationalProcessVersion);
		}
		else if (licenceVersion.equals("PROCESS Edition"))
		{
			LicenceVersions.setVersion(LicenceVersions.processVersion);
		}
	    else //demo
	    {
	    	LicenceVersions.setVersion(LicenceVersions.demoVersion);
      	    isValidEdition = false;  // if is demo - return false
	    }
     return isValidEdition;
	}
		

	/**
	 * Returns applyEdition's result, so true means a known edition is now active. The version is
	 * set as a side effect in every path.
	 */
	public static boolean checkLicence() {
		int licencingErrors = 1;
    String[]  parsedVersion;
		int imagenumber = 0;
		boolean validated = false;

		if (ModelerSettings.isLicenceAvailable()) {
		  parsedVersion = LicenceChecker.getLicenceInfo();
      try {
        // Entry 7 of the licence info is read as a number for addInstance; a missing or
        // non-numeric entry becomes 0.
        imagenumber =  Integer.valueOf(parsedVersion[7]).intValue();  
      }
      catch (Exception e) {
        imagenumber = 0;
      }

      // Short-circuit evaluation calls LicenceChecker.addInstance only for non-demo editions; if
      // it returns false, the edition falls back to demo.
      if (!parsedVersion[0].equals(LicenceVersions.demoVersion) && 
          !LicenceChecker.addInstance(imagenumber)) {
        parsedVersion[0] = LicenceVersions.demoVersion;
      }
      logger.log(Level.FINE, "LicenceValidator.parsedVersion {0} ", new Object[]{parsedVersion});
      validated = applyEdition(parsedVersion[0]);
		}
		else {
			// A message dialog appears when a licence file path is configured but no licence is
			// available; processing then continues with the stored code.
			if (!ModelerSettings.getLicenceFilePath().equals("")) {
				new DialogFactory(null).showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.NoLicenceFound"));
			}

			String licence = LicenceValidator.decryptLicence(null);

			StringTokenizer stk = new StringTokenizer(licence, "\n");
			String token = "";

			// Starts from the current version. This value is kept if the property code check
			// fails, the sixth licence line does not match, or the licence has fewer than seven
			// lines.
			String parsedVersionNew = LicenceVersions.getVersion();

			//line number within the licence string
			int i = 1;


			if (isPropertyCodeValid()) {

				while (stk.hasMoreTokens()) {

					// Tokens are counted from 1. The sixth must contain a property code matching
					// the stored one with spaces removed, or parsing stops before the seventh,
					// which holds the edition name.
					token = stk.nextToken();

						//compare/verify the property codes
						if (i == 6 && !LicenceValidator.matchesAny(ModelerSettings.getPropertyCode().replace(" ",""), token.replace(" ",""))) {
							logger.log(Level.INFO, "LicenceValidator: PropertyCode not Equal");
							break;
						}

						if (i == 7) {
							logger.log(Level.FINE, "setExternalVersion:token = {0}", new Object[]{parsedVersionNew});
							parsedVersionNew = token.trim();
						}

					i++;
				} //parsing licence-string ends
			}
			else {
				logger.log(Level.INFO, "LicenceValidator: PropertyCode not Valid");
			}

			logger.log(Level.FINE, "LicenceValidator.parsedVersion {0} ", new Object[]{parsedVersionNew});
			validated = applyEdition(parsedVersionNew);
			
		}//else ends

		return validated;
}
}
