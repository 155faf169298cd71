package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;

/**
 * Edge of the discussion from an element to a statement about it; the type tells how the
 * statement relates to it, e.g. "annotate".
 */
public class Relation extends Edge {

    /**
     * Starts as "" rather than null.
     */
    private String type = "";

    private static final String[] propertyNames = { "type", "BCX" };

    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
        }
        return propertyNameMap;
    }

    public String getType() {
        return type;
    }

    /**
     * Fires a "type" change with the old and the new value.
     */
    public void setType(String type) {
        String oldType = this.type;
        this.type = type;
        handlePropertyChange("type", oldType, type);
    }

    public void accept(ElementVisitor2 visitor) {
        visitor.visitRelation(this);
    }
}
