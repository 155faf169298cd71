/*
 * Turns a connection profile into one "++"-joined line of eight fields and reads it back, and
 * builds a shorter key from type, server and service. toString pads empty fields with a space, so
 * fromString, which trims each token, reads them back as empty strings. The password and every
 * field after lang are never written. Two preset profiles are parsed from such lines when the
 * class loads.
 */
package org.jdesktop.swingx;

import java.util.StringTokenizer;

public class ConnectionProfile {

	public static final String SEP2 = "++";

	public String connectionName;
	public String type;
	public String server;
	public String systemNumber;
	public String mandant;
	public String service;
	public String userName;
	public String password;
	public String lang;
	public String jcoServer;
	public int itemIndex = -1;
	public String systemLang;
	public String router;
	public String mssrvName;
	public String codepage;

	public ConnectionProfile() {

	}

	public ConnectionProfile(String connectionString) {
		fromString(connectionString);
	}

	public String toKey() {
		StringBuilder s = new StringBuilder();
		s.append(new StringBuilder(String.valueOf(type)).append(SEP2).toString());
		s.append(new StringBuilder(String.valueOf(server)).append(SEP2).toString());
		s.append(new StringBuilder(String.valueOf(service)).append(SEP2).toString());
		return s.toString();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();

		s.append(new StringBuilder(toSeg(connectionName)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(type)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(server)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(systemNumber)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(mandant)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(service)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(userName)).append(SEP2).toString());
		s.append(new StringBuilder(toSeg(lang)).append(SEP2).toString());

		return s.toString();
	}

	/**
	 * StringTokenizer treats each '+' as a delimiter and skips empty tokens, so an empty field
	 * would shift every later field forward one slot; the single space keeps its place. Values
	 * must not themselves contain '+'.
	 */
	public static String toSeg(String s) {
		if (s == null || s.length() == 0)
			return " ";
		return s;
	}

	public void fromString(String s) {

		StringTokenizer tokenizer = new StringTokenizer(s, SEP2);
		// With fewer than eight tokens, every field keeps its previous value; tokens past the
		// eighth are ignored.
		int count = tokenizer.countTokens();

		if (count >= 8) {
			connectionName = tokenizer.nextToken().trim();
			type = tokenizer.nextToken().trim();
			server = tokenizer.nextToken().trim();
			systemNumber = tokenizer.nextToken().trim();
			mandant = tokenizer.nextToken().trim();
			service = tokenizer.nextToken().trim();
			userName = tokenizer.nextToken().trim();
			lang = tokenizer.nextToken().trim();
		}

	}

	/**
	 * Copies only these nine fields; itemIndex, jcoServer, systemLang, router, mssrvName and
	 * codepage keep this object's own values.
	 */
	public void set(ConnectionProfile s) {
		this.connectionName = s.connectionName;
		this.type = s.type;
		this.server = s.server;
		this.service = s.service;
		this.systemNumber = s.systemNumber;
		this.mandant = s.mandant;
		this.userName = s.userName;
		this.password = s.password;
		this.lang = s.lang;
	}

	/**
	 * Splits into exactly eight tokens, three of them a lone space that trims to an empty string.
	 */
	private static final String PALO_DEMO_SERVER_STRING = "Palo olap-demo.example++Palo++www.olap-demo.example++ ++ ++7777++admin++ ++";

	public static final ConnectionProfile PALO_DEMO_SERVER = new ConnectionProfile(PALO_DEMO_SERVER_STRING);

	private static final String SSAS_NAME = "SQL Server Analysis Services";

	private static final String SSAS_SERVER_STRING = SSAS_NAME + "++SSAS++192.168.61.128++ ++ ++olap/msmdpump.dll++anonymous++ ++";

	public static final ConnectionProfile SSAS_SERVER = new ConnectionProfile(SSAS_SERVER_STRING);

	public static void main(String args[]) {
		System.out.println(PALO_DEMO_SERVER.toString());
		System.out.println(PALO_DEMO_SERVER.toKey());

		System.out.println(SSAS_SERVER.toString());
		System.out.println(SSAS_SERVER.toKey());

	}
}
