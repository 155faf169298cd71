package org.jdesktop.swingx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A logon profile is stored as one text line and read back from it.
 */
public class ConnectionProfileTest {

	@Test
	public void profileSurvivesItsTextForm() {
		ConnectionProfile p = new ConnectionProfile();
		p.connectionName = "Sales server";
		p.type = "Palo";
		p.server = "127.0.0.1";
		p.service = "7777";
		p.userName = "admin";
		p.password = "secret";
		// systemNumber, mandant and lang stay empty

		ConnectionProfile back = new ConnectionProfile(p.toString());
		assertEquals("Sales server", back.connectionName);
		assertEquals("Palo", back.type);
		assertEquals("127.0.0.1", back.server);
		assertEquals("", back.systemNumber);
		assertEquals("", back.mandant);
		assertEquals("7777", back.service);
		assertEquals("admin", back.userName);
		assertEquals("", back.lang);
		// the password is not written
		assertEquals(null, back.password);
		// The key is equal although the passwords differ, so the key does not depend on the
		// password.
		assertEquals(p.toKey(), back.toKey());
	}
}
