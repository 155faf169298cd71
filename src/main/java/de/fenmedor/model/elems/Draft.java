/*
 * Groups the elements of brainstorming diagrams: renaming fires a name change on the group and
 * then repeats it on each referring Diagram, while the property-name map extends the parent's with
 * the name entry.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Draft group: contains the model elements of brainstorming diagrams.
 */
public class Draft extends Group {
    private static final String[] propertyAttributes = new String[] { "name", "BCX", };

    @Override
    public Map getPropertyNames() {
        if (propertyNameMap == null) {
            // Built once and cached in the inherited field, so later calls return the same map.
            propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyAttributes);
        }
        return propertyNameMap;
    }

    @Override
    public void setName(String aName) {
        String oldName = this.getName();
        name = aName;
        handlePropertyChange("name", oldName, name);

        // Only Diagram referents are notified, with the same old and new names as the group's own
        // event.
        Collection references = getReferences();
        Iterator it = references.iterator();
        while (it.hasNext()) {
            INodeSupport referent = (INodeSupport)it.next();
            if (referent instanceof Diagram) {
                referent.handlePropertyChange("name", oldName, name);
            }
        }
    }

    @Override
    public void accept(ElementVisitor2 aVisitor) {
        aVisitor.visitDraft(this);
    }

}
