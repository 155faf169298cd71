/*
 * Reads the licence answer file, validates it and stores the outcome. readRequestAnswer resets the
 * LicenceInfo of LicenceRequest and LicenceKey, resolves the file location and reads the whole
 * text. LicenceValidator then parses a status number from that text; the number goes to
 * LicenceVersions.setStatusCode, and only 0 leads to saveLicence. The method returns true only
 * when the file exists, is read without error and parses to 0.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.licence.LicenceRequest;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.methods.licence.util.licence.LicenceKey;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAnswerReader {

    private static Logger logger = Logger.getLogger(RequestAnswerReader.class.getPackage().getName());
    private static final String requestAnswerFileName = "requestAnswer.dat";
    public static final String requestAnswerPath = System.getProperty("user.dir") + File.separator
            + requestAnswerFileName;

    public static final boolean readRequestAnswer(String path) {

        boolean successfull_create;
        successfull_create = true;
        // Two separate createLicenceRequest calls, so each class receives the result of its own
        // call.
        LicenceRequest.licenceInfo = LicenceKeys.createLicenceRequest(0);
        LicenceKey.licenceInfo = LicenceKeys.createLicenceRequest(0);

        logger.log(Level.INFO, "Looking for : {0}", new Object[]{requestAnswerFileName});

        // A null path uses the working directory, and a path already ending in the file name is
        // used as is. Any other path gets the name appended directly, so a directory needs its
        // trailing separator: "/data/" becomes "/data/requestAnswer.dat".
        File licence = new File(requestAnswerPath);
        if (path != null) {
            if (path.endsWith(requestAnswerFileName)) {
                licence = new File(path);
            } else {
                licence = new File(path + requestAnswerFileName);
            }
        }
        if (licence.exists()) {
            FileReader reader = null;
            StringBuffer buffer = new StringBuffer();

            try {
                reader = new FileReader(licence);

                int c;
                // FileReader decodes with the platform default charset, and the loop copies the
                // text into the buffer one character at a time.
                while ((c = reader.read()) != -1) {
                    buffer.append((char) c);
                }
                reader.close();
            } catch (IOException ioe) {
                successfull_create = false;
                logger.log(Level.WARNING,
                        I18N.get("Errors").getString("ClientReceiveMailMain.couldNotReadFile_{0}", requestAnswerPath));
            }

            // Parsing runs even after a read error, on whatever text was buffered. The parsed
            // number becomes the status code whether or not it is 0.
            int no = LicenceValidator.parseLicenceNumber(buffer.toString());
            LicenceVersions.setStatusCode(no);
            if (0 != no) { // some kind of error
                successfull_create = false;
            } else {
                LicenceValidator.saveLicence(buffer.toString());
            }
        } else {
            successfull_create = false;
            // Status 10 marks a missing file, and getSuccessMessage returns successMessage10 for
            // it.
            LicenceVersions.setStatusCode(10);
            logger.log(Level.WARNING,
                    I18N.get("Errors").getString("ClientReceiveMailMain.couldNotFindFile_{0}", licence.getAbsolutePath()));
        }

        return successfull_create;
    }
}
