// Stand-in for SAP JCo (not served from Maven Central): only the members this program calls. It holds
// the registered destination data provider and hands out destinations for its names; it talks to no
// SAP system.
package com.sap.conn.jco.ext;

public final class Environment {
	private static DestinationDataProvider provider;

	private Environment() {
	}

	public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
		if (provider != null) {
			throw new IllegalStateException("A destination data provider is already registered");
		}
		provider = p;
	}

	public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider p) {
		if (provider != p) {
			throw new IllegalStateException("This destination data provider is not registered");
		}
		provider = null;
	}

	public static synchronized DestinationDataProvider getProvider() {
		return provider;
	}
}
