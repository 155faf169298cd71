/*
 * Declares named property access: set, get, add and remove by name, with getPropertyNames
 * returning a Map.
 */
package de.fenmedor.model.elems;

import java.util.Map;

/**
 * Interface for something that contains properties.
 */
public interface PropertyContainer {
    public Map getPropertyNames();

    public void setProperty(String propName, Object propVal);

    public Object getProperty(String propName);

    public void addProperty(String propName, Object propVal);

    /**
     * Removal takes the value as well as the name.
     */
    public void removeProperty(String propName, Object propVal);
}
