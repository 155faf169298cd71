/*
 * Upgrades project XML files from older format versions to the current one, and compares version
 * strings. upgrade parses the file into a DOM document, reads the root's version attribute,
 * optionally copies the file to a backup, and passes the document through a chain of
 * VersionUpgrade steps. Each step is looked up by a name built from its source version and reports
 * the version it produces. The document is serialized and written over the file only when every
 * step succeeds. initialize must run first, since it fetches the component lookup used to find the
 * steps.
 */
package de.fenmedor.model.xml;

import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ProjectStorage;
import de.fenmedor.util.LogConfigurator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * 
 * Version handling and upgrading of project XML files.
 * 
 *
 */
class VersionMaintenance extends AbstractContainerComponent implements VersionChecker {

    /**
     * Looked up in initialize, so getIncrementer must not run before the container has
     * initialized this component.
     */
    private ComponentLookup componentFactory;

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Cache of upgrade steps keyed by source version string, filled by getIncrementer.
     */
    private final Map incrementers = new HashMap();

    @Override
    public void initialize() {
        super.initialize();

        // Taken from the container's children under the key "ComponentFactory".
        componentFactory = (ComponentLookup) children.get("ComponentFactory");
    }

    /**
     * Upgrade the given file, transforming the XML into the current format.
     * 
     * @param filePath the path of the XML file whose contents are to be upgraded
     * @param is the XML contents of the file
     * @param doBackup if true, the previous contents are backed up to filePath plus appropriate
     *        suffix
     * @return the upgraded document if successful, null otherwise (the file will not be modified in
     *         case of an error.
     * @throws IOException
     */
    public InputStream upgrade(String filePath, InputStream is, boolean doBackup)
            throws IOException {
        File file = new File(filePath);

        Document document = XmlProjectIds.parse(is);
        String version = getDocumentVersion(document);

        boolean success = true;
        if (doBackup) {
            // Version "2.1.3" gives "_BACKUP_2_1_3". "2.1" splits into "2", "1" and an empty part,
            // giving "_BACKUP_2_1_", so it is formatted again with two parts to drop the trailing
            // underscore.
            String appendix = MessageFormat.format("_BACKUP_{0}_{1}_{2}", splitVersion(version));
            if (appendix.endsWith("_"))
                appendix = MessageFormat.format("_BACKUP_{0}_{1}", splitVersion(version));
            success = copyFile(filePath, uniqueBackupFile(file, appendix));
            if (!success) {
                LogConfigurator.getErrorHandler().userError("VersionMaintenance_upgradeToCurrentVersion.cannotWriteTo_{0}", new Object[] { file });
                return null;
            }
        }

        // All steps run on the in-memory document. The file is written only after every step
        // succeeds, so a failed step leaves it unchanged.
        success = upgradeThroughVersions(document);

        if (success) {

            byte[] bytes = XmlProjectIds.serialize(document);

            writeFile(filePath, bytes);
            // The written bytes are also returned as a stream, so the caller can read the upgraded
            // content without opening the file again.
            return new ByteArrayInputStream(bytes);
        }

        return null;
    }

