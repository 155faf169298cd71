/*
 * Keeps the dimensions chosen for one OLAP database, an element list per dimension id and a ready
 * flag, all filled through setDimensions and setElements. createIterator passes this object to
 * CombinationIterator. That iterator calls computeValue back with one element per listed
 * dimension, and computeValue uses a TimeParser to turn the combination into a time value.
 */
package de.fenmedor.methods.olap.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.fenmedor.methods.olap.TimeParser;

import org.palo.api.Cube;
import org.palo.api.Database;
import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Holds the time dimensions of an OLAP database and their elements.
 */
class DefaultOlapInfo implements OlapInfo {

    private final Database database;
    private final List dimensions;
        
    /**
     * Keyed by dimension id rather than by Dimension. getElements returns null for any dimension
     * whose elements were never set, and the factory relies on that to find dimensions still to
     * load.
     */
    private final Map elementsByDimension;
    private boolean ready;
    private TimeParser timeParser;
    
    /* package private */ DefaultOlapInfo (Database database) {
        dimensions = new ArrayList (3);
        elementsByDimension = new HashMap ();
        this.database = database;
        this.timeParser = new TimeParser ();
    }

    public CombinationCursor createIterator (Element[][] elements) {
        return new CombinationIterator (this, elements);
    }

    public Database getDatabase () {
        return database;
    }

    public List getDimensions () {
        return dimensions;
    }

    public List getElements (Dimension dimension) {
        return (List)elementsByDimension.get (dimension.getId ());
    }

    /**
     * Only combinations of one or two elements produce a value. A single element has its name
     * parsed as a date, and a pair goes to getMonthTime. Null, empty or longer arrays give 0.
     */
    public long computeValue (Element[] combination) {
        if (combination == null || combination.length == 0 ||
                combination.length > 3) {
            return 0;
        }
        if (combination.length == 1) {
            for (int i = 0; i < combination.length; ++i) {
                String elementName = combination[i].getName ();
                return timeParser.parseDate (elementName);
            }
        }
        else if (combination.length == 2) {
            return timeParser.getMonthTime (combination[0], combination[1]);
        }
        else {
            return 0;
        }

        return 0;
    }

    public boolean hasDimensions () {
        return !dimensions.isEmpty ();
    }

    public boolean containsDimension (Dimension dim) {
        return dimensions.contains (dim);
    }
    
    public void setDimensions (Dimension[] dims) {
        dimensions.clear ();
        dimensions.addAll (Arrays.asList (dims));
    }

    /**
     * With no dimensions the answer is false. Otherwise it is true when the cube's dimensions
     * include every listed dimension, in any order.
     */
    public boolean coversCube (Cube cube) {
        if (!hasDimensions ()) {
            return false;
        }

        List tmp = new ArrayList ();
        tmp.addAll (Arrays.asList (cube.getDimensions ()));
        return tmp.containsAll (dimensions);
    }

    public boolean isReady () {
        return ready;
    }

    public void setReady (boolean ready) {
        this.ready = ready;
    }

    public void setElements (Dimension dim, Element[] elements) {
        // An existing list is cleared and refilled in place, so a list already returned by
        // getElements shows the new elements.
        List list = (List)elementsByDimension.get (dim.getId ());
        if (list == null) {
            list = new ArrayList ();
            elementsByDimension.put (dim.getId (), list);
        }
        else {
            list.clear ();
        }

        list.addAll (Arrays.asList (elements));
    }

}
