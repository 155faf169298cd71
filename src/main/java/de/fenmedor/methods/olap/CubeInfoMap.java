package de.fenmedor.methods.olap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.palo.api.Connection;
import org.palo.api.Cube;
import org.palo.api.Database;

import de.fenmedor.methods.olap.info.CubeInfo;

/**
 * Map that holds the {@link CubeInfo}s.
 * 
 */
public final class CubeInfoMap {

    /**
     * Maps cube key -> CubeInfo
     */
    private Map cubeInfos = new HashMap();

    /**
     * Constructor.
     */
    CubeInfoMap(Olap olap) {
    }

    /**
     * Build map key from {@link Cube}.
     * 
     * @param cube
     *            The cube
     * @return the key.
     */
    private String buildCubeKey(Cube cube) {
        // A null cube yields a null key; callers treat that as "do nothing".
        if (cube == null) {
            return null;
        }
        Database database = cube.getDatabase();
        Connection conn = database.getConnection();
        StringBuffer key = new StringBuffer();
        // Key format is "server:service/databaseId/cubeId", so cubes with equal ids on different
        // connections or databases get separate entries.
        key.append(conn.getServer() + ":");
        key.append(conn.getService() + "/");
        key.append(database.getId() + "/");
        key.append(cube.getId());

        return key.toString();
    }

    /**
     * Add a {@link CubeInfo} to the Map.
     * 
     * @param cube
     *            The cube
     * @param cubeInfo
     *            The info
     */
    public void putCubeInfo(Cube cube, CubeInfo cubeInfo) {
        String key = buildCubeKey(cube);
        if (key == null) {
            return;
        }
        // A second put for the same cube replaces the earlier info.
        cubeInfos.put(key, cubeInfo);
    }

    /**
     * Get a {@link CubeInfo} for the given {@link Cube}.
     * 
     * @param cube
     *            The cube
     * @return The info
     */
    public CubeInfo getCubeInfo(Cube cube) {
        if (cube == null) {
            return null;
        }
        String key = buildCubeKey(cube);
        if (key == null) {
            return null;
        }
        return (CubeInfo) cubeInfos.get(key);
    }

    /**
     * Get all {@link CubeInfo}s
     * 
     * @return The infos
     */
    public Collection getCubeInfos() {
        // This is a live view of the map: later puts show up in it, and changing the map while
        // iterating it fails.
        return cubeInfos.values();
    }

}
