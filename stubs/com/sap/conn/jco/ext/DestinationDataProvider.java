// Stand-in for SAP JCo (not served from Maven Central): only the members this program calls. It holds
// the registered destination data provider and hands out destinations for its names; it talks to no
// SAP system.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
	String JCO_ASHOST = "jco.client.ashost";
	String JCO_SYSNR = "jco.client.sysnr";
	String JCO_CLIENT = "jco.client.client";
	String JCO_USER = "jco.client.user";
	String JCO_PASSWD = "jco.client.passwd";
	String JCO_LANG = "jco.client.lang";
	String JCO_SAPROUTER = "jco.client.saprouter";
	String JCO_MSSERV = "jco.client.msserv";
	String JCO_CODEPAGE = "jco.client.codepage";
	String JCO_POOL_CAPACITY = "jco.destination.pool_capacity";
	String JCO_PEAK_LIMIT = "jco.destination.peak_limit";

	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	boolean supportsEvents();
}
