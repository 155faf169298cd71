package de.fenmedor.methods.olap;

import de.fenmedor.ModelerSettings;

import java.util.HashMap;
import java.util.Properties;

import org.jdesktop.swingx.ConnectionProfile;
import org.palo.api.Connection;
import org.palo.api.impl.OlapServerStandIn;

/**
 * The OLAP server stand-in holding the database "Sales" with the cube "Revenue" (time dimensions
 * Years and Months, and Products), and the "Olap" component started as the composition config
 * starts it. The component comes up only with the OLAP feature switched on; the setting is put
 * back by {@link #close()}.
 */
public class OlapFixture {
	/**
	 * Read by OlapServerStandIn.define. Host, port, user and password must match profile() and
	 * connect(). Only three Revenue cells hold values.
	 */
	public static final String DATA = "server 127.0.0.1 7777\n"
			+ "user admin secret\n"
			+ "database Sales\n"
			+ "dimension Sales Years time 2020 2021\n"
			+ "dimension Sales Months time Jan Feb\n"
			+ "dimension Sales Products Total:Bikes,Cars\n"
			+ "cube Sales Revenue Years Months Products\n"
			+ "cell Sales Revenue 2020 Jan Bikes 10\n"
			+ "cell Sales Revenue 2020 Jan Cars 5\n"
			+ "cell Sales Revenue 2020 Feb Bikes 20\n";

	public final Olap olap = new Olap();
	/**
	 * Read when the field is initialised, before the constructor switches the feature on, so
	 * close() can put the old value back.
	 */
	private final boolean oldFeature = ModelerSettings.isShowOlapFeature();

	public OlapFixture() {
		// Reset first, so data defined by an earlier test does not remain.
		OlapServerStandIn.reset();
		OlapServerStandIn.define(DATA);
		// Switched on before compose and initialize, because the component comes up only with the
		// feature on.
		ModelerSettings.setShowOlapFeature(true);
		olap.compose(new HashMap());
		Properties properties = new Properties();
		properties.setProperty("Role", "Olap");
		olap.parametrize(properties);
		olap.initialize();
	}

	/**
	 * A profile for the server in DATA. With a null password, the password is typed into the logon
	 * dialog instead.
	 */
	public static ConnectionProfile profile(String password) {
		ConnectionProfile p = new ConnectionProfile();
		p.connectionName = "Sales";
		p.type = "Palo";
		p.server = "127.0.0.1";
		p.service = "7777";
		p.userName = "admin";
		p.password = password;
		return p;
	}

	public Connection connect() throws Exception {
		// "secret" is the password in DATA; any other password is refused.
		return olap.getConnectionRegistry().openConnection(profile("secret"));
	}

	public void close() {
		ModelerSettings.setShowOlapFeature(oldFeature);
		OlapServerStandIn.reset();
	}
}
