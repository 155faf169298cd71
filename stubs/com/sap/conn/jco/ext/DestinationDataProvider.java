// Stand-in for SAP JCo (not served from Maven Central): only the members this program calls. It holds
// the registered destination data provider and hands out destinations for its names; it talks to no
// SAP system.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
	String JCO_ASHOST = "ashost";
	String JCO_SYSNR = "sysnr";
	String JCO_CLIENT = "client";
	String JCO_USER = "user";
	String JCO_PASSWD = "passwd";
	String JCO_LANG = "lang";
	String JCO_SAPROUTER = "saprouter";
	String JCO_MSSERV = "msserv";
	String JCO_CODEPAGE = "codepage";
	String JCO_POOL_CAPACITY = "pool_capacity";
	String JCO_PEAK_LIMIT = "peak_limit";

	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	boolean supportsEvents();
}
