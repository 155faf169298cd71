package de.fenmedor;

import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.model.elems.Project;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.net.URI;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public final class AppUtils {
	
	public static boolean flagB = false;
	public static boolean flagF = false;
	public static boolean flagA = false;
	public static boolean flagC = false;

	/** A project is being loaded. */
	public static boolean loadingProject = false;
	/** A project is being destroyed. */
	public static boolean destroying = false;
	/** Elements are being dropped from an explorer. */
	public static boolean dropInProgress = false;
	/** An import of the process exchange is running. */
	public static boolean importRunning = false;
	/** An export is running. */
	public static boolean exporting = false;
	/** Simulations run without messages to the user, e.g. while impacts are computed. */
	public static boolean silentMode = false;
	/** Runs without a user at the window, e.g. the headless HTML export. */
	public static boolean batchMode = false;
	/** The process modeler is working on the model. */
	public static boolean pmMode = false;
	public static boolean reducedMode = false;
	public static boolean restrictedMode = false;
	public static boolean suppressUndo = false;
	public static boolean suppressDependencyCleanup = false;
	public static boolean matrixUpdateDisabled = false;
	public static boolean graphSyncDisabled = false;
	public static boolean graphUpdateDisabled = false;
	public static boolean validationDisabled = false;
	
	private static Logger logger = Logger.getLogger(AppUtils.class
			.getPackage().getName());
	
	private AppUtils(){
		super();
	}
	
	public static boolean isMac(){
		return System.getProperty("os.name").startsWith("Mac");
	}
	
	public static boolean isWindowsXp(){
		return System.getProperty("os.name").equals("Windows XP");
	}
	
	public static boolean isWindowsVista(){
		return System.getProperty("os.name").equals("Windows Vista");
	}
	
	public static boolean isWindows7(){
		return System.getProperty("os.name").equals("Windows 7");
	}
	
	public static boolean isLinux() {
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * @param text
	 * @return text with umlauts replaced by their ASCII spelling
	 */
	public static String transliterateUmlauts(String text) {
		return text.replaceAll("Ö","Oe").replaceAll("ö", "oe").replaceAll("Ä","Ae")
			.replaceAll("ä", "ae").replaceAll("Ü","Ue").replaceAll("ü", "ue")
			.replaceAll("ß", "ss");
	}
	
	/**
	 * replace "ö" with "&ouml;" and so on
	 * @param text
	 * @return text with umlauts escaped
	 */
	public static String escapeUmlautsHtml(String text) {
		return text.replaceAll("Ö", "&Ouml;").replaceAll("ö", "&ouml;").replaceAll("Ä","&Auml;")
		.replaceAll("ä", "&auml;").replaceAll("Ü","&Uuml;").replaceAll("ü", "&uuml;")
		.replaceAll("ß", "&szlig;");
	}
	
	public static String convertHtmlEntities(String text, boolean encode) {
		if (encode) // encode
			return text.replace("&", "&#38;").replace("\u00d6", "&#214;").replace("\u00f6", "&#246;")
					.replace("\u00c4", "&#196;").replace("\u00e4", "&#228;").replace("\u00dc", "&#220;")
					.replace("\u00fc", "&#252;").replace("\u00df", "&#223;").replace("<", "&#60;").replace(">", "&#62;")
					.replace("\\u0022", "&#34;").replace("\u00b4", "&#180;").replace("\u0391", "&#913;")
					.replace("\u03b1", "&#945;").replace("\u2248", "&#8776;").replace("\u201e", "&#8222;")
					.replace("\u0392", "&#914;").replace("\u03b2", "&#946;").replace("\u00a6", "&#166;")
					.replace("\u2022", "&#8226;").replace("\u00a2", "&#162;").replace("\u03a7", "&#935;")
					.replace("\u03c7", "&#967;").replace("\u02c6", "&#710;").replace("\u2663", "&#9827;")
					.replace("\u00a9", "&#169;").replace("\u2020", "&#8224;").replace("&#2193", "&#8595;")
					.replace("\u00b0", "&#176;").replace("\u0394", "&#916;").replace("\u03b4", "&#948;")
					.replace("\u2666", "&#9830;").replace("\u00f7", "&#247;").replace("\u00c9", "&#201;")
					.replace("\u00e9", "&#233;").replace("\u0395", "&#917;").replace("\u03b5", "&#949;")
					.replace("\u2261", "&#8801;").replace("\u0397", "&#919;").replace("\u03b7", "&#951;")
					.replace("\u20ac", "&#8364;").replace("\u0192", "&#402;").replace("\u00bd", "&#189;")
					.replace("\u00bc", "&#188;").replace("\u00be", "&#190;").replace("\u2153", "&#8531;")
					.replace("\u215b", "&#8539;").replace("\u215c", "&#8540;").replace("\u215d", "&#8541;")
					.replace("\u215e", "&#8542;").replace("\u2044", "&#8260;").replace("\u0393", "&#915;")
					.replace("\u03b3", "&#947;").replace("\u2265", "&#8805;").replace("\u2194", "&#8596;")
					.replace("\u2665", "&#9829;").replace("\u2026", "&#8230;").replace("\u221e", "&#8734;")
					.replace("\u222b", "&#8747;").replace("\u0399", "&#921;").replace("\u03b9", "&#953;")
					.replace("\u00bf", "&#191;").replace("\u039a", "&#922;").replace("\u03ba", "&#954;")
					.replace("\u039b", "&#923;").replace("\u03bb", "&#955;").replace("\u00ab", "&#171;")
					.replace("\u2190", "&#8592;").replace("\u201c", "&#8220;").replace("\u2264", "&#8804;")
					.replace("\u2039", "&#8249;").replace("\u2018", "&#8216;").replace("\u00af", "&#175;")
					.replace("\u2014", "&#8212;").replace("\u00b5", "&#181;").replace("\u00b7", "&#183;")
					.replace("\u2212", "&#8722;").replace("\u039c", "&#924;").replace("\u03bc", "&#956;")
					.replace("\u00a0", "&#160;").replace("\u2013", "&#8211;").replace("\u2260", "&#8800;")
					.replace("\u039d", "&#925;").replace("\u03bd", "&#957;").replace("\u8470", "&#2216;")
					.replace("\u203e", "&#8254;").replace("\u03a9", "&#937;").replace("\u03c9", "&#969;")
					.replace("\u039f", "&#927;").replace("\u03bf", "&#959;").replace("\u2295", "&#8853;")
					.replace("\u00f8", "&#248;").replace("\u00d8", "&#216;").replace("\u00b6", "&#182;")
					.replace("\u2030", "&#8240;").replace("\u03a6", "&#934;").replace("\u03c6", "&#966;")
					.replace("\u03a0", "&#928;").replace("\u03c0", "&#960;").replace("\u00b1", "&#177;")
					.replace("\u00a3", "&#163;").replace("\u2033", "&#8243;").replace("\u2032", "&#8242;")
					.replace("\u03a8", "&#936;").replace("\u03c8", "&#968;").replace("\u221a", "&#8730;")
					.replace("\u00bb", "&#187;").replace("\u2192", "&#8594;").replace("\u201d", "&#8221;")
					.replace("\u00ae", "&#174;").replace("\u03a1", "&#929;").replace("\u03c1", "&#961;")
					.replace("\u203a", "&#8250;").replace("\u2019", "&#8217;").replace("\u201a", "&#8218;")
					.replace("\u00a7", "&#167;").replace("\u00ad", "&#173;").replace("\u03a3", "&#931;")
					.replace("\u03c3", "&#963;").replace("\u2660", "&#9824;").replace("\u2211", "&#8721;")
					.replace("\u00b9", "&#185;").replace("\u00b2", "&#178;").replace("\u00b3", "&#179;")
					.replace("\u03a4", "&#932;").replace("\u03c4", "&#964;").replace("\u2234", "&#8756;")
					.replace("\u02dc", "&#732;").replace("\u00d7", "&#215;").replace("\u2122", "&#8482;")
					.replace("\u2191", "&#8593;").replace("\u03a5", "&#933;").replace("\u03c5", "&#965;")
					.replace("\u039e", "&#926;").replace("\u03be", "&#958;").replace("\u00a5", "&#165;")
					.replace("\u0396", "&#918;").replace("\u03b6", "&#950;").replace("\u2640", "&#8252;")
					.replace("\u2640", "&#9792;").replace("\u2642", "&#9794;").replace("\u263a", "&#9786;")
					.replace("\u263b", "&#9787;").replace("\u20aa", "&#8362;").replace("\u2587", "&#9607;")
					.replace("\u263c", "&#9788;").replace("\u25b2", "&#9650;").replace("\u25bc", "&#9660;")
					.replace("\u25ba", "&#9658;").replace("\u25c4", "&#9668;");
		else
		// decode
		return text.replace("&#38;", "&").replace("&#214;", "\u00d6").replace("&#246;", "\u00f6")
					.replace("&#196;", "\u00c4").replace("&#228;", "\u00e4").replace("&#220;", "\u00dc")
					.replace("&#252;", "\u00fc").replace("&#223;", "\u00df").replace("&#60;", "<").replace("&#62;", ">")
					.replace("&#34;", "\\u0022").replace("&#180;", "\u00b4").replace("&#913;", "\u0391")
					.replace("&#945;", "\u03b1").replace("&#8776;", "\u2248").replace("&#8222;", "\u201e")
					.replace("&#914;", "\u0392").replace("&#946;", "\u03b2").replace("&#166;", "\u00a6")
					.replace("&#8226;", "\u2022").replace("&#162;", "\u00a2").replace("&#935;", "\u03a7")
					.replace("&#967;", "\u03c7").replace("&#710;", "\u02c6").replace("&#9827;", "\u2663")
					.replace("&#169;", "\u00a9").replace("&#8224;", "\u2020").replace("&#8595;", "\u2193")
					.replace("&#176;", "\u00b0").replace("&#916;", "\u0394").replace("&#948;", "\u03b4")
					.replace("&#9830;", "\u2666").replace("&#247;", "\u00f7").replace("&#201;", "\u00c9")
					.replace("&#233;", "\u00e9").replace("&#917;", "\u0395").replace("&#949;", "\u03b5")
					.replace("&#8801;", "\u2261").replace("&#919;", "\u0397").replace("&#951;", "\u03b7")
					.replace("&#8364;", "\u20ac").replace("&#402;", "\u0192").replace("&#189;", "\u00bd")
					.replace("&#188;", "\u00bc").replace("&#190;", "\u00be").replace("&#8531;", "\u2153")
					.replace("&#8539;", "\u215b").replace("&#8540;", "\u215c").replace("&#8541;", "\u215d")
					.replace("&#8542;", "\u215e").replace("&#8260;", "\u2044").replace("&#915;", "\u0393")
					.replace("&#947;", "\u03b3").replace("&#8805;", "\u2265").replace("&#8596;", "\u2194")
					.replace("&#9829;", "\u2665").replace("&#8230;", "\u2026").replace("&#8734;", "\u221e")
					.replace("&#8747;", "\u222b").replace("&#921;", "\u0399").replace("&#953;", "\u03b9")
					.replace("&#191;", "\u00bf").replace("&#922;", "\u039a").replace("&#954;", "\u03ba")
					.replace("&#923;", "\u039b").replace("&#955;", "\u03bb").replace("&#171;", "\u00ab")
					.replace("&#8592;", "\u2190").replace("&#8220;", "\u201c").replace("&#8804;", "\u2264")
					.replace("&#8249;", "\u2039").replace("&#8216;", "\u2018").replace("&#175;", "\u00af")
					.replace("&#8212;", "\u2014").replace("&#181;", "\u00b5").replace("&#183;", "\u00b7")
					.replace("&#8722;", "\u2212").replace("&#924;", "\u039c").replace("&#956;", "\u03bc")
					.replace("&#160;", "\u00a0").replace("&#8211;", "\u2013").replace("&#8800;", "\u2260")
					.replace("&#925;", "\u039d").replace("&#957;", "\u03bd").replace("&#2216;", "\u8470")
					.replace("&#8254;", "\u203e").replace("&#937;", "\u03a9").replace("&#969;", "\u03c9")
					.replace("&#927;", "\u039f").replace("&#959;", "\u03bf").replace("&#8853;", "\u2295")
					.replace("&#248;", "\u00f8").replace("&#216;", "\u00d8").replace("&#182;", "\u00b6")
					.replace("&#8240;", "\u2030").replace("&#934;", "\u03a6").replace("&#966;", "\u03c6")
					.replace("&#928;", "\u03a0").replace("&#960;", "\u03c0").replace("&#177;", "\u00b1")
					.replace("&#163;", "\u00a3").replace("&#8243;", "\u2033").replace("&#8242;", "\u2032")
					.replace("&#936;", "\u03a8").replace("&#968;", "\u03c8").replace("&#8730;", "\u221a")
					.replace("&#187;", "\u00bb").replace("&#8594;", "\u2192").replace("&#8221;", "\u201d")
					.replace("&#174;", "\u00ae").replace("&#929;", "\u03a1").replace("&#961;", "\u03c1")
					.replace("&#8250;", "\u203a").replace("&#8217;", "\u2019").replace("&#8218;", "\u201a")
					.replace("&#167;", "\u00a7").replace("&#173;", "\u00ad").replace("&#931;", "\u03a3")
					.replace("&#963;", "\u03c3").replace("&#9824;", "\u2660").replace("&#8721;", "\u2211")
					.replace("&#185;", "\u00b9").replace("&#178;", "\u00b2").replace("&#179;", "\u00b3")
					.replace("&#932;", "\u03a4").replace("&#964;", "\u03c4").replace("&#8756;", "\u2234")
					.replace("&#732;", "\u02dc").replace("&#215;", "\u00d7").replace("&#8482;", "\u2122")
					.replace("&#8593;", "\u2191").replace("&#933;", "\u03a5").replace("&#965;", "\u03c5")
					.replace("&#926;", "\u039e").replace("&#958;", "\u03be").replace("&#165;", "\u00a5")
					.replace("&#918;", "\u0396").replace("&#950;", "\u03b6").replace("&#8252;", "\u2640")
					.replace("&#9792;", "\u2640").replace("&#9794;", "\u2642").replace("&#9786;", "\u263a")
					.replace("&#9787;", "\u263b").replace("&#8362;", "\u20aa").replace("&#9607;", "\u2587")
					.replace("&#9788;", "\u263c").replace("&#9650;", "\u25b2").replace("&#9660;", "\u25bc")
					.replace("&#9658;", "\u25ba").replace("&#9668;", "\u25c4");
	}
	
	public static String toPlainText(String text) {
		if (text == null)
			text = "";
		text = text.replaceAll("\n", " ");
		text = resolveLinkTags(text);
		
		return stripAnchorTags(text.replaceAll("<link>", " ")
				.replaceAll("</link>", " ").replaceAll("<mail>", " ")
				.replaceAll("</mail>", " ").replaceAll("< file>", " ")
				.replaceAll("< /file>", " "));
	}
	
	private static String resolveLinkTags(String text) {
		StringBuffer retValBuffer = new StringBuffer();
		int lastpos = 0;
		int linkpos = 0;
		int linkendpos;
		int linkenduspos;
		boolean handledLink = false;
		while ((linkpos = text.indexOf("<link>")) >= 0) {
			handledLink = true;
			if (lastpos > linkpos)
				lastpos = linkpos;
			retValBuffer.append(text.substring(lastpos, linkpos));
			linkendpos = text.indexOf("</link>");
			if (linkendpos > linkpos) {
				String contentString = text.substring(linkpos, linkendpos);
				logger.log(Level.FINER,
								"MainUtilities.handleLink, contentString = "+ contentString);
				// keep only the last comma-separated part
				StringTokenizer st = new StringTokenizer(contentString, ",");
				String nuContent = "";
				while (st.hasMoreTokens())
					nuContent = st.nextToken();
				logger.log(Level.FINER,
								"MainUtilities.handleLink, nuContent = " + nuContent);
				retValBuffer.append(nuContent);
			} else
				linkendpos = linkpos;
			
			text = text.substring(linkendpos + 7, text.length());
			logger.log(Level.FINER,
							"MainUtilities.handleLink, inhalt = " + text);
			if (text.indexOf("<link>") > 0) {
				linkenduspos = text.indexOf("<link>");
				retValBuffer.append(text.substring(0, linkenduspos));
				text = text.substring(linkenduspos, text.length());
			}
			lastpos = linkpos;
		}
		if (handledLink)
			retValBuffer.append(text);
		else
			retValBuffer = new StringBuffer(text);
		logger.log(Level.FINER,
						"MainUtilities.handleLink, retValBuffer = "+ retValBuffer);
		return retValBuffer.toString();
	}
	
	/**
	 * All <link> are resolved to HTML <a> elements
	 * @param text
	 * @return text containing HTML a-elements instead of <link> tags
	 */
	public static String linksToHtml(String text) {
		StringBuffer retValBuffer = new StringBuffer();
		int lastpos = 0;
		int linkpos = 0;
		int linkendpos;
		int linkenduspos;
		boolean handledLink = false;
		while ((linkpos = text.indexOf("<link>")) >= 0) {
			handledLink = true;
			if (lastpos > linkpos)
				lastpos = linkpos;
			retValBuffer.append(text.substring(lastpos, linkpos));
			linkendpos = text.indexOf("</link>");
			if (linkendpos > linkpos) {
				String contentString = text.substring(linkpos, linkendpos);
				logger.log(Level.FINER,
						"MainUtilities.convertLink2Href, contentString = "
								+ contentString);
				// first part is the link, second part the description
				StringTokenizer st = new StringTokenizer(contentString, ",");
				int count = 0;
				String link = "";
				String description = "";
				while (st.hasMoreTokens()) {
					count += 1;
					String linkpart = st.nextToken();
					switch (count) {
					case 1:
						link = linkpart;
						break;
					case 2:
						description = linkpart;
						break;
						
					}
				}
				if ("".equals(description)) {
					description = link;
				}
				retValBuffer.append("<a href=\"");
				retValBuffer.append(link);
				retValBuffer.append("\">");
				retValBuffer.append(description);
				retValBuffer.append("</a>");
				text = text.substring(linkendpos + 1, text.length());
				logger.log(Level.FINER,
								"MainUtilities.convertLink2Href, inhalt = "+ text);
				if (text.indexOf("<link>") > 0) {
					linkenduspos = text.indexOf("<link>");
					retValBuffer.append(text.substring(0, linkenduspos));
					text = text.substring(linkenduspos, text.length());
				}
				lastpos = linkpos;
			} else {
				linkendpos = linkpos;
				text = text.substring(linkpos + 6, text.length());
				lastpos = 0;
			}
		}
		if (handledLink)
			retValBuffer.append(text);
		else
			retValBuffer = new StringBuffer(text);
		String retVal = retValBuffer.toString().replaceAll("<link>", "")
				.replaceAll("/link>", "");
		logger.log(Level.FINER,
				"MainUtilities.convertLink2Href, retVal = " + retVal);
		return retVal;
	}
	
	private static String stripAnchorTags(String text) {
		StringBuffer retValBuffer = new StringBuffer();
		int lastpos = 0;
		int linkpos = 0;
		int linkendpos;
		int linkendanchorpos;
		int nextlinkpos;
		boolean handledLink = false;
		while ((linkpos = text.indexOf("<a href=")) >= 0) {
			handledLink = true;
			if (lastpos > linkpos) {
				lastpos = linkpos;
			}
			retValBuffer.append(text.substring(lastpos, linkpos));
			
			// get link name
			linkendpos = text.indexOf("\">", linkpos);
			String linkname = text.substring(linkpos + 9, linkendpos);
			logger.log(Level.FINER,
							"MainUtilities.convertLink2Href, linkname = "+ linkname);
			retValBuffer.append(linkname);

			// at the end skip end of old link
			text = text.substring(linkendpos, text.length());
			linkendanchorpos = text.indexOf("</a>");

			// are there words before next link?
			nextlinkpos = text.indexOf("<a href=");
			if (nextlinkpos < 0) {
				// no link after this, end while loop
				break;
			}
			String wordsBetweenLinks = text.substring(linkendanchorpos + 4,
					nextlinkpos);
			logger.log(Level.FINER,
							"MainUtilities.convertLink2Href, words between links = "+ wordsBetweenLinks);
			retValBuffer.append(wordsBetweenLinks);

			lastpos = linkendanchorpos;
			text = text.substring(nextlinkpos, text.length());
		}
		if (handledLink) {
			// append rest of string (after last link)
			linkendanchorpos = text.indexOf("</a>");
			if (linkendanchorpos >= 0) {
				String words = text.substring(linkendanchorpos + 4, text
						.length());
				logger.log(Level.FINER,
						"MainUtilities.convertLink2Href, last piece of string = "
								+ words);
				retValBuffer.append(words);
			}
		} else {
			retValBuffer = new StringBuffer(text);
		}
		logger.log(Level.FINER,
				"MainUtilities.convertLink2Href, retVal = "
						+ retValBuffer.toString());
		return retValBuffer.toString();
	}
	
	public static String unicodeToUmlaut(String inString) {
		if (inString == null) {
			inString = "";
		}
		String retString = inString;
		try {
			retString = replaceEscape(retString, "\\u00E4", "ä");
			retString = replaceEscape(retString, "\\u00C4", "Ä");
			retString = replaceEscape(retString, "\\u00F6", "ö");
			retString = replaceEscape(retString, "\\u00d6", "Ö");
			retString = replaceEscape(retString, "\\u00FC", "ü");
			retString = replaceEscape(retString, "\\u00DC", "Ü");
			retString = replaceEscape(retString, "\\u00DF", "ß");
			retString = replaceEscape(retString, "\\u2026", "...");
		} catch (StringIndexOutOfBoundsException exc) {
			logger.log(Level.WARNING,
							"MainUtilities.unicodeToUmlaut_indexOutOfBounds: "+ exc);
		}

		return retString;
	}
	
	private static String replaceEscape(String inString, String toEscape, String escaper) {
		if (inString.indexOf(toEscape) < 0) {
			return inString;
		}

		int lastpos = 0;
		int linkpos = -1;
		StringBuffer retValBuffer = new StringBuffer();
		while ((linkpos = inString.indexOf(toEscape)) >= 0) {
			retValBuffer.append(inString.substring(lastpos, linkpos));
			retValBuffer.append(escaper);
			inString = inString.substring(linkpos + 6, inString.length());
			lastpos = 0;
		}
		retValBuffer.append(inString);
		return retValBuffer.toString();
	}
	
	private static boolean registered;

	public static void setRegistered(boolean registered) {
		AppUtils.registered = registered;
	}
	
	public static void unregister() {
		ModelerSettings.removeLicenceFenmedorKey();
		JOptionPane.showMessageDialog(null,
				"Unregistration (Just Key) successful, closing the application...",
				"Closing the application - DEVELOPERINFO" ,
				JOptionPane.OK_OPTION);
		System.out.println("Application unregistered. Visit us at http://www.vendor.example");
		LicenceChecker.removeInstance();
		System.exit(0);
	}
	
	public static void exitApplication() {
		System.out.println(ResourceLoader.getLicenceName() + " " + ResourceLoader.getExternalVersion());
		LicenceChecker.removeInstance();
		System.exit(0);
	}
	
	public static File resolveJarFile(String jarFileName) {
		File file = new File(jarFileName);
		if (file.isDirectory()) {
			return file;
		}
		String location = URI.create(AppUtils.class.getProtectionDomain().getCodeSource()
			.getLocation().toString()).getPath();
		int fenmedorJarOccurs = location.indexOf("fenmedor.jar");
		if (fenmedorJarOccurs >= 0) {
			file = new File(location.substring(0, fenmedorJarOccurs) + jarFileName);
		}
		return file;
	}
	
	public static String makeRelativeToProject(String path,
			final Project project) {
		if (project == null || project.getRelativeDirectory().equals("") || path == null)
			return path;
		int startOfCurrentPath = path.lastIndexOf(File.separator) + 1;
		String retPath = path.substring(startOfCurrentPath).trim();
		try {
			if (!path.equals(project.getRelativeDirectory() + retPath)) {
				if (path.startsWith(project.getRelativeDirectory())) {
					retPath = path.substring(project.getRelativeDirectory()
							.length());
				} else {
					File file = new File(path.trim());
					if (file.exists())
						FileUtils.copyFileToDirectory(file, new File(project
								.getRelativeDirectory()));
				}
			}
		} catch (Exception ioe) {
			LogConfigurator.getErrorHandler().userError(
					"HyperlinkControl.File.noMove", new Object[] { ioe.getMessage() });
		}
		return retPath;
	}
	
}
