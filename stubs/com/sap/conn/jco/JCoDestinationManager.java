// Stand-in for SAP JCo (not served from Maven Central): only the members this program calls. It holds
// the registered destination data provider and hands out destinations for its names; it talks to no
// SAP system.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

public final class JCoDestinationManager {
	private JCoDestinationManager() {
	}

	/**
	 * A destination for the name the registered provider knows. Its repository cannot be had: no SAP
	 * system stands behind this stand-in.
	 */
	public static JCoDestination getDestination(final String name) throws JCoException {
		DestinationDataProvider provider = Environment.getProvider();
		// With no provider registered this stub knows no destination, unlike JCo, which then reads
		// a file named after the destination.
		final Properties props = provider == null ? null : provider.getDestinationProperties(name);
		if (props == null) {
			throw new JCoException("Unknown destination " + name);
		}
		return new JCoDestination() {
			public JCoRepository getRepository() throws JCoException {
				throw new JCoException("No SAP system at " + props.getProperty(DestinationDataProvider.JCO_ASHOST));
			}
		};
	}
}
