/*
 * Base for grouped elements with a name and an external identifier, reporting changes to either
 * through handlePropertyChange. Renaming also calls a subclass hook so internal factors can follow
 * the new name. Property names are layered over the parent class's map.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

public abstract class Aggregate extends Group
{
    private String externalId = "";

    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

    public Aggregate()
    {
    }

    /**
     * Allow special handling of internal factors when renaming.
     */
    protected abstract void renameInternalFactors(String oldName, String newName);

    protected static final String[] propertyAttributes = {
                    "name", "BCX",
                    "externalId", "BCX" };

    public Map getPropertyNames()
    {
        // Built on first call and cached in the inherited propertyNameMap, so later calls return
        // the same map.
        if (propertyNameMap == null)
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyAttributes);
        return propertyNameMap;
    }

    public void accept(ElementVisitor2 v)
    {
        v.visitAggregate(this);
    }

    public Subsystem getParentSubsystem()
    {
        Element2 parent = getParentElement();
        if (parent instanceof Subsystem)
            return (Subsystem) parent;
        else
            return null;
    }

    public Collection getFactors()
    {
        // Copying into a new HashSet gives callers their own set, and a factor found twice appears
        // once.
        Collection result = new HashSet();
        result.addAll(getElementsByClass(Factor.class));
        return result;
    }

    public void setName(String newName)
    {
        String oldName = getName();
        this.name = newName;
        handlePropertyChange("name", oldName, newName);
        // Runs after the change notification, when the new name is already stored.
        renameInternalFactors(oldName, newName);
    }

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String nv)
    {
        String oldID = this.externalId;
        this.externalId = nv;
        // A null value is stored but not reported, and setting an equal value sends no
        // notification.
        if (this.externalId != null && !this.externalId.equals(oldID))
            handlePropertyChange("externalId", oldID, this.externalId);
    }

    /**
     * Returns the given name unchanged.
     */
    public String getUniqueName(String name)
    {
        return name;
    }

}
