/*
 * Writes a licence request file named registration.dat into a given directory. It builds one
 * LicenceInfo and hands that same instance to LicenceRequest and LicenceKey through their static
 * fields. It then creates the directory if it is missing, has LicenceRequest write the file, and
 * records the file in lastFile on success.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.model.LicenceInfo;
import de.fenmedor.methods.licence.util.licence.LicenceRequest;
import de.fenmedor.methods.licence.util.licence.LicenceKey;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationFileCreator {

    private static Logger logger = Logger.getLogger(RegistrationFileCreator.class.getPackage().getName());
    private static String userDir = System.getProperty("user.dir");
    /** The registration file written last, named on the e-mail page of the wizard. */
    public static File lastFile;

    /**
     * path is joined to "registration.dat" by plain concatenation, so it needs a trailing
     * separator: "/home/u/lic/" gives "/home/u/lic/registration.dat". mkdir creates only the last
     * directory level. createFile returns a write error instead of throwing it; that error is
     * reported to the user and yields false, leaving lastFile unchanged.
     */
    public static boolean createRegistrationFile(String path) {
        LicenceInfo model;

        model = LicenceKeys.createLicenceRequest(0);

        // Both classes get the same model instance, and both assignments happen before createFile
        // runs.
        LicenceRequest.licenceInfo = model;
        LicenceKey.licenceInfo = model;

        boolean successfull_created;

        successfull_created = true;

        logger.log(Level.INFO, I18N.get("GUI").getString("ClientSendsMailMain.createFile_0_in_1"), new Object[] { "registration.dat",
                path });

        File dir = new File(path);
        if (!dir.exists()) {
            logger.log(Level.INFO, "The user directory will be created now!");
            dir.mkdir();
        }

        Exception ex = LicenceRequest.createFile(path + "registration.dat");
        if (ex != null) {
            LogConfigurator.getErrorHandler().userError("ClientSendsMailMain.could_not_create_regfile_because_{0}", new Object[] {ex});
            successfull_created = false;
        } else {
            lastFile = new File(path + "registration.dat");
        }

        return successfull_created;
    }
}
