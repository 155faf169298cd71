/*
 * Upgrades a document to version 2.3 by rewriting the semicolon-separated widthCoords of every
 * table element. Time and reference-pattern column labels, in German or English, are replaced by
 * bracketed markers. A false result from applyVersion skips the rewrite.
 */
package de.fenmedor.model.xml;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replace RBP Labels by unique identifiers
 */
public class VersionIncrementer_2_2
		extends AbstractVersionIncrementer {

	public VersionIncrementer_2_2() {
		super();
	}

	public String getTargetVersion() {
		return "2.3";
	}

	public boolean upgrade(Document doc) {
		return applyVersion(doc, getTargetVersion()) &&
			   convertWidthCoords(doc);
	}

	private boolean convertWidthCoords(Document doc) {
		Element systemElement = doc.getDocumentElement();
		NodeList acts = systemElement.getElementsByTagName("table");
		final int actCount = acts.getLength();
		for (int i = 0; i < actCount; i++) {
			Element tableElement = (Element) acts.item(i);
			String widthCoords = tableElement.getAttribute("widthCoords");
			// A missing attribute reads as an empty string and is left unchanged, as is any value
			// of one character after trimming.
			if (widthCoords == null || widthCoords.trim().length() <= 1) {
				continue;
			}
			StringBuffer sb = new StringBuffer();
			// StringTokenizer skips empty fields, so a;;b comes back as a;b.
			StringTokenizer st = new StringTokenizer(widthCoords, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if("Zeit".equals(token) || "Time".equals(token)) {
					sb.append("[time]");
				} else if(token.endsWith("(Gewünschtes Referenzmuster)")) {
					int sindex = token.indexOf("(Gewünschtes Referenzmuster)");
					StringBuffer f = new StringBuffer();
					// The character before the suffix, normally its separating space, is dropped:
					// Stock (Desired RBP) gives sindex 6 and becomes Stock [desired].
					f.append(token.substring(0, sindex -1));
					f.append(" ");
					f.append("[desired]");
					sb.append(f.toString());
				} else if(token.endsWith("(Desired RBP)")) {
					int sindex = token.indexOf("(Desired RBP)");
					StringBuffer f = new StringBuffer();
					f.append(token.substring(0, sindex -1));
					f.append(" ");
					f.append("[desired]");
					sb.append(f.toString());
				} else if(token.endsWith("(Erwartetes Referenzmuster)")) {
					int sindex = token.indexOf("(Erwartetes Referenzmuster)");
					StringBuffer f = new StringBuffer();
					f.append(token.substring(0, sindex -1));
					f.append(" ");
					f.append("[expected]");
					sb.append(f.toString());
				} else if(token.endsWith("(Expected RBP)")) {
					int sindex = token.indexOf("(Expected RBP)");
					StringBuffer f = new StringBuffer();
					f.append(token.substring(0, sindex -1));
					f.append(" ");
					f.append("[expected]");
					sb.append(f.toString());
				} else {
					// Any other label is copied unchanged.
					sb.append(token);
				}
				sb.append(";");
			}
			String coords =sb.toString();
			// Strips the trailing semicolon, so Time;Stock (Desired RBP) becomes [time];Stock
			// [desired].
			coords = coords.substring(0,coords.length() -1);
			tableElement.setAttribute("widthCoords", coords);
		}
		return true;
	}
}
