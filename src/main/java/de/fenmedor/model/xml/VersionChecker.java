package de.fenmedor.model.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * The role "VersionMaintenance": tells whether a project file version can be read as it is, after
 * an upgrade, or not at all, and upgrades older files.
 */
public interface VersionChecker {

	/**
	 * The versions an upgrade step starts from, in the order the steps follow each other.
	 */
	String[] KNOWN_VERSIONS = {
		"0.4.0", "0.4.1", "0.4.2", "0.4.3", "0.4.4", "0.5.0", "0.5.1", "0.5.2", "0.5.4",
		"1.0", "1.2", "2.0", "2.1", "2.2", "3.3", "4.5", "5.0", "5.5", "6.0", "6.1"
	};

	/**
	 * @return 0 for the current version, 1 for a known older one, -1 otherwise
	 */
	int checkVersion(String version);

	/**
	 * @return the upgraded contents, or null if the upgrade failed
	 */
	InputStream upgrade(String filePath, InputStream is, boolean doBackup) throws IOException;
}
