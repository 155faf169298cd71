/*
 * Stores one CubeSelection per cube under a key built from the connection's server and service
 * plus the database and cube ids, e.g. "host:service/db/cube". Two Cube objects for the same
 * server cube therefore share one entry. A null cube is ignored by put and gives null from get.
 * getInfos returns the map's own values view.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.CubeSelection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;

public final class CubeInfoCache {
  private Map infos = new HashMap();
  private String cacheKey(Cube cube) {
    if (cube == null)
      return null;
    Database db = cube.getDatabase();
    Connection conn = db.getConnection();
    StringBuffer key = new StringBuffer();
    key.append(conn.getServer() + ":");
    key.append(conn.getService() + "/");
    key.append(db.getId() + "/");
    key.append(cube.getId());
    return key.toString();
  }
  public void put(Cube cube, CubeSelection selection) {
    String key = cacheKey(cube);
    if (key == null)
      return;
    infos.put(key, selection);
  }
  public CubeSelection get(Cube cube) {
    if (cube == null)
      return null;
    String key = cacheKey(cube);
    if (key == null)
      return null;
    return (CubeSelection) infos.get(key);
  }
  public Collection getInfos() {
    return infos.values();
  }
  /**
   * The Olap argument is not kept.
   */
  CubeInfoCache(Olap olap) {
  }
}
