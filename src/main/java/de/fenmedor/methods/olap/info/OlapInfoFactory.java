/*
 * Builds an OlapInfo for a database in a fixed order. It creates the base object, then applies
 * Exchange settings when the exchange knows this database, then fills dimensions and elements from
 * ordered source chains. Each loader keeps whatever is already present, so anything the settings
 * step sets comes before the sources. Within a chain, the first source that returns a non-empty
 * array wins.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;

import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Creates OlapInfo instances for OLAP databases.
 */
public final class OlapInfoFactory {

    /**
     * Tried in this order for each dimension. A later source is asked only when every earlier one
     * returned null or an empty array.
     */
    private static final ElementSource[] elementSources;
    static {
        elementSources = new ElementSource[] {
                new PrimaryElementSource (),
                new SecondaryElementSource (),
                new FallbackElementSource ()
        };
    }

    private static final DimensionSource[] dimensionSources;
    static {
        dimensionSources = new DimensionSource[] {
                new PrimaryDimensionSource (),
                new SecondaryDimensionSource (),
                new FallbackDimensionSource ()
        };
    }

    private OlapInfoFactory () {
    }

    private static boolean isCached (Database database) {
        return false;
    }

    private static DefaultOlapInfo createBase (Database database,
            Exchange exchange) {
        if (isCached (database)) {
            return new CachedOlapInfo (database, exchange);
        }
        else {
            return new DefaultOlapInfo (database);
        }
    }

    public static OlapInfo create (Database database, Exchange exchange) {
        DefaultOlapInfo info = createBase (database, exchange);
        // Settings apply only when the exchange has a server for the database's connection and
        // that server lists the database id.
        if (findOlapDatabase (database, exchange) != null) {
            applyExchangeSettings (info, exchange);
        }
        loadDimensions (info, database);
        loadElements (info, database);
        return info;
    }

    private static void loadElements (DefaultOlapInfo info, Database database) {
        Dimension[] cubeDimensions = OlapHelper.getDimensions (database);
        // Covers every dimension that OlapHelper.getDimensions returns, whether or not
        // loadDimensions selected it.
        for (Dimension dimension : cubeDimensions) {
            // A dimension that already has an element list is skipped. If every source comes back
            // empty, the dimension gets no list, and getElements keeps returning null for it.
            if (info.getElements (dimension) == null) {
                for (ElementSource elementSource : elementSources) {
                    Element[] elements = elementSource.findElements (dimension);
                    if (elements != null && elements.length > 0) {
                        info.setElements (dimension, elements);
                        break;
                    }
                }
            }
        }
    }

    private static void loadDimensions (DefaultOlapInfo info,
            Database database) {
        // An existing dimension list is kept. If no source returns a non-empty array, the info
        // stays without dimensions and coversCube returns false.
        if (info.hasDimensions ()) {
            return;
        }

        Dimension[] dimensions;
        for (DimensionSource dimensionSource : dimensionSources) {
            dimensions = dimensionSource.findDimensions (database);
            if (dimensions != null && dimensions.length > 0) {
                info.setDimensions (dimensions);
                return;
            }
        }
    }

    private static OlapDatabase findOlapDatabase (Database database,
            Exchange exchange) {
        OlapServer server = exchange.getOlapServer (database.getConnection ());
        if (server == null) {
            return null;
        }
        else {
            return server.getOlapDatabase (database.getId ());
        }
    }

    private static void applyExchangeSettings (DefaultOlapInfo info,
            Exchange exchange) {
        // OK, database found, use settings
        OlapHelper.loadDimensionSettings (info, exchange);
        OlapHelper.loadElementSettings (info, exchange);

    }

}
