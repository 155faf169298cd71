/*
 * Holds an integer x/y position as a model element, reports changes to either value through the
 * inherited property-change handling, and lets a visitor dispatch to visitCoord.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;

/**
 * A coordinate with an x and a y position.
 */
public class Coord extends AbstractModelElement {

    private int xpos;
    private int ypos;

    /**
     * Laid out as alternating entries: a property name, then its attribute string.
     */
    private static final String[] propertyAttributes = {
            "xpos", "BCX",
            "ypos", "BCX",
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getPropertyNames() {
        // Built on the first call from the inherited names plus this class's entries, then cached
        // in the inherited field for later calls.
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyAttributes);
        }
        return propertyNameMap;
    }

    public Coord() {
    }

    public Coord(final int xpos, final int ypos) {
        this.xpos = xpos;
        this.ypos = ypos;
    }

    /**
     * Reads only the two positions from aCoord; a null aCoord throws NullPointerException.
     */
    public Coord(final Coord aCoord) {
        this.xpos = aCoord.getXpos();
        this.ypos = aCoord.getYpos();
    }

    public int getXpos() {
        return xpos;
    }

    public int getYpos() {
        return ypos;
    }

    public void setXpos(final int xpos) {
        // The old value is saved before assigning, so a change event fires only when the value
        // differs; setXpos(3) on xpos 3 fires nothing.
        Integer old = new Integer(this.xpos);
        this.xpos = xpos;
        if (xpos != old.intValue()) {
            handlePropertyChange("xpos", old,
                    new Integer(xpos));
        }
    }

    public void setYpos(final int ypos) {
        Integer old = new Integer(this.ypos);
        this.ypos = ypos;
        if (ypos != old.intValue()) {
            handlePropertyChange("ypos", old,
                    new Integer(ypos));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ElementVisitor2 vis) {
        vis.visitCoord(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, new Coord(2, 5) gives "Coord(2,5)".
        return "Coord(" + xpos + "," + ypos + ")";
    }

}
