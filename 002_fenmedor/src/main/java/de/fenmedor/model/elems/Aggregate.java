/*
 * Base for elements inside subsystems. It extends Group's property map with name and externalId
 * entries, and a rename fires the name event and then has the subclass rename its internal
 * factors.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.PropertyNameMap;
import de.fenmedor.model.visitors.ModelVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

/**
 *    <B>
 *      Abstrakte Basisklasse fuer Bausteine, die in Subsystemen auftreten koennen
 *    </B>
 */
public abstract class Aggregate extends Group {
    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
    private  String externalId = "";

    /**
     * Chained over the inherited map in getPropertyNames.
     */
    protected static final String[] defaultPropertyNames2 = new String[]{"name", "BCX", "externalId", "BCX"
    };

    @Override
    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            propertyNameMap = new PropertyNameMap(super.getPropertyNames(), defaultPropertyNames2);
        }

        return propertyNameMap;
    }

    @Override
    public void accept(ModelVisitor aVisitor) {
        aVisitor.visitAggregate(this);
    }

    protected Aggregate() {
        super();
    }

    abstract public void renameInternalFactors(String unused, String neu);

    public Subsystem getParentSubsystem() {
        ModelElement parent = getParentElement();

        // Only a direct Subsystem parent counts; higher ancestors are not searched.
        if (parent instanceof Subsystem) {
            return (Subsystem) parent;
        } else {
            return null;
        }
    }

    public Collection getFactors() {
        // Collected into a HashSet, so duplicates are dropped and order is lost.
        HashSet result = new HashSet();
        result.addAll(getElementsByClass(Factor.class));

        return result;
    }

    @Override
    public void setName(String newname) {
        String oldname = getName();

        this.name = newname;
        handlePropertyChange("name", oldname, newname);
        // Runs after the event and receives the old name first and the new name second.
        renameInternalFactors(oldname, newname);
    }

    @Override
    public String getUniqueName(String name) {
        // Returns the proposed name unchanged.
        return name;
    }

    /**
     * @return
     */
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        String tmp = this.externalId;
        this.externalId = externalId;

        // Fires only for a non-null value that differs: "" to "A7" fires, "A7" to "A7" doesn't,
        // and setting null changes the field silently.
        if ((this.externalId != null) && !this.externalId.equals(tmp)) {
            handlePropertyChange("externalId", tmp, this.externalId);
        }
    }
}
