/*
 * Shows a referenced data set as a positioned, sized and coloured group, and reports each property
 * change through handlePropertyChange. setRef moves both the back-reference and a ChangeTracker
 * listener from the old data set to the new one, so isDirty reflects property changes in the
 * displayed data. While its own name is empty, the table takes its name from the referenced set,
 * except inside setName. The optional curve bundle is the first CurveGroup child. destroy detaches
 * the data set before the group is torn down.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.model.ChangeTracker;
import de.fenmedor.model.IDataSet;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Represents a data set together with a optional bundle of curves for
 * presentation
 */
public class Table extends Group {

    /**
     * Pairs of property name and flag string, read two at a time and laid over the parent's map by
     * getPropertyNames.
     */
    private static final String propertyDefs[] = new String[] { "name", "BCX",
            "ref", "BCIX", "xpos", "BCX", "ypos", "BCX", "width", "BCX",
            "height", "BCX", "widthCoords", "CX", "tableStructure", "BC",
            "description", "BCX", "freezed", "BCX", "type", "BCX",
            "color", "B", "fontcolor", "B", "mustRebuild", "" };

    /**
     * Registered as a property listener on the referenced data set and also set directly by
     * setRef; isDirty reads it, and nothing in this class resets it.
     */
    private final ChangeTracker dirtyFlag = new ChangeTracker(); // true if
    // something
    // changed

    private int xpos;
    private int ypos;
    /**
     * A new table defaults to 300 by 250.
     */
    private int width = 300;
    private int height = 250;

    private IDataSet ref;

    /**
     * Raw stored string; getWidthCoords reports a blank value as null.
     */
    private String widthCoords;

    private boolean tableStructure = false;

    private String description = "";

    /**
     * True only while setName runs, so that getName does not copy the referenced set's name into
     * the field in the middle of a rename.
     */
    private boolean nameSyncSuspended = false;

    private boolean freezed = false;

    /** Whether removing a curve rebuilds the column widths; off while the table is frozen. */
    private boolean mustRebuild = true;

    /** "selectedValuesType" for a table of selected values, "ordinaryType" for an ordinary table. */
    private String type = "ordinaryType";

    private Color color = GuiUtilities.BACKGROUND;

    private Color fontcolor = Color.BLACK;

    public Element2 getRef() {
        return ref;
    }

    public void setRef(Element2 pRef) {
        // A non-null argument that is not an IDataSet is ignored: nothing changes and no event
        // fires. Passing null detaches the current set.
        if (pRef != null && !(pRef instanceof IDataSet)) {
            return;
        }
        // The old set is kept so that both the back-reference and the dirty listener are removed
        // from it before ref is replaced.
        IDataSet oldRef = ref;
        if (oldRef != null) {
            if (oldRef instanceof INodeSupport) {
                ((INodeSupport) oldRef).removeReference(this);
            }
        }
        if (ref != null) {
            ref.removePropertyChangeListener(dirtyFlag);
        }
        ref = (IDataSet) pRef;
        if (ref != null) {
            ref.addPropertyChangeListener(dirtyFlag);
        }

        if (ref != null) {
            if (ref instanceof INodeSupport) {
                ((INodeSupport) ref).addReference(this);
            }
        }
        // The table is marked dirty on every accepted call, including re-setting the same set or
        // clearing it to null.
        dirtyFlag.setChanged(true);
        handlePropertyChange("ref", oldRef, ref);
    }

    /**
     * Copies the data set's name into the field only while the stored name is empty, so a table
     * that has taken its name keeps it even if the data set is later renamed.
     */
    public String getName() {
        // delegate name to the referenced element
        if (ref != null && ModelUtilities.isEmptyString(name) && !nameSyncSuspended)
            name = ref.getName();
        return super.getName();
    }

    public void setName(String pNewName) {
        // With syncing suspended, the old value is the stored name, even if that is empty. If
        // pNewName is empty, the next getName call pulls the data set's name again.
        nameSyncSuspended = true;
        String oldName = getName();
        name = pNewName;
        handlePropertyChange("name", oldName, pNewName);
        nameSyncSuspended = false;
    }

