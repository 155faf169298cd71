/*
 * Builds a licence request record and writes it as registration.dat into the working directory
 * given by the user.dir property. One record from LicenceKeys.createLicenceRequest(0) is assigned
 * to the static licenceInfo fields of LicenceRequest and LicenceKey before the file is written.
 * The method returns true when the file is written, and false after the error handler has reported
 * the failure.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.licence.LicenceKey;
import de.fenmedor.methods.licence.util.licence.LicenceRequest;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenceFileSetup
{

    /** Eine Loggerklasse - wird als Singleton zur Verfuegung gestellt. */
    private static Logger logger = Logger.getLogger(LicenceServerClient.class.getPackage().getName());

    private static String userDir = System.getProperty("user.dir");

    // ----------------------------------------------------------------------
    // createRegistrationFile
    // ----------------------------------------------------------------------
    public static boolean createRegistrationFile()
    {
        final de.fenmedor.methods.licence.model.LicenceInfo licenceInfo = LicenceKeys.createLicenceRequest(0);
        // Both static holders get the same instance, so reads through either class see one record.
        LicenceRequest.licenceInfo = licenceInfo;
        LicenceKey.licenceInfo = licenceInfo;
        final boolean success = true;

        final String fileName = "registration.dat";
        logger.log(Level.INFO, I18N.get("GUI").getString("ClientSendsMailMain.createFile_0_in_1" ), new Object[]{fileName, userDir});

        logger.log(Level.INFO, "user dir = " + userDir);

        //Checks if the user-directory exists. If not, directory will be created.
        final File userDirFile = new File(userDir);
        if (!userDirFile.exists()) {
            logger.log(Level.INFO,"The user directory will be created now!");
            userDirFile.mkdir();
        }
        
        // bei einem IOException wird ein zweiter Versuch unternommen
        Exception ex = LicenceRequest.createFile(userDir+File.separator+fileName);
        // Only an IOException leads to a second try. Any other returned exception goes straight to
        // the error report, and a null result means the file was written.
        if (ex instanceof IOException) {
            ex = LicenceRequest.createFile(userDir+File.separator+fileName);
        }
        // If the second try also fails, its exception, not the first one, is passed to the user
        // error message.
        if (ex != null) {
            LogConfigurator.getErrorHandler().userError("ClientSendsMailMain.could_not_create_regfile_because_{0}", new Object[]{ex});
            return false;
        }
        // success is constant true, so reaching this line always means the file was written.
        return success;
    }
}
