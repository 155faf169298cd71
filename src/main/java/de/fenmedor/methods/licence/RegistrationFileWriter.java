/*
 * Prepares a licence configuration for the registration classes, makes sure the target directory
 * exists, and writes registration.dat into it. A failed write is reported through the error
 * handler and turns the result false.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceConfig;
import de.fenmedor.methods.licence.model.RsaKeys;
import de.fenmedor.methods.licence.util.licence.InstanceIdentifier;
import de.fenmedor.methods.licence.util.licence.LicenceRequest;
import de.fenmedor.util.LogSetup;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasse zum Erzeugen der Registrierungsdatei 
 */
public class RegistrationFileWriter{

  /**
   * LicenceConnector is used unqualified, so it shares this package, and the logger is named
   * "de.fenmedor.methods.licence".
   */
  private static Logger logger = Logger.getLogger(LicenceConnector.class.getPackage().getName());
  private static String userDir = System.getProperty("user.dir");

  /**
  * Es wird versucht, eine Registrierungsdatei 'registration.dat' im angegebenen Verzeichnis zu erzeugen
  * @param mandatoryPath Pfad für die zu erzeugende Registrierungsdatei
  */
  public static boolean createRegistrationFile(String mandatoryPath)
  {
    LicenceConfig config = RsaKeys.createConfig(0);
    // Both classes read these static fields, so they must be set before the registration file is
    // written below.
    LicenceRequest.config = config;
    InstanceIdentifier.config = config;
    logger.log(Level.INFO, I18N.get("GUI").getString("ClientSendsMailMain.createFile_0_in_1"), new Object[]{"registration.dat",mandatoryPath});
    File uDir_check = new File(mandatoryPath);

    if (!uDir_check.exists())
    {
      logger.log(Level.INFO, "The user directory will be created now!");
      uDir_check.mkdir();
    }

    // The file name is appended with no separator, so mandatoryPath must end with one: "/tmp/reg/"
    // gives "/tmp/reg/registration.dat".
    Exception regException = LicenceRequest.writeRegistrationFile(mandatoryPath + "registration.dat");
    boolean registrationSuccess = true;

    // A null return means the write succeeded.
    if(regException != null)
    {
        LogSetup.getErrorHandler().reportError("ClientSendsMailMain.could_not_create_regfile_because_{0}", new Object[]{regException});
        registrationSuccess = false;
    }

    return registrationSuccess;
  }
}
