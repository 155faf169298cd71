package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Builds and stores LicenceRequest-File information.
 * <p>
 * LicenceRequest-File contains the licence information and the key built
 * from the VM properties, together with a timestamp and an encoded
 * check part.
 * </p>
 *
 */
public class LicenceRequest {
    /**
     * current registered License-Information
     */
    public static LicenceInfo licenceInfo;
    private static Logger logger = Logger.getLogger(LicenceRequest.class.getPackage().getName());


    /**
     * builds the File-Content.
     *@return String File-Content
     */
    public static String buildRequest() {


        // Needs licenceInfo to be set. The content is name, company, email and timestamp, each
        // ending in CRLF, then the machine key, then a space and a crypt check value.
        StringBuffer sb = new StringBuffer();
        sb.append(licenceInfo.name + "\r\n");
        sb.append(licenceInfo.company + "\r\n");
        sb.append(licenceInfo.email + "\r\n");
        sb.append(System.currentTimeMillis() + "\r\n");
        sb.append(LicenceKey.buildKey());

        String theString = sb.toString();
        int cVal, cMod;
        cMod = theString.length();

        // rotate the content by a checksum of each licence field
        cVal = checksum(licenceInfo.name, cMod);
        // Each rotation moves the first cVal characters to the end; for example "abcdef" with cVal
        // 2 becomes "cdefab". The check value therefore changes when name, company or email
        // changes.
        theString = theString.substring(cVal, theString.length()) + theString.substring(0, cVal);
        cVal = checksum(licenceInfo.company, theString.length());
        theString = theString.substring(cVal, theString.length()) + theString.substring(0, cVal);
        cVal = checksum(licenceInfo.email, theString.length());
        theString = theString.substring(cVal, theString.length()) + theString.substring(0, cVal);
        
        // The salt is the first two characters of name plus "..", with characters outside the
        // crypt alphabet turned into "."; the ".." covers names shorter than two characters.
        sb.append(" " + UnixCrypt.crypt(theString, (licenceInfo.name + "..").replaceAll("[^./0-9A-Za-z]", ".")).replace('/', 'A').replace('.', 'u'));
        return sb.toString();
    }

    /**
     * builds string and stores to defined file.
     * Method checks existence of previous regfile and tries to delete it
     * @param pRegFileName the FileName of the registration file
     * @return Exception error that occured, or null on success
     */
    public static Exception createFile(String pRegFileName) {
        File f = new File(pRegFileName);

        // If an older file cannot be deleted, no new file is written.
        if (f.exists()) {
            if (!f.delete()) {
                logger.log(Level.INFO, "No acces to registration file");
                return new Exception("An older registration-file exists, and cannot be deletet. Please remove it first.");
            }
        }

        try {
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(LicenceRequest.buildRequest().getBytes());
            fos.close();
        } catch (Exception e) {
            logger.log(Level.INFO,
                    I18N.get("Errors").getString("LicenceRequest.errorInCreatingFile_{0}_{1}"),
                    new Object[]{"registration.dat", e.getMessage()}
            );
            // The error is returned, not thrown, so the caller decides how to report it.
            return e;
        }
        logger.log(Level.INFO, I18N.get("GUI").getString("LicenceRequest.regFile_{0}_WasCreated"), pRegFileName);
        return null;
    }

    /**
     * creates Checksum intern.
     * @param pKeyString key to build checksum upon
     * @param pLength length of the data
     * @return int checksum
     */
    private static int checksum(String pKeyString, int pLength) {
        int sum = 0;
        byte[] keyBytes = pKeyString.getBytes();
        for (int i = 0; i < keyBytes.length; i++) {
            sum += keyBytes[i];
        }
        // For ASCII text the result is in 0 to pLength-1; for example "ab" sums to 195, which
        // gives 45 with length 50. An empty string gives 0, so no rotation happens.
        return sum % pLength;
    }
}
