package de.fenmedor;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides some useful methods for handling basic tasks as replacing Umlauts,
 * converting link tags or detecting the operating system.
 *
 * </p><p> The class provides none instances itself. All methods are accessible via the class name
 * itself (static methods).
 */
public final class MainUtilities {

    public static boolean debugMode = false;
    public static boolean verboseLogging = false;
    public static boolean testMode = false;
    private static boolean initialized = false;
    private static Logger logger = Logger.getLogger(MainUtilities.class.getPackage().getName());

    // all methods of this class are static, no instances can be created
    private MainUtilities() {
    }

    /**
     * Returns <code>true</code> if called on an Mac OS.
     */
    public static boolean isMac() {
        String osName = System.getProperty("os.name");
        return osName.startsWith("Mac");
    }

    /**
     * Returns <code>true</code> if called on an Windows XP OS.
     */
    public static boolean isWindowsXp() {
        return System.getProperty("os.name").equals("Windows XP");
    }

    /**
     * Returns <code>true</code> if called on an Windows Vista OS.
     */
    public static boolean isWindowsVista() {
        return System.getProperty("os.name").equals("Windows Vista");
    }

    /**
     * Returns <code>true</code> if called on an Linux OS.
     */
    public static boolean isLinux() {
        return System.getProperty("os.name").startsWith("Linux");
    }

    /**
     * Replaces Umlauts by their standard writing.<br>
     * <pre>
     *  ä -> ae
     *  ö -> oe
     *  ü -> ue
     *  ß -> ss
     *  Ä -> Ae
     *  Ö -> Oe
     *  Ü -> Ue
     */
    public static String replaceUmlauts(String text) {
        text = text.replaceAll("Ö", "Oe");
        text = text.replaceAll("ö", "oe");
        text = text.replaceAll("Ä", "Ae");
        text = text.replaceAll("ä", "ae");
        text = text.replaceAll("Ü", "Ue");
        text = text.replaceAll("ü", "ue");
        text = text.replaceAll("ß", "ss");
        return text;
    }

    /**
     * Replaces Umlauts as HTML entities.
     * <pre>
     * ä       =  &auml;
     * ö       =  &ouml;
     * ü       =  &uuml;
     * ß       =  &szlig;
     * Ä       =  &Auml;
     * Ö       =  &Ouml;
     * Ü       =  &Uuml;
     *</pre>
     */
    public static String escapeUmlautsHtml(String text) {
        text = text.replaceAll("Ö", "&Ouml;");
        text = text.replaceAll("ö", "&ouml;");
        text = text.replaceAll("Ä", "&Auml;");
        text = text.replaceAll("ä", "&auml;");
        text = text.replaceAll("Ü", "&Uuml;");
        text = text.replaceAll("ü", "&uuml;");
        text = text.replaceAll("ß", "&szlig;");
        return text;
    }

    /**
     * Removes link tags and tags for mails.
     * In : "<link>test,test</link><mail> mail mail </mail> link end"
     * Out: "test" mail link end
     */
    public static String stripLinkTags(String text) {
        if (text == null) {
            text = "";
        }
        String inhalt = text;
        // Newlines become spaces before tag handling, so a tag split across lines is still found
        // by indexOf.
        inhalt = inhalt.replaceAll("\n", " ");

        // <link>,</link> und <mail>,</mail> auswerten
        inhalt = handleLink(inhalt);
        inhalt = inhalt.replaceAll("<link>", " ");
        inhalt = inhalt.replaceAll("</link>", " ");
        inhalt = inhalt.replaceAll("<mail>", " ");
        inhalt = inhalt.replaceAll("</mail>", " ");
        inhalt = inhalt.replaceAll("< file>", " ");
        inhalt = inhalt.replaceAll("< /file>", " ");
        // Anchors are reduced to their href target last, after all <link> and <mail> markers are
        // gone.
        inhalt = convertAnchorTags(inhalt);
        return inhalt;
    }


