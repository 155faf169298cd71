package org.jdesktop.swingx;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

public class JCoDestDataProvider implements DestinationDataProvider {
	// a single destination, built from the given profile
	private ConnectionProfile profile;
	private Properties properties;

	public JCoDestDataProvider(ConnectionProfile profile) {
		this.profile= profile;
		properties= new Properties();

		setProperties(profile);
	}

	/**
	 * Builds the single destination's properties once, from the constructor; later changes to the
	 * profile are not picked up here.
	 */
	private void setProperties(ConnectionProfile profile) {
		int i;

		// jcoServer wins over server. For server "host:3200" only "host" becomes the host, since
		// everything from the first ':' is dropped.
		if (valid(profile.jcoServer)) {
			properties.setProperty(DestinationDataProvider.JCO_ASHOST, profile.jcoServer);
		} else {
			// strip a port suffix from the server, if any
			i= profile.server.indexOf(':');
			if (i < 0) {
				properties.setProperty(DestinationDataProvider.JCO_ASHOST, profile.server);
			} else {
				properties.setProperty(DestinationDataProvider.JCO_ASHOST, profile.server.substring(0, i));
			}
		}
		// Properties.setProperty throws NullPointerException on a null value, so these four fields
		// must not be null; isValid checks them.
		properties.setProperty(DestinationDataProvider.JCO_SYSNR, profile.systemNumber);
		properties.setProperty(DestinationDataProvider.JCO_CLIENT, profile.mandant);
		properties.setProperty(DestinationDataProvider.JCO_USER, profile.userName);
		properties.setProperty(DestinationDataProvider.JCO_PASSWD, profile.password);

		// the profile language takes precedence over the system language.
		if (valid(profile.lang)) {
			properties.setProperty(DestinationDataProvider.JCO_LANG, profile.lang);
		} else if (valid(profile.systemLang)){
			properties.setProperty(DestinationDataProvider.JCO_LANG, profile.systemLang);
		}

		if (valid(profile.router)) {
			properties.setProperty(DestinationDataProvider.JCO_SAPROUTER, profile.router);
		}

		if (valid(profile.mssrvName)) {
			properties.setProperty(DestinationDataProvider.JCO_MSSERV, profile.mssrvName);
		}

		if (valid(profile.codepage)) {
			properties.setProperty(DestinationDataProvider.JCO_CODEPAGE, profile.codepage);
		}

		// set pool-capacity for the destination, so that connections in that pool
		// can be reused.
		properties.setProperty(DestinationDataProvider.JCO_POOL_CAPACITY, "3");

		// set peak_limit for the destination.
		properties.setProperty(DestinationDataProvider.JCO_PEAK_LIMIT, "10");
	}

	public Properties getDestinationProperties(String destinationName) {
		// Only the name produced by toKey is answered; any other name gets null.
		if (destinationName.equals(toKey())) {
			return properties;
		} else {
			// unknown destination name
			return null;
		}

	}

	/**
	 * Requires either server field plus system number, client, user and password to be non-blank.
	 */
	public static boolean isValid(ConnectionProfile profile) {
		return
				(valid(profile.jcoServer) || valid(profile.server)) &&
				valid(profile.systemNumber) &&
				valid(profile.mandant) &&
				valid(profile.userName) &&
				valid(profile.password);
	}

	/**
	 * Null, empty and whitespace-only strings all count as not valid.
	 */
	private static boolean valid(String s) {
		return (s != null && s.trim().length() > 0);
	}

	public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
		// not implemented
	}

	public boolean supportsEvents() {
		return false;
	}

	/**
	 * Generate the destination key from server, system number and client.
	 * @return A key.
	 */
	public String toKey() {
		// Uses the same choice of server field as setProperties, so the key matches the host
		// actually set, e.g. "host/00/100".
		if (valid(profile.jcoServer)) {
			return profile.jcoServer + "/" + profile.systemNumber + "/" + profile.mandant; 
		} else {
			// Unlike the host property, the key keeps any ":port" suffix of server.
			return profile.server + "/" + profile.systemNumber + "/" + profile.mandant;
		}
	}
}
