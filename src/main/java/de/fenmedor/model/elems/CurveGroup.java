/*
 * Keeps an ordered list of referenced elements, treated as INodeSupport nodes, and registers this
 * group as a reference on each non-null entry while it is in the list. Each list change reports a
 * property change with copies of the list before and after the change. setRefs, removeRefs and
 * moveRef also notify the JFreeChart dataset listeners through fireDatasetChanged. When no
 * explicit name is set, the displayed name is built from the names of the references.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class CurveGroup extends AbstractModelElement implements XYDataset {
    
    /**
     * Holds the JFreeChart DatasetChangeListeners added through addChangeListener, in the order
     * they were added.
     */
    private final List changeListeners = new ArrayList();
    
    private static final String[] extraPropertyNames = {
            "refs", "BCILX"
    };
    
    /**
     * The list order is the position reported by getPosition and changed by moveRef. Entries may
     * be null: addRefs appends null as given, and every loop skips null entries.
     */
    private List refs = new ArrayList();
    
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    
    public CurveGroup() {
    }
    
    /*
     * (non-Javadoc)
     *
     * @see de.fenmedor.model.elems.Element2#accept(de.fenmedor.model.visitors.ElementVisitor)
     */
    @Override
    public void accept(ElementVisitor2 visitor) {
        visitor.visitCurveGroup(this);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see de.fenmedor.model.elems.Element2#getPropertyNames()
     */
    @Override
    public Map getPropertyNames() {
        // Built lazily on first call and then reused. It merges the inherited property names with
        // this class's extra names, including "refs".
        if (propertyNameMap == null) {
            propertyNameMap = new OverlayMap(super.getPropertyNames(), extraPropertyNames);
        }
        return propertyNameMap;
    }
    
    public List getRefs() {
        return refs;
    }
    
    public void setRefs(List refs) {
        // Copied before any change so the property event can report the previous contents.
        List old = new ArrayList(this.refs);
        //event-listener entfernen
        for (Iterator iterator = this.refs.iterator(); iterator.hasNext(); ) {
            INodeSupport r = (INodeSupport) iterator.next();
            if (r != null) {
                r.removeReference(this);
            }
        }
        
        // A null argument empties the existing list in place. Otherwise the given list is copied,
        // so later edits to the caller's list do not reach this group.
        if (refs == null) {
            this.refs.clear();
        }
        else {
            this.refs = new ArrayList(refs);
        }
        //setzen und event-listener hinzufuegen
        for (Iterator iterator = this.refs.iterator(); iterator.hasNext(); ) {
            INodeSupport r = (INodeSupport) iterator.next();
            if (r != null) {
                r.addReference(this);
            }
        }
        fireDatasetChanged();
        handlePropertyChange("refs", old, (new ArrayList(this.refs)));
    }
    
    public void addRefs(Element2 refs) {
        List newRefs = new ArrayList();
        List old = new ArrayList(this.refs);
        // The entry is appended even when it is null, but only a non-null entry is told about this
        // group.
        this.refs.add(refs);
        if (refs != null) {
            INodeSupport node = (INodeSupport) refs;
            node.addReference(this);
        }
        handlePropertyChange("refs", old, (new ArrayList(this.refs)));
    }
    
    public void removeRefs(Element2 refs) {
        List old = new ArrayList(this.refs);
        // List.remove drops only the first equal entry, so a reference that was added twice stays
        // in the list once.
        this.refs.remove(refs);
        if (refs != null) {
            INodeSupport node = (INodeSupport) refs;
            node.removeReference(this);
        }
        // Rebuilds the coordinates only when the parent is a Table whose "mustRebuild" property is
        // true and whose "type" is not "selectedValuesType". The cast expects mustRebuild to be a
        // Boolean.
        if (getParentElement() instanceof Table &&
                ((Boolean) getParentElement().getProperty("mustRebuild")).booleanValue()) {
            if (!"selectedValuesType".equals(getParentElement().getProperty("type"))) {
                SimCockpitUtil.buildTableWidthCoords((Table) getParentElement(), this);
            }
        }
        fireDatasetChanged();
        handlePropertyChange("refs", old, new ArrayList(this.refs));
        // Once the last reference is gone, the parent element is removed from its own parent, but
        // only when that grandparent exists.
        if (this.refs.isEmpty()) {
            Element2 parent = getParentElement();
            Element2 parentsParent = parent.getParentElement();
            if (parentsParent != null) {
                parentsParent.removeElement(parent);
            }
        }
    }
    
    public void moveRef(Curve refs, int newIndex) {
        List old = new ArrayList(this.refs);
        // Example with refs [a,b,c] and moveRef(a,2): oldPos is 0, removing a leaves [b,c], and 2
        // is not less than size 2, so a is appended to give [b,c,a]. A curve that is not in the
        // list changes nothing and fires no events.
        int oldPos = old.indexOf(refs);
        if (oldPos >= 0) {
            // Moving an entry to its current index returns early without firing any events.
            if (oldPos == newIndex) {
                return;
            }
            
            this.refs.remove(refs);
            if (newIndex < this.refs.size()) {
                this.refs.add(newIndex, refs);
            }
            else {
                this.refs.add(refs);
            }
            fireDatasetChanged();
            handlePropertyChange("refs", old, (new ArrayList(this.refs)));
        }
    }
    
    public boolean contains(Curve curve) {
        return refs.contains(curve);
    }
    
    public int getPosition(Curve curve) {
        return refs.indexOf(curve);
    }
    
    @Override
    public String getName() {
        // A non-empty explicit name takes precedence over the generated one.
        if (name != null && !"".equals(name)) {
            return name;
        }
        return defaultName();
    }
    
    private String defaultName() {
        // Joins the names of the references with ", ". For example, entries named "Speed" and
        // "Alt" give "Speed, Alt". The separator depends only on whether another entry follows, so
        // [A, null] gives "A, ".
        StringBuffer buf = new StringBuffer();
        Iterator iterator = refs.iterator();
        while (iterator.hasNext()) {
            Element2 element = (Element2) iterator.next();
            if (element != null) {
                buf.append(element.getName());
            }
            if (iterator.hasNext()) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.general.Dataset#addChangeListener(org.jfree.data.general.DatasetChangeListener)
     */
    public void addChangeListener(DatasetChangeListener listener) {
        changeListeners.add(listener);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.general.Dataset#removeChangeListener(org.jfree.data.general.DatasetChangeListener)
     */
    public void removeChangeListener(DatasetChangeListener listener) {
        changeListeners.remove(listener);
    }
    
    /**
     * Call this method after the dataset has changed.
     */
    public void fireDatasetChanged() {
        // The group is passed as both the event source and the dataset.
        DatasetChangeEvent event = new DatasetChangeEvent(this, this);
        // Iterates over a copy, so a listener can add or remove listeners during notification
        // without a ConcurrentModificationException.
        Iterator iterator = new ArrayList(changeListeners).iterator();
        while (iterator.hasNext()) {
            DatasetChangeListener listener = (DatasetChangeListener) iterator.next();
            listener.datasetChanged(event);
        }
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getDomainOrder()
     */
    public DomainOrder getDomainOrder() {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getItemCount(int)
     */
    public int getItemCount(int series) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getX(int, int)
     */
    public Number getX(int series, int item) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getXValue(int, int)
     */
    public double getXValue(int series, int item) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getY(int, int)
     */
    public Number getY(int series, int item) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getYValue(int, int)
     */
    public double getYValue(int series, int item) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getSeriesCount()
     */
    public int getSeriesCount() {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.xy.XYDataset#getSeriesName(int)
     */
    public String getSeriesName(int series) {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.general.Dataset#getGroup()
     */
    public DatasetGroup getGroup() {
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.jfree.data.general.Dataset#setGroup(org.jfree.data.general.DatasetGroup)
     */
    public void setGroup(DatasetGroup group) {
        throw new UnsupportedOperationException();
    }
}