    public CurveGroup getCurveGroup() {
        // Only the first CurveGroup child is used; null means the table has no curves.
        List list = getElementsByClass(CurveGroup.class);
        if (list.size() > 0) {
            return (CurveGroup) list.get(0);
        }
        return null;
    }

    public boolean isDirty() {
        return dirtyFlag.getChanged();
    }

    public void destroy() {
        // Detaching first removes this table's back-reference and listener from the data set
        // before the group itself is destroyed.
        setRef(null);
        super.destroy();
    }

    public int getXpos() {
        return xpos;
    }

    public void setXpos(int pXpos) {
        // The position and size setters compare against the old value and fire only on a real
        // change, so setting xpos to its current value is silent.
        Integer oldValue = new Integer(xpos);
        xpos = pXpos;
        if (xpos != oldValue.intValue()) {
            handlePropertyChange("xpos", oldValue, new Integer(xpos));
        }
    }

    public int getYpos() {
        return ypos;
    }

    public void setYpos(int pYpos) {
        Integer oldValue = new Integer(ypos);
        ypos = pYpos;
        if (ypos != oldValue.intValue()) {
            handlePropertyChange("ypos", oldValue, new Integer(ypos));
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int pHeight) {
        Integer oldValue = new Integer(height);
        height = pHeight;
        if (height != oldValue.intValue()) {
            handlePropertyChange("height", oldValue, new Integer(height));
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int pWidth) {
        Integer oldValue = new Integer(width);
        width = pWidth;
        if (width != oldValue.intValue()) {
            handlePropertyChange("width", oldValue, new Integer(width));
        }
    }

    public boolean getTableStructure() {
        return tableStructure;
    }

    public void setTableStructure(boolean pTableStructure) {
        Boolean oldTableStructure = new Boolean(tableStructure);
        tableStructure = pTableStructure;
        if (tableStructure != oldTableStructure.booleanValue()) {
            handlePropertyChange("tableStructure", oldTableStructure,
                    new Boolean(tableStructure));
        }
    }

    public String getWidthCoords() {
        String ret = widthCoords;
        // Whitespace-only values become null, so "  " reads as null, while "10,20" is returned as
        // stored.
        if (ret != null && "".equals(ret.trim())) {
            ret = null;
        }
        return ret;
    }

    public void setWidthCoords(String widthCoords) {
        // Unlike the other setters, this one fires no property change event.
        this.widthCoords = widthCoords;
    }

    public Map getPropertyNames() {
        if (propertyNameMap == null)
            propertyNameMap = new OverlayMap(super.getPropertyNames(),
                    propertyDefs);
        return propertyNameMap;
    }

    public void accept(ElementVisitor2 visitor) {
        visitor.visitTable(this);
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        handlePropertyChange("description", old, this.description);
    }

    public String getDescription() {
        return description;
    }

    public boolean getFreezed() {
        return freezed;
    }

    public void setFreezed(boolean freezed) {
        Boolean old = Boolean.valueOf(this.freezed);
        this.freezed = freezed;
        // Fires without comparing old and new, so setting the same value still calls
        // handlePropertyChange.
        handlePropertyChange("freezed", old, Boolean.valueOf(this.freezed));
    }

    public boolean getMustRebuild() {
        return mustRebuild;
    }

    public void setMustRebuild(boolean mustRebuild) {
        // Stored silently with no event, although the flag is listed in propertyDefs.
        this.mustRebuild = mustRebuild;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        handlePropertyChange("type", old, this.type);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        handlePropertyChange("color", old, color);
    }

    public Color getFontcolor() {
        return fontcolor;
    }

    public void setFontcolor(Color fontcolor) {
        Color old = this.fontcolor;
        this.fontcolor = fontcolor;
        handlePropertyChange("fontcolor", old, fontcolor);
    }
}