    /**
     * Replaces each link tag by the last (visible) portion of its text<br>
     * Input is a String with special formed text like:<br>
     * in : <link>url1,link1</link><link>url2,Text of url2</link><link>url3,url3</link><br>
     * in veiled: "&lt;link&gt;url1,link1&lt;/Link&gt;&lt;link&gt;url2,Text of url2&lt;/Link&gt;&lt;link&gt;url3,url3&lt;/Link&gt;<br>
     * out: link1Text of url2url3
     */
    private static String handleLink(String s) {
        StringBuffer retValBuffer = new StringBuffer();
        int startZahl = 0;

        int lastend = 0;
        int index = 0;
        boolean istLink = false;

        // Each pass consumes s up to and including one </link>, so s shrinks and the loop ends
        // when no <link> is left.
        while ((startZahl = s.indexOf("<link>")) >= 0) {
            istLink = true;
            // lastend stems from the previous, longer s; clamping it to startZahl keeps substring
            // from receiving a start beyond its end.
            if (lastend > startZahl) {
                lastend = startZahl;
            }
            retValBuffer.append(s.substring(lastend, startZahl));
            int endZahl = s.indexOf("</link>");
            if (endZahl > startZahl) {
                String contentString = s.substring(startZahl, endZahl);
                logger.log(Level.FINER, "MainUtilities.handleLink, contentString = " + contentString);
                // Only the last token is kept, so "<link>url2,Text of url2" yields "Text of url2",
                // and a link without a comma yields its whole content including the "<link>"
                // prefix, which stripLinkTags later blanks.
                StringTokenizer st = new StringTokenizer(contentString, ",");

                String nuContent = "";
                while (st.hasMoreTokens()) {
                    String content = st.nextToken();
                    nuContent = content;
                }
                logger.log(Level.FINER, "MainUtilities.handleLink, nuContent = " + nuContent);
                retValBuffer.append(nuContent);
            } else {
                // With no </link> after the <link>, endZahl is set to startZahl; the substring
                // below then skips the "<link>" tag and one further character.
                endZahl = startZahl;
            }
            // Skipping 7 characters drops the closing tag, e.g. endZahl 20 continues at index 27.
            s = s.substring(endZahl + 7, s.length()); // 7 = length of </link>
            logger.log(Level.FINER, "MainUtilities.handleLink, inhalt = " + s);
            // Text between this link and the next one is copied now, since the next pass appends
            // from lastend onward.
            if (s.indexOf("<link>") > 0) {
                int tmp = s.indexOf("<link>");
                retValBuffer.append(s.substring(0, tmp));
                s = s.substring(tmp, s.length());
            }
            lastend = startZahl;
        }
        // Without any link, s is returned unchanged.
        if (!istLink) {
            retValBuffer = new StringBuffer(s);
        } else {
            retValBuffer.append(s);
        }
        logger.log(Level.FINER, "MainUtilities.handleLink, retValBuffer = " + retValBuffer);
        return retValBuffer.toString();
    }


    /**
     * Converter to make links from tags like
     * <pre>"<link>link1.html,Link 1</link>, <link>link2.html,Link 2</link>"</pre> to
     * anchored tags
     * <pre>"<a href="link1.html">Link 1</a>, <a href="link2.html">Link 2</a>"</pre>
     *
     * @todo enhance this to escape all the <link>'s and </link>'s which remain, if a simple String
     * like "Go to <link>www.example</link>" was entered.
     */
    public static String convertLink2Href(String s) {
        StringBuffer retValBuffer = new StringBuffer();
        int startZahl = 0;

        int lastend = 0;
        int index = 0;
        boolean istLink = false;

        // Same scan as handleLink, but the first token becomes the href and the second the visible
        // text.
        while ((startZahl = s.indexOf("<link>")) >= 0) {
            istLink = true;
            if (lastend > startZahl) {
                lastend = startZahl;
            }
            retValBuffer.append(s.substring(lastend, startZahl));
            int endZahl = s.indexOf("</link>");
            if (endZahl > startZahl) {
                String contentString = s.substring(startZahl, endZahl);
                logger.log(Level.FINER, "MainUtilities.convertLink2Href, contentString = " + contentString);
                StringTokenizer st = new StringTokenizer(contentString, ",");

                int anzL = 0;
                String hRef = "";
                String linkName = "";
                while (st.hasMoreTokens()) {
                    String content = st.nextToken();
                    anzL++;
                    switch (anzL) {
                        case 1:
                            hRef = content;
                            break;
                        case 2:
                            linkName = content;
                            break;
                    }
                }
                // With a single token the href doubles as the link text, e.g.
                // "<link>a.html</link>" gives <a href="a.html">a.html</a>.
                if ("".equals(linkName))
                    linkName = hRef;
                retValBuffer.append("<a href=\"").append(hRef).append("\">").append(linkName).append("</a>");
            } else {
                endZahl = startZahl;
            }
            // Only one character past </link> is skipped here, so "/link>" stays in s and is
            // removed by the replaceAll calls at the end.
            s = s.substring(endZahl + 1, s.length());
            logger.log(Level.FINER, "MainUtilities.convertLink2Href, inhalt = " + s);
            if (s.indexOf("<link>") > 0) {
                int tmp = s.indexOf("<link>");
                retValBuffer.append(s.substring(0, tmp));
                s = s.substring(tmp, s.length());
            }
            lastend = startZahl;
        }
        if (!istLink) {
            retValBuffer = new StringBuffer(s);
        } else {
            retValBuffer.append(s);
        }
        String retVal = retValBuffer.toString();
        // Leftover tag fragments from the scan above are deleted here, with nothing put in their
        // place.
        retVal = retVal.replaceAll("<link>", "");
        retVal = retVal.replaceAll("/link>", "");
        logger.log(Level.FINER, "MainUtilities.convertLink2Href, retVal = " + retVal);
        return retVal;
    }


