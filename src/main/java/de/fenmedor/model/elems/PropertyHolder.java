/*
 * Contract for objects that expose named properties: a name map plus get, set, add and remove by
 * name.
 */
package de.fenmedor.model.elems;

import java.util.Map;

public interface PropertyHolder {
    public Map getPropertyNames();
    public void setProperty(String name, Object value);
    public Object getProperty(String name);
    public void addProperty(String name, Object obj);
    public void removeProperty(String name, Object obj);
}
