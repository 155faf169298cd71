/*
 * Checks the SAP logon path from end to end. SapLogonReader loads a saplogon.ini from the test
 * resources into its static items list, and the first entry is copied into a ConnectionProfile.
 * JCoDestDataProvider then derives JCo destination properties from that profile. The provider is
 * registered with the JCo environment only while a repository lookup is tried. Opening the profile
 * through the fixture's connection registry must then fail on the missing native library and leave
 * no connection behind.
 */
package de.fenmedor.methods.olap.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmedor.methods.olap.OlapFixture;

import java.io.File;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JCoDestDataProvider;
import org.jdesktop.swingx.SapLogonItem;
import org.junit.After;
import org.junit.Test;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/**
 * The SAP logon path: the entries of a saplogon.ini become SAP BW logon profiles, whose JCo
 * destination the JCo environment resolves; opening the connection needs the native JCo library.
 */
public class SapLogonTest {
	/**
	 * A new fixture is made for each test instance and closed in tearDown, so no registry state
	 * carries over between tests.
	 */
	private final OlapFixture fixture = new OlapFixture();

	@After
	public void tearDown() {
		fixture.close();
	}

	@Test
	public void saplogonEntriesGiveJCoDestinations() throws Exception {
		// The ini is read from the classpath next to this class; the assertions below expect two
		// entries, the first described as "BW Test".
		File ini = new File(getClass().getResource("saplogon.ini").toURI());
		assertTrue(SapLogonReader.loadSapLogon(ini));
		assertEquals(2, SapLogonReader.items.size());
		SapLogonItem item = (SapLogonItem) SapLogonReader.items.get(0);
		assertEquals("BW Test", item.Description);

		// the profile the SAP logon tab builds from an entry
		ConnectionProfile profile = new ConnectionProfile();
		profile.connectionName = item.Description;
		profile.type = "SAP BW";
		profile.server = "127.0.0.1:8000";
		profile.systemNumber = item.Database;
		profile.mandant = "100";
		profile.userName = "bw";
		profile.password = "secret";

		JCoDestDataProvider provider = new JCoDestDataProvider(profile);
		// The host is the part of the profile's server before the colon, so the port 8000 does not
		// reach JCO_ASHOST.
		assertEquals("127.0.0.1", provider.getDestinationProperties(provider.toKey())
				.getProperty(DestinationDataProvider.JCO_ASHOST));
		assertEquals("00", provider.getDestinationProperties(provider.toKey())
				.getProperty(DestinationDataProvider.JCO_SYSNR));
		Environment.registerDestinationDataProvider(provider);
		try {
			// getRepository forces a real logon, and with nothing listening at that host it throws
			// JCoException.
			JCoDestinationManager.getDestination(provider.toKey()).getRepository();
			fail("no SAP system stands behind the destination");
		} catch (JCoException expected) {
		} finally {
			// Unregistering in finally frees the JCo environment, which holds one registered
			// provider at a time, for any later registration.
			Environment.unregisterDestinationDataProvider(provider);
		}

		try {
			fixture.olap.getConnectionRegistry().openConnection(profile);
			fail("the native JCo library is not there");
		} catch (RuntimeException expected) {
			// The registry wraps the native-library link failure in a RuntimeException and keeps
			// the original as its cause.
			assertTrue(expected.getCause() instanceof UnsatisfiedLinkError);
		}
		// The failed open registers no connection.
		assertTrue(fixture.olap.getConnectionRegistry().getConnections().isEmpty());
	}
}
