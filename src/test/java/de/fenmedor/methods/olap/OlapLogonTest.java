/*
 * Logs on to the OLAP server defined by OlapFixture, which is built anew as a field for each test
 * and closed in tearDown so the OLAP feature setting is put back and the server reset. One test
 * drives ConnectionManager directly. Another builds a JXLoginPanel on the Swing thread over an
 * OlapLoginService, fires its login action and polls the panel's status. The third saves two
 * profiles to ModelerSettings and reads them back.
 */
package de.fenmedor.methods.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.tools.olap.explorer.OlapConnectionHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NoPermissionException;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.ConnectionProfile;
import org.jdesktop.swingx.JXLoginPanel;
import org.junit.After;
import org.junit.Test;
import org.palo.api.Connection;

import com.tensegrity.palojava.PaloException;

/**
 * Logging on to the OLAP server: the connection registry refuses a wrong password and keeps one
 * connection per profile; the logon dialog of the demo edition refuses Palo servers; the logon
 * profiles are kept in the settings.
 */
public class OlapLogonTest {
	private final OlapFixture fixture = new OlapFixture();

	@After
	public void tearDown() {
		fixture.close();
	}

	@Test
	public void wrongPasswordIsRefusedAndTheRightOneConnects() throws Exception {
		ConnectionManager registry = fixture.olap.getConnectionRegistry();
		try {
			// guess is not the password the fixture data defines, so openConnection throws
			// PaloException and no connection is kept for that profile.
			registry.openConnection(OlapFixture.profile("guess"));
			fail("a wrong password must be refused");
		} catch (PaloException expected) {
		}
		assertNull(registry.getConnection(OlapFixture.profile("guess")));

		Connection conn = registry.openConnection(OlapFixture.profile("secret"));
		assertTrue(conn.isConnected());
		assertEquals("Sales", conn.getDatabases()[0].getName());
		// Connections are found by server and port joined with a colon, and opening the same
		// profile again returns the kept connection, not a new one.
		assertSame(conn, registry.findConnection("127.0.0.1:7777"));
		assertSame(conn, registry.openConnection(OlapFixture.profile("secret")));

		// Closing the only connection leaves the registry empty.
		registry.closeConnection(conn);
		assertTrue(registry.getConnections().isEmpty());
	}

	@Test
	public void theLogonDialogOfTheDemoEditionRefusesPalo() throws Exception {
		// Both proxies answer every call with null, which is all this test needs from the explorer
		// and the action registry.
		OlapConnectionHandler explorer = (OlapConnectionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { OlapConnectionHandler.class }, (proxy, method, args) -> null);
		IActionRegistry actions = (IActionRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IActionRegistry.class }, (proxy, method, args) -> null);
		final OlapLoginService service = new OlapLoginService(fixture.olap, explorer, actions);
		final List<ConnectionProfile> profiles = new ArrayList<ConnectionProfile>();
		// The profile carries no password; setPassword puts the right one into the panel.
		profiles.add(OlapFixture.profile(null));
		final JXLoginPanel[] panel = new JXLoginPanel[1];
		// The panel is built and its action fired on the event dispatch thread, as Swing requires;
		// invokeAndWait returns once that block has run.
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new JXLoginPanel(service, profiles, Olap.getSupportedSystems(), null, null, null, null, null, 0);
			panel[0].setSelection(0);
			panel[0].setPassword("secret".toCharArray());
			panel[0].getActionMap().get(JXLoginPanel.LOGIN_ACTION_COMMAND).actionPerformed(null);
		});
		// The status is polled every 50 ms for up to 100 rounds, about five seconds, until it
		// reads FAILED or SUCCEEDED.
		for (int i = 0; i < 100 && panel[0].getStatus() != JXLoginPanel.Status.FAILED
				&& panel[0].getStatus() != JXLoginPanel.Status.SUCCEEDED; i++) {
			Thread.sleep(50);
		}
		assertEquals(JXLoginPanel.Status.FAILED, panel[0].getStatus());
		// Even with the right password the logon is refused with a NoPermissionException, and no
		// connection is opened or kept.
		assertTrue(service.getException() instanceof NoPermissionException);
		assertNull(service.getConnection());
		assertTrue(fixture.olap.getConnectionRegistry().getConnections().isEmpty());
	}

	@Test
	public void logonProfilesAreKeptInTheSettings() {
		// The profiles held before are restored in finally, since they belong to the settings of
		// the user running the test.
		List old = ModelerSettings.getOlapConnectionProfiles();
		try {
			ConnectionProfile other = OlapFixture.profile(null);
			other.connectionName = "Plan";
			other.server = "localhost";
			List<ConnectionProfile> profiles = new ArrayList<ConnectionProfile>();
			profiles.add(OlapFixture.profile("secret"));
			profiles.add(other);
			ModelerSettings.saveOlapConnectionProfiles(profiles);

			List back = ModelerSettings.getOlapConnectionProfiles();
			assertEquals(2, back.size());
			assertEquals("Sales", ((ConnectionProfile) back.get(0)).connectionName);
			// The profiles come back in the order they were saved.
			assertEquals("localhost", ((ConnectionProfile) back.get(1)).server);
		} finally {
			ModelerSettings.saveOlapConnectionProfiles(old);
		}
	}
}
