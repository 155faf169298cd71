/*
 * Holds an ordered group of producers and keeps each one's back-reference to the group in step
 * with the list. Every change to the list fires a "refs" property change carrying copies of the
 * old and new contents. Removing a producer closes the gap in priorities by moving every later
 * producer down one, and a group left empty detaches itself from its parent. Observable property
 * names combine the parent's names with this class's own descriptors.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ProducerGroup extends AbstractModelElement {

    private static final String[] propertyDescriptors = { "refs", "BCILX" };

    @SuppressWarnings("unused")
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private List refs = new ArrayList();

    public void accept(ElementVisitor2 visitor) {
        visitor.visitProducerGroup(this);
    }

    /**
     * Can be used by subclasses to register properties for observation
     */
    public Map getPropertyNames() {
        // The combined map is built on first request and reused afterwards.
        if (propertyNameMap == null) {
            // get our parent's property names
            Map parents = super.getPropertyNames();
            // create composite map from parents plus our own property names
            propertyNameMap = new OverlayMap(parents, propertyDescriptors);
        }
        return propertyNameMap;
    }

    public List getRefs() {
        return refs;
    }

    public void setRefs(List refs) {
        // The old contents are copied first so listeners see the list as it was, not the updated
        // one.
        List oldRefs = new ArrayList(this.refs);
        for (Object element : this.refs) {
            INodeSupport node = (INodeSupport) element;
            node.removeReference(this);
        }
        // A null argument clears the existing list rather than storing null, so refs is never
        // null.
        if (refs == null) {
            this.refs.clear();
        } else {
            // The caller's list is copied, so later edits to it do not reach the group unnoticed.
            this.refs = new ArrayList(refs);
        }
        for (Object object : this.refs) {
            INodeSupport support = (INodeSupport) object;
            support.addReference(this);
        }

        this.handlePropertyChange("refs", oldRefs, new ArrayList(this.refs)); //$NON-NLS-1$
    }

    public void addRefs(Element2 c) {
        List locations = new ArrayList();
        List oldRefs = new ArrayList(this.refs);
        refs.add(c);
        if (c != null) {
            INodeSupport linkableElement = (INodeSupport) c;
            linkableElement.addReference(this);
        }

        this.handlePropertyChange("refs", oldRefs, new ArrayList(this.refs)); //$NON-NLS-1$
    }

    public void removeRefs(Element2 c) {
        // The argument must be a Producer with a non-null priority, read before it leaves the
        // list.
        int priority = ((Producer) c).getPriority().intValue();
        List oldRefs = new ArrayList(this.refs);
        refs.remove(c);
        ((INodeSupport) c).removeReference(this);
        // This runs after removal, so only the remaining producers shift. For example, removing
        // priority 2 from 1, 2, 3 turns 3 into 2, leaving 1, 2.
        this.updatePriorities(priority);
        this.handlePropertyChange("refs", oldRefs, new ArrayList(this.refs)); //$NON-NLS-1$

        // a producer group without refs is removed from its parent
        if (refs.isEmpty()) {
            Element2 parent = this.getParentElement();
            if (parent != null) {
                parent.removeElement(this);
            }
        }
    }

    private void updatePriorities(int aPriority) {
        List elements4update = this.getElements4update(aPriority);
        // The method returns early when nothing is left to shift.
        if (refs.size() == 0 || elements4update.size() == 0) {
            return;
        }
        for (Object o : elements4update) {
            Producer p = (Producer) o;
            int priority = (p.getPriority()).intValue();
            p.setPriority(new Integer(--priority));
        }
    }

    /**
     * Collects the producers whose priority is equal to or above the given value.
     */
    private List getElements4update(int aPriority) {
        Producer p;
        List elements4update = new ArrayList();
        for (Object o : refs) {
            p = (Producer) o;
            if ((p.getPriority()).intValue() >= aPriority) {
                elements4update.add(p);
            }
        }
        return elements4update;
    }

    /**
     * Ist das ueber c spezifizierte Produzenten-Objekt bereits in der Produzentengruppe enthalten?
     * 
     * @param c
     * @return boolean
     */
    public boolean contains(Producer c) {
        // Membership is decided by List.contains, which uses equals.
        return refs.contains(c);
    }

    /**
     * Returns the first producer with exactly this priority, or null when none matches.
     */
    public Producer getProducerByPriority(int aPriority) {
        Producer p;
        for (Object o : refs) {
            p = (Producer) o;
            if ((p.getPriority()).intValue() == aPriority) {
                return p;
            }
        }
        return null;
    }

}
