/*
 * Maps Palo databases to their OlapInfo under a string key built from the connection's server and
 * service and the database id, so any Database object naming the same database finds the same
 * entry. register, unregister and getInfo all build the key this way and do nothing for a null
 * database.
 */
package de.fenmedor.methods.olap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import de.fenmedor.methods.olap.info.OlapInfo;

import org.palo.api.Connection;
import org.palo.api.Database;

public final class DatabaseInfoCache
{
    private Map infos;

    DatabaseInfoCache(Olap olap)
    {
        infos = new HashMap();
    }

    /**
     * Example: server "srv", service "1234" and id "3" give "srv:1234/3".
     */
    private String keyOf(Database db)
    {
        if (db == null) return null;
        Connection con = db.getConnection();
        StringBuffer sb = new StringBuffer();
        sb.append(con.getServer() + ":");

        sb.append(con.getService() + "/");

        sb.append(db.getId());
        return sb.toString();
    }



    public void register(Database db, OlapInfo info)
    {
        String key = keyOf(db);
        if (key == null) return;
        infos.put(key, info);
    }

    public void unregister(Database db)
    {
        String key = keyOf(db);
        if (key == null) return;
        infos.remove(key);
    }

    public OlapInfo getInfo(Database db)
    {
        if (db == null) return null;
        String key = keyOf(db);
        if (key == null) return null;
        return (OlapInfo) infos.get(key);
    }

    /**
     * Returns the map's live values view, so later register and unregister calls show through it.
     */
    public Collection getAll()
    {
        return infos.values();
    }



}