    private boolean copyFile(String filePath, File backupFile) throws IOException {
        BufferedInputStream bi = new BufferedInputStream(new FileInputStream(
                filePath));
        BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(
                backupFile));
        byte[] buf = new byte[4096];
        int n = 0;
        // read returns -1 at end of stream; with a non-empty buffer it does not return 0 before
        // then.
        while ((n = bi.read(buf)) > 0) {
            bo.write(buf, 0, n);
            bo.flush();
        }
        bo.close();
        bi.close();
        return true;
    }

    private void writeFile(String filePath, byte[] bytes) throws IOException {
        BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(
                filePath));
        bo.write(bytes);
        bo.close();
    }

    /**
     * Walks KNOWN_VERSIONS in order, expecting each step's target to be the next entry. For a list
     * such as {"1.0", "1.1"} and a document at "1.0", the step for "1.0" runs, its target must
     * equal "1.1", and the step for "1.1" runs next. After the first match, any entry that differs
     * from the current version aborts with false. A version not in the list runs no step and
     * returns true.
     */
    private boolean upgradeThroughVersions(Document document) {
        boolean gotInterruptedResult = false;

        String version = getDocumentVersion(document);
        for (int i = 0; i < KNOWN_VERSIONS.length; i++) {
            String knownVersion = KNOWN_VERSIONS[i];

            if (knownVersion.equals(version)) {
                gotInterruptedResult = true;

                VersionUpgrade vInc = getIncrementer(version);
                boolean success = vInc.upgrade(document);
                if (!success) {
                    if (logger.isLoggable(Level.FINE))
                        logger
                                .log(Level.FINE, "Upgrade to version {0} failed.",
                                        new Object[] {
                                            version
                                        });
                    return false;
                }
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE, "Upgrade to version {0} succeeded.",
                            new Object[] {
                                version
                            });
                // The next entry in KNOWN_VERSIONS is compared against this target.
                version = vInc.getTargetVersion();
            } else if (gotInterruptedResult) {
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE,
                            "Upgrade to version {0} failed. Lost track.", new Object[] {
                                version
                            });
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts more underscores before the appendix until the name is free: "x.xml_BACKUP_2_1",
     * then "x.xml__BACKUP_2_1", and so on.
     */
    private File uniqueBackupFile(File originalFile, String appendix) {
        String path = originalFile.getAbsolutePath();
        File backupFile;
        String nameExt = "";
        do {
            backupFile = new File(path + nameExt + appendix);
            nameExt += "_";
        } while (backupFile.exists());
        return backupFile;
    }

    /**
     * Step names follow the version: "1.2.0" gives "VersionIncrementer_1_2_0", and a two-part
     * "1.2" gives "VersionIncrementer_1_2" once the trailing underscore is dropped, as in upgrade.
     */
    private VersionUpgrade getIncrementer(String version) {
        VersionUpgrade vInc = (VersionUpgrade) incrementers.get(version);
        if (vInc == null) {
            String iName = MessageFormat.format("VersionIncrementer_{0}_{1}_{2}", splitVersion(version));
            if (iName.endsWith("_"))
                iName = MessageFormat.format("VersionIncrementer_{0}_{1}", splitVersion(version));
            vInc = (VersionUpgrade) componentFactory.findComponent(iName);
            incrementers.put(version, vInc);
        }
        return vInc;
    }

    private String getDocumentVersion(Document document) {
        // DOM getAttribute returns an empty string, not null, when the attribute is missing.
        return document.getDocumentElement().getAttribute("version");
    }

    /**
     * Compares two Version Strings.
     * Returns 1 if v1 < v2, 0 if v1 == v2, and -1 if v1 > v2
     */
    public int compareVersions(String v1, String v2) {
        // Parts are compared as numbers from left to right, so "1.10" against "1.9" returns -1
        // because 10 is greater than 9.
        int[] version1 = parseVersion(v1);
        int[] version2 = parseVersion(v2);
        for (int i = 0; i < 3; i++) {
            if (version1[i] < version2[i])
                return 1;
            if (version1[i] > version2[i])
                return -1;
        }
        return 0;
    }
    
    /**
     * Returns 0 if version is the EXACT current version.
     * Returns 1 if version is a known (and valid) older version.
     * Returns -1 if the version is invalid or newer than current.
     */
    public int checkVersion(String version) {
        // An older version is accepted only if it appears in KNOWN_VERSIONS. An older but unlisted
        // version returns -1, the same as a newer one.
        int cmp = compareVersions(version.trim(), ProjectStorage.VERSION);
        if (cmp == 0)
            return 0;
        if (cmp == 1) {
            for (int i = 0; i < KNOWN_VERSIONS.length; i++) {
                if (KNOWN_VERSIONS[i].equals(version.trim()))
                    return 1;
            }
        }
        return -1;
    }
    
    public int[] parseVersion(String version) {
        String[] parts = splitVersion(version);
        int[] ret = new int[3];
        for (int i = 0; i < 3; i++) {
            Integer part;
            try {
                part = new Integer(parts[i]);
            } catch (NumberFormatException e) {
                part = new Integer(0);
            }
            ret[i] = part;
        }

        return ret;
    }

    public String[] splitVersion(String version) {
        // A limit of 3 keeps any further dots in the last part and keeps trailing empty parts.
        // Shorter results are padded with empty strings to three.
        String[] parts = version.split("\\.", 3);
        String empty = "";
        switch (parts.length) {
        case 0:
            return new String[] {
                    empty, empty, empty
            };
        case 1:
            return new String[] {
                    parts[0], empty, empty
            };
        case 2:
            return new String[] {
                    parts[0], parts[1], empty
            };
        default:
            return parts;
        }

    }
}
