// Stand-in for SAP JCo (not served from Maven Central): only the members this program calls. It holds
// the registered destination data provider and hands out destinations for its names; it talks to no
// SAP system.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
}
