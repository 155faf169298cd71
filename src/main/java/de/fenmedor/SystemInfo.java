package de.fenmedor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Who works with the program on which machine.
 */
public final class SystemInfo {

	/** The login name of the user. */
	public static String getUserName() {
		return System.getProperty("user.name", "");
	}

	/** The name of this machine, or "localhost" when it cannot be found out. */
	public static String getHostName() {
		try {
			// The lookup fails when the local host name cannot be resolved, so callers always get
			// a name.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			return "localhost";
		}
	}

	private SystemInfo() {
	}
}
