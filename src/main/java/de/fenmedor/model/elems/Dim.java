/*
 * Holds one dimension of the project tree: its id and its default element ids, kept as a single
 * space-separated string with a list view layered on top. Every setter fires a property change
 * with the old and new value, and the list setter and setData route through those setters. The
 * property name map adds the two fields on top of the inherited names.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.palo.api.Dimension;

/**
 * Dimension object in the project tree
 */
public class Dim extends AbstractModelElement {
    private String dimid = "";
    private String defaultelements = "";

    /**
     * Each property name is followed by its attribute flag. getPropertyNames merges these pairs
     * over the inherited names.
     */
    private static final String[] propertyAttributes = new String[] { "dimid",
                                                                     "BCX",
                                                                     "defaultelements",
                                                                     "BCX"
    };

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String aDimid) {

        String old = dimid;
        dimid = aDimid;
        handlePropertyChange("dimid", old, dimid);

    }

    public String getDefaultelements() {
        return defaultelements;
    }

    public void setDefaultelements(String aDefaultelements) {
        String old = defaultelements;
        defaultelements = aDefaultelements;
        handlePropertyChange("defaultelements", old, defaultelements);
    }

    /**
     * Splits on whitespace, e.g. "a b " gives [a, b]; an empty string gives an empty list.
     */
    public List getDefaultElementIds() {
        StringTokenizer stok = new StringTokenizer(defaultelements);
        // countTokens only presizes the list. The tokens are then read in their original order.
        List result = new ArrayList(stok.countTokens());
        while (stok.hasMoreTokens()) {
            result.add(stok.nextToken());
        }
        return result;
    }

    /**
     * Ids are joined with a trailing space, e.g. [a, b] becomes "a b "; null or empty stores "".
     */
    public void setDefaultElementIds(List aElementIds) {
        if (aElementIds == null || aElementIds.size() == 0) {
            setDefaultelements("");
            return;
        }
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = aElementIds.iterator(); iter.hasNext();) {
            String id = (String)iter.next();
            // Ids containing whitespace would be split into several on reading back.
            buffer.append(id + " ");
        }
        // Calling the setter instead of assigning the field means list updates fire the same
        // "defaultelements" change event.
        setDefaultelements(buffer.toString());
    }
    
    /**
     * Only the name and id are copied. Any default elements stored earlier are kept as they are.
     */
    public void setData(Dimension aDim) {
        setName(aDim.getName());
        setDimid(aDim.getId());
    }

    @Override
    public Map getPropertyNames() {
        // The map is built on the first call and reused on later calls.
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyAttributes);
        }
        return propertyNameMap;
    }

    @Override
    public void accept(ElementVisitor2 aVisitor) {
        aVisitor.visitDim(this);
    }
}
