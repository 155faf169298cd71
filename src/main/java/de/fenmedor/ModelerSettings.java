package de.fenmedor;

import de.fenmedor.gui.tools.diagrams.views.CardVertexView;

import de.fenmedor.util.XmlSettings;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.SapLogonItem;
import org.w3c.dom.Document;

/**
 * The user's settings. With the switch -corporate they are kept in the settings file
 * settings.xml in the settings directory of the user's home, which is created with the
 * defaults when missing; otherwise in the user preferences. The values of AppSettings are
 * reached through this class as well.
 */
public class ModelerSettings extends AppSettings {

	private static final Logger logger = Logger.getLogger(ModelerSettings.class.getPackage().getName());

	/** Name of the settings file in the settings directory. */
	static final String SETTINGS_FILE_NAME = "settings.xml";

	/** Root element of the settings file. */
	static final String ROOT_ELEMENT = "settings";

	/** Where the licence server is asked; the stand-in on this machine. */
	static final String DEFAULT_LICENCE_SERVER = "127.0.0.1";

	/**
	 * Prepares the settings directory and, for a corporate installation, loads the settings
	 * file, creating it with the default values when it is missing.
	 */
	public static void loadOrCreateSettings(boolean corporate) {
		// The directory is made in both modes, before the mode is checked, so it exists even when
		// the preferences hold the values.
		File dir = new File(getSettingsDirectory());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Without -corporate the three fields are cleared together, and every getter and setter
		// then goes to the user preferences.
		if (!corporate) {
			settingsDocument = null;
			settingsElement = null;
			settingsFile = null;
			return;
		}
		// This is set before the try so that the warning below can name the file.
		settingsFile = new File(dir, SETTINGS_FILE_NAME);
		try {
			if (settingsFile.exists()) {
				settingsDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settingsFile);
				settingsElement = settingsDocument.getDocumentElement();
			} else {
				// A new file gets the root element and the defaults and is written at once, so the
				// next start parses it instead of creating it again.
				settingsDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				settingsElement = settingsDocument.createElement(ROOT_ELEMENT);
				settingsDocument.appendChild(settingsElement);
				writeDefaults();
				XmlSettings.save(settingsFile, settingsDocument);
			}
		} catch (Exception ex) {
			// An unreadable file leaves the settings in the user preferences.
			logger.log(Level.WARNING, "Settings file " + settingsFile + " could not be read", ex);
			// All three fields are cleared together: a null settingsDocument is the one sign of
			// preference mode that hasSettingsDocument and the accessors read.
			settingsDocument = null;
			settingsElement = null;
			settingsFile = null;
		}
	}

	/**
	 * This must run after settingsElement has been appended to the document. A key that is not
	 * written here is answered by the default in its getter.
	 */
	private static void writeDefaults() {
		XmlSettings.setValue(settingsDocument, settingsElement, "userLanguage", "");
		XmlSettings.setValue(settingsDocument, settingsElement, "checkForUpdates", "true");
		XmlSettings.setValue(settingsDocument, settingsElement, "licenceServer", DEFAULT_LICENCE_SERVER);
		XmlSettings.setValue(settingsDocument, settingsElement, "licenceFilePath", "");
		XmlSettings.setValue(settingsDocument, settingsElement, "showProcessModelerFeature", "false");
		XmlSettings.setValue(settingsDocument, settingsElement, "showOlapFeature", "false");
		XmlSettings.setValue(settingsDocument, settingsElement, "showModelExplorer", "true");
		XmlSettings.setValue(settingsDocument, settingsElement, "showIssues", "false");
		XmlSettings.setValue(settingsDocument, settingsElement, "showMiniGuidance", "true");
		XmlSettings.setValue(settingsDocument, settingsElement, "recentFilenames", "");
		XmlSettings.setValue(settingsDocument, settingsElement, "lastlyOpenedDirectory", "");
		XmlSettings.setValue(settingsDocument, settingsElement, "left_divider_location", "0.25");
		XmlSettings.setValue(settingsDocument, settingsElement, "right_divider_location", "0.75");
	}

	public static boolean hasSettingsDocument() {
		return settingsDocument != null;
	}

	/** The directory of the user's settings, in the user's home. */
	public static String getSettingsDirectory() {
		// For example, a user.home of /home/u gives /home/u/.fenmedor.
		return System.getProperty("user.home") + File.separator + ".fenmedor";
	}

	// --- plain values: the settings file when there is one, the preferences otherwise ---

	private static String getString(String key, String def) {
		// In preference mode the values live in the user node for the package of Customization.
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class).get(key, def);
		}
		// A key missing from the file yields def, the same as an absent preference.
		if (!XmlSettings.hasValue(settingsDocument, key)) {
			return def;
		}
		return XmlSettings.getValue(settingsDocument, key);
	}

	private static void putString(String key, String value) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(key, value);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement, key, value);
			// Every put rewrites the whole file, so putEntries with n entries saves the file n
			// times.
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	private static boolean getBoolean(String key, boolean def) {
		// Only "true", in any case, reads as true. Any other stored text, "" included, reads as
		// false, even when def is true.
		return Boolean.parseBoolean(getString(key, String.valueOf(def)));
	}

	private static int getInt(String key, int def) {
		try {
			// Text that is no int, such as "2.5" or "", falls back to def. Surrounding spaces are
			// allowed.
			return Integer.parseInt(getString(key, String.valueOf(def)).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private static double getDouble(String key, double def) {
		try {
			return Double.parseDouble(getString(key, String.valueOf(def)).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	// --- licence ---

	/** The host of the licence server. */
	public static String getLicenceServer() {
		return getString("licenceServer", DEFAULT_LICENCE_SERVER);
	}

	public static String getLicenceFilePath() {
		return getString("licenceFilePath", "");
	}

	public static File getLicenceFileObject() {
		return new File(getLicenceFilePath());
	}

	/** Whether a licence file is set and there. */
	public static boolean isLicenceAvailable() {
		String path = getLicenceFilePath();
		// A path starting with "smb:" counts as present without a file check, since File.exists
		// cannot look such a path up.
		return path.length() > 0 && (path.startsWith("smb:") || new File(path).exists());
	}

	public static boolean isCheckForUpdates() {
		return getBoolean("checkForUpdates", true);
	}

	public static void setCheckForUpdates(boolean b) {
		putString("checkForUpdates", String.valueOf(b));
	}

	// --- features ---

	public static boolean isShowProcessModelerFeature() {
		return getBoolean("showProcessModelerFeature", false);
	}

	public static void setShowProcessModelerFeature(boolean b) {
		putString("showProcessModelerFeature", String.valueOf(b));
	}

	public static boolean isShowOlapFeature() {
		return getBoolean("showOlapFeature", false);
	}

	public static void setShowOlapFeature(boolean b) {
		putString("showOlapFeature", String.valueOf(b));
	}

	public static boolean isShowMonteCarloWindow() {
		return getBoolean("showMonteCarloWindow", false);
	}

	public static void setShowMonteCarloWindow(boolean b) {
		putString("showMonteCarloWindow", String.valueOf(b));
	}

	public static boolean isShowSimcockpitExplorer() {
		return getBoolean("showSimcockpitExplorer", false);
	}

	public static void setShowSimcockpitExplorer(boolean b) {
		putString("showSimcockpitExplorer", String.valueOf(b));
	}

	public static boolean isDescriptionIcon() {
		return getBoolean("descriptionIcon", true);
	}

	// --- window parts ---

	public static boolean isMenuBarVisible() {
		return getBoolean("menuBarVisible", true);
	}

	public static boolean isToolBarVisible() {
		return getBoolean("toolBarVisible", true);
	}

	public static boolean isStatusBarVisible() {
		return getBoolean("statusBarVisible", true);
	}

	public static boolean isSideBarVisible() {
		return getBoolean("sideBarVisible", true);
	}

	public static boolean isNavigatorVisible() {
		return getBoolean("navigatorVisible", true);
	}

	public static boolean isModelExplorerEnabled() {
		return getBoolean("modelExplorerEnabled", true);
	}

	public static boolean isOlapExplorerEnabled() {
		return getBoolean("olapExplorerEnabled", true);
	}

	public static boolean isSimCockpitExplorerEnabled() {
		return getBoolean("simCockpitExplorerEnabled", true);
	}

	public static double getExplorerDividerRatio() {
		return getDouble("explorerDividerRatio", 0.25);
	}

	public static void setExplorerDividerRatio(double ratio) {
		putString("explorerDividerRatio", String.valueOf(ratio));
	}

	public static double getIssuesDividerRatio() {
		return getDouble("issuesDividerRatio", 0.75);
	}

	public static void setIssuesDividerRatio(double ratio) {
		putString("issuesDividerRatio", String.valueOf(ratio));
	}

	/** Layout of the panels of the main window ("setting=value;..."), saved when the program quits. */
	public static void setPanelLayout(String layout) {
		putEntries(layout);
	}

	/** Layout of the tool bars of the main window ("setting=value;..."), saved when the program quits. */
	public static void setToolbarLayout(String layout) {
		putEntries(layout);
	}

	/** The view options of the main window ("setting=value;..."), saved when the program quits. */
	public static void setViewOptions(String options) {
		putEntries(options);
	}

	/** Keeps each entry as the setting it names, where the main window reads it at start. */
	private static void putEntries(String entries) {
		// For example, "a=1;b=;c;=x;k=p=q" stores a="1", b="" and k="p=q". It skips c, which has
		// no '=', and "=x", which has an empty name.
		for (String entry : entries.split(";")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				putString(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
	}

	public static int getNodeTextFormat() {
		return getInt("nodeTextFormat", 0);
	}

	public static void setNodeTextFormat(int format) {
		putString("nodeTextFormat", String.valueOf(format));
	}

	/** Number of decimal places shown in tables. */
	public static int getTableFormat() {
		return getInt("tableFormat", 2);
	}

	public static void setTableFormat(int format) {
		putString("tableFormat", String.valueOf(format));
	}

	/** Size of the boxes in exploration diagrams. */
	public static int getExploreWidth() {
		return getInt("exploreWidth", CardVertexView.CARD_WIDTH);
	}

	public static void setExploreWidth(int width) {
		putString("exploreWidth", String.valueOf(width));
	}

	public static int getExploreHeight() {
		return getInt("exploreHeight", CardVertexView.CARD_HEIGHT);
	}

	public static void setExploreHeight(int height) {
		putString("exploreHeight", String.valueOf(height));
	}

	/** Whether OLAP cells without a value are left out rather than read as NaN. */
	public static boolean isOlapNoNaN() {
		return getBoolean("olapNoNaN", false);
	}

	public static void setOlapNoNaN(boolean noNaN) {
		putString("olapNoNaN", String.valueOf(noNaN));
	}

	// --- OLAP ---

	/**
	 * The connection profiles saved for the SAP logon items: each item with a saved profile is
	 * mapped to it.
	 */
	public static Map<SapLogonItem, ConnectionProfile> getSapConnectionProfiles(List items) {
		Map<SapLogonItem, ConnectionProfile> profiles = new HashMap<SapLogonItem, ConnectionProfile>();
		Map<String, String> saved = new HashMap<String, String>();
		// The stored form is one line per item: entry key, tab, profile text. StringTokenizer
		// skips empty lines. For a repeated key the last line wins.
		StringTokenizer lines = new StringTokenizer(getString("sapLogonProfiles", ""), "\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			int tab = line.indexOf('\t');
			// A line with no tab, or one starting with a tab, has no key and is ignored.
			if (tab > 0) {
				saved.put(line.substring(0, tab), line.substring(tab + 1));
			}
		}
		// items may be null or mixed. Only SapLogonItems whose EntryKey has a saved line are
		// mapped; the rest are left out.
		if (items != null) {
			for (Object o : items) {
				if (o instanceof SapLogonItem && saved.containsKey(((SapLogonItem) o).EntryKey)) {
					profiles.put((SapLogonItem) o, new ConnectionProfile(saved.get(((SapLogonItem) o).EntryKey)));
				}
			}
		}
		return profiles;
	}

	/** Saves the connection profile of each SAP logon item, keyed by the item's entry key. */
	public static void saveSapLogonMap(Map<SapLogonItem, ConnectionProfile> profiles) {
		StringBuffer buffer = new StringBuffer();
		for (Map.Entry<SapLogonItem, ConnectionProfile> entry : profiles.entrySet()) {
			// The reader splits at the first tab and at newlines, so an entry key must hold no tab
			// and a profile text no newline to come back intact.
			buffer.append(entry.getKey().EntryKey).append('\t').append(entry.getValue().toString()).append('\n');
		}
		putString("sapLogonProfiles", buffer.toString());
	}

	public static boolean isOlapDataReload() {
		return getBoolean("olapDataReload", false);
	}

	public static void setOlapDataReload(boolean b) {
		putString("olapDataReload", String.valueOf(b));
	}

	public static boolean isOlapFavoriteCubes() {
		return getBoolean("olapFavoriteCubes", false);
	}

	public static void setOlapFavoriteCubes(boolean b) {
		putString("olapFavoriteCubes", String.valueOf(b));
	}

	public static int getLoginTabIndex() {
		return getInt("loginTabIndex", 0);
	}

	public static void setLoginTabIndex(int index) {
		putString("loginTabIndex", String.valueOf(index));
	}

	public static String getSapIniFilename() {
		return getString("sapIniFilename", "");
	}

	public static void setSapIniFilename(String filename) {
		putString("sapIniFilename", filename);
	}

	public static boolean isBooleanPreference() {
		return getBoolean("booleanPreference", false);
	}

	public static boolean isUnlabeledFlag() {
		return getBoolean("unlabeledFlag", false);
	}

	// --- clipboard ---

	public static String getStringPreference() {
		return getString("stringPreference", "");
	}

	public static void setStringPreference(String s) {
		putString("stringPreference", s);
	}
}
