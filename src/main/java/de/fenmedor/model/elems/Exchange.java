/*
 * Groups the export and server children and finds them by class through getElementsByClass.
 * getOlapServer matches a Connection against each OlapServer child's isEquals.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Iterator;
import java.util.List;

import org.palo.api.Connection;

public class Exchange extends Group {


    @Override
    public void accept(ElementVisitor2 aVisitor) {
        aVisitor.visitExchange(this);
    }

    /**
     * Takes the first HTMLExport child if several exist; null if none.
     */
    public HTMLExport getHTMLExport() {
        List htmlExports = getElementsByClass(HTMLExport.class);
        if (!htmlExports.isEmpty()) {
            return (HTMLExport)htmlExports.get(0);
        } else {
            return null;
        }
    }

    public List getOlapServers() {
        return getElementsByClass(OlapServer.class);
    }

    /**
     * Null for a null connection or when no server matches by isEquals.
     */
    public OlapServer getOlapServer(Connection anOlapServer) {
        if (anOlapServer == null) {
            return null;
        }
        
        List olapServers = this.getOlapServers();
        // A missing or empty server list gives null without iterating.
        if (olapServers == null || olapServers.size() == 0) {
            return null;
        }
        
        Iterator it = olapServers.iterator();
        while (it.hasNext()) {
            OlapServer os = (OlapServer)it.next();
            // Servers are checked in list order. The first match wins, so any later equal servers
            // are never returned.
            if (os.isEquals(anOlapServer)) { 
                return os;
            }
        }
        return null;
    }

}