    /**
     * Replaces each anchor "&lt;a href=...&gt;...&lt;/a&gt;" by its href target;
     * the anchor text is dropped. To be performed after an statement:
     * <pre>inhalt = MainUtilities.handleLink(inhalt);</pre>
     * which handles plain links which are surrounded by the tags "&lt;link&gt;".
     * Input String: Link 1 <a href="link2.html">Link 2</a><p>
     * Output: Link 1 link2.html
     */
    private static String convertAnchorTags(String s) {
        StringBuffer retValBuffer = new StringBuffer();
        String browserSearchId = "<a href=";
        String browserEndId = "</a>";
        int indexBrowserId = -1;
        int indexBrowserEnd = -1;
        int lastend = 0;
        int index = 0;
        int startZahl = 0;
        boolean istLink = false;

        // if no new anchor '<a href=' anymore go out of loop
        while ((indexBrowserId = s.indexOf(browserSearchId)) >= 0) {
            istLink = true;
            if (lastend > indexBrowserId) {
                lastend = indexBrowserId;
            }
            retValBuffer.append(s.substring(lastend, indexBrowserId));
            // skip '<a href="' (9 characters) in output
            startZahl = indexBrowserId + 9;
            // The href is assumed to be quoted and closed by '">' after the anchor start;
            // otherwise substring throws StringIndexOutOfBoundsException.
            int endZahl = s.indexOf("\">", startZahl);
            String linkName = s.substring(startZahl, endZahl);
            logger.log(Level.FINER, "MainUtilities.convertLink2Href, linkname = " + linkName);
            retValBuffer.append(linkName);
            s = s.substring(endZahl, s.length());
            indexBrowserEnd = s.indexOf(browserEndId);
            int nextAnchor = s.indexOf(browserSearchId);
            // stop if no further anchor follows
            if (nextAnchor < 0) {
                break;
            }
            // Adding 4 skips "</a>"; text between this anchor's end and the next anchor is kept,
            // while the anchor text is dropped.
            String subLink = s.substring(indexBrowserEnd + 4, nextAnchor);
            logger.log(Level.FINER, "MainUtilities.convertLink2Href, words between links = " + subLink);
            retValBuffer.append(subLink);
            lastend = indexBrowserEnd;
            s = s.substring(nextAnchor, s.length());
        }
        // Without any anchor, s is returned unchanged; with anchors, text after the last "</a>" is
        // appended, and nothing is appended when that closing tag is missing.
        if (!istLink) {
            retValBuffer = new StringBuffer(s);
        } else {
            // append the text after the last closing anchor tag
            indexBrowserEnd = s.indexOf(browserEndId);
            if (indexBrowserEnd >= 0) {
                String rest = s.substring(indexBrowserEnd + 4, s.length());
                logger.log(Level.FINER, "MainUtilities.convertLink2Href, last piece of string = " + rest);
                retValBuffer.append(rest);
            }
        }
        logger.log(Level.FINER, "MainUtilities.convertLink2Href, retVal = " + retValBuffer.toString());
        return retValBuffer.toString();
    }


    /**
     * This method retypes some Umlauts written as Unicode escape sequences.<br>
     * Special characters ä,Ä,ö,Ö,ü,Ü and ß are coded with their corresponding Unicode.
     * These last two method are needed to replace those special Unicode tags by
     * the umlaut itself.
     */
    public static String unicodeToUmlaut(String write) {

        if (write == null)
            write = "";

        try {
            write = replaceSequence(write, "\\u00E4", "ä");
            write = replaceSequence(write, "\\u00C4", "Ä");
            write = replaceSequence(write, "\\u00F6", "ö");
            write = replaceSequence(write, "\\u00d6", "Ö");
            write = replaceSequence(write, "\\u00FC", "ü");
            write = replaceSequence(write, "\\u00DC", "Ü");
            write = replaceSequence(write, "\\u00DF", "ß");
            write = replaceSequence(write, "\\u2026", "...");
        } catch (StringIndexOutOfBoundsException e) {
            logger.log(Level.WARNING, "MainUtilities.unicodeToUmlaut_indexOutOfBounds: " + e);
        }
        return write;
    }

    /**
     * This method replaces within a given input string the occurrences of the second
     * string by the third string.
     * It is called for each Umlaut individually.
     *
     * @param what   The input string where some replacements shall be done
     * @param toChng The string which shall be replaced
     * @param repl   The string which shall replace the second one
     * @return Resulting String
     */
    private static String replaceSequence(String what, String toChng, String repl) {
        int zahl = what.indexOf(toChng);
        if (zahl < 0) {
            return what;
        }
        int lastend = 0;
        int start = 0;
        StringBuffer inhaltBuffer = new StringBuffer();
        while ((zahl = what.indexOf(toChng)) >= 0) {
            inhaltBuffer.append(what.substring(lastend, zahl));
            inhaltBuffer.append(repl);
            // Six is the length of each escape sequence, so the search continues just after the
            // replaced text; a toChng of another length would be cut wrongly.
            start = zahl + 6;
            what = what.substring(start, what.length());
            lastend = 0;
        }
        inhaltBuffer.append(what);
        return inhaltBuffer.toString();
    }


    public static void setInitialized(boolean initialized) {
        MainUtilities.initialized = initialized;
    }

}
