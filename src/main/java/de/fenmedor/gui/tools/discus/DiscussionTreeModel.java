/*
 * A Swing TreeModel over a discussion. The root is the given element. Its children are its trace,
 * if it has one, followed by the factory's discussions for it; every deeper node's children are
 * the discussions found for that node. rebuild refills the root's child list and precomputes a
 * TreePath for each reachable node. Child lists for other parents are computed lazily in
 * getChildList and cached until the next rebuild. A listener on the root's whole storage rebuilds
 * on every change and then fires a structure-changed, node-inserted or node-removed event. dispose
 * detaches that listener.
 */
package de.fenmedor.gui.tools.discus;

import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.model.elems.Relation;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.util.PropertyChanges;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * <b>Tree model for a discussion</b><br>
 */
public class DiscussionTreeModel implements TreeModel{
    private Logger       log  = Logger.getLogger(getClass().getPackage().getName());
    private Element2     root;


    private ElementFactory          editor;
    private final List treeModelListener      = new ArrayList();
    /**
     * One list instance for the root's children, cleared and refilled in place. getChildList
     * caches this very reference for the root, so the cached entry stays current.
     */
    private final List rootChilren    = new ArrayList();

    /**
     * Maps each reachable element to its TreePath. getTreePath returns null for elements outside
     * the tree.
     */
    private Map treePathForElementCache  = new HashMap();

    /**
     * Maps a parent to its child list. It is cleared on every rebuild, so lists are fetched again
     * from the factory afterwards.
     */
    private final Map childListCache   = new HashMap();

    ////////////////////

    public DiscussionTreeModel(Element2 root, ElementFactory editor) {
        this.root = root;
        this.editor = editor;

        // Registered on the storage rather than on the root, so changes to any element in that
        // storage reach the model.
        root.getStorage().addModelListener(modelListener);
        rebuild();
        fireTreeStructureChanged();
    }


    public void dispose() {
        if (root != null) {
            // added as a listener to the whole storage (no element), so removed the same way
            root.getStorage().removePropertyChangeListener(null, modelListener);
            root = null;
        }
        treePathForElementCache.clear();
        childListCache.clear();
        treeModelListener.clear();
        rootChilren.clear();
    }

    /**
     * tree methods
     */

    // existing list is reused
    public void rebuild() {
        // Clearing all three collections first drops paths and child lists of elements that no
        // longer exist.
        rootChilren.clear();
        childListCache.clear();
        treePathForElementCache.clear();
        // prepare tree root
        Element2 trace = findTrace(root);
        if (trace != null) {
            // only one element can be traced
            rootChilren.add(trace);
        }
        // A trace T and discussions [A, B] give the root children [T, A, B].
        rootChilren.addAll(editor.findDiscussions(root));
        // build tree path for statements
        treePathForElementCache = buildPaths(root, new ArrayList(),treePathForElementCache);
    }

    public TreePath getTreePath(Element2 element) {
        return (TreePath) treePathForElementCache.get(element);
    }

    // treePathForElementCache holds tree paths for all nodes and leaves
    private Map buildPaths(Object element, List array, Map hash) {
        // An element already mapped stops the recursion. An element reachable twice keeps its
        // first path, and a cycle terminates.
        if (hash.containsKey(element)) {
            return hash;
        }
        // dead end ?
        if (element != null) {
            array.add(element);
            // For root R with child A and grandchild B, this records [R], [R, A] and [R, A, B].
            // Each child gets a copy of the prefix, so sibling paths do not share one list.
            hash.put(element, new TreePath(array.toArray()));
            // recursive
            Iterator itr = childrenOf(element);
            while (itr.hasNext()) {
                hash = buildPaths(itr.next(), new ArrayList(array), hash);
            }
        }
        return hash;
    }

    // use directly or through cache
    protected Iterator childrenOf(Object o) {
        // Nodes that are lists iterate their own items.
        if (o instanceof List) {
            return ((List) o).iterator();
        }
        else {
            // The root uses rootChilren, which includes the trace, rather than only its
            // discussions.
            if (root == o) {
                return rootChilren.iterator();
            }
        }
        Element2 parent = (Element2) o;
        return editor.findDiscussions(parent).iterator();
    }

    private Element2 findTrace(Element2 parent) {
        // there can be none or one
        Element2 result = null;
        if (parent != null) {
            result = parent.getTrace();
        }
        return result;
    }

    // ----- Interface TreeModel ------------------------------------------

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return getChildList(parent).get(index);
    }

    /**
    *  use Cache or build the child list of the parent
    */
   private List getChildList(Object parent) {
       // For the root, the cached value is rootChilren itself. For a list node it is a copy of
       // that list, and for an element it is the factory's discussions.
       List result = (List) childListCache.get(parent);
       if (result == null) {
           // build list
           if (parent == root) {
               // tree apex
               result = rootChilren;
           } else if(parent instanceof List){
               result=new ArrayList((List)parent);
           } else {
               result = editor.findDiscussions((Element2) parent);
           }
           childListCache.put(parent, result);
       }
       return result;
   }

    public int getChildCount(Object parent) {
        return getChildList(parent).size();
    }

    public boolean isLeaf(Object o) {
       // DiscussionControl relies on this to decide whether a statement may be edited or deleted.
       return getChildCount(o)==0;
    }

    // location of modification
    public void valueForPathChanged(TreePath path, Object newValue) {
        Object child = path.getLastPathComponent();
        TreePath parentPath = path.getParentPath();
        Object o = parentPath.getLastPathComponent();
        // The index is 0 when the parent is the root, without a lookup in the child list.
        int index=(o== root)?0:getIndexOfChild(o, child);
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "DiscussionTreeModel: value for path {0} changed to {1}", new Object[] { path, newValue });
        }

        TreeModelEvent event = new TreeModelEvent(this, parentPath,
                new int[] { index }, new Object[] { newValue });
        for (TreeModelListener l: (List<TreeModelListener>)treeModelListener) {
            l.treeNodesChanged(event);
        }
    }

    public int getIndexOfChild(Object parent, Object child) {
        return getChildList(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener listener) {
        treeModelListener.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        treeModelListener.remove(listener);
    }

    // like model.reload()
    protected void fireTreeStructureChanged() {
        log.finest("DiscussionTreeModel#fireTreeStructureChanged(), entering");
        TreeModelEvent event = new TreeModelEvent(this, new Object[] { root });
        for (TreeModelListener l: (List<TreeModelListener>)treeModelListener) {
            l.treeStructureChanged(event);
        }
        log.finest("DiscussionTreeModel#fireTreeStructureChanged(), exiting");
    }

    protected void fireNodeInserted(Statement child) {
        log.finest("DiscussionTreeModel: tree nodes insert " + child);

        // Run after rebuild, so a newly attached statement already has a cached path. A statement
        // not reachable from the root fires nothing.
        TreePath tp = getTreePath((Element2)child);
        if (tp == null) {
            // element is not part of the tree
            return;
        }
        // "path" is the path to the parent of the new child
        TreePath path = tp.getParentPath();
        Object[] array = path.getPath();
        // The position of the child within its parent's current child list.
        int index[] = { getIndexOfChild(array[array.length - 1], child) };

        Object object[] = { child };
        TreeModelEvent event = new TreeModelEvent(this, path, index, object);
        for (TreeModelListener l: (List<TreeModelListener>)treeModelListener) {
            l.treeNodesInserted(event);
        }
    }

    /**
     * The caller captures the path and index before rebuild, because afterwards the removed node
     * has neither.
     */
    protected void fireNodeRemoved(TreePath tp, int index) {
        log.fine("DiscussionTreeModel: fire tree model delete at " + index + ": " + tp);
        TreePath path = tp.getParentPath();
        int index2[] = { index };
        Object object[] = { tp.getLastPathComponent() };
        TreeModelEvent event = new TreeModelEvent(this, path, index2, object);
        for (TreeModelListener l: (List<TreeModelListener>)treeModelListener) {
            l.treeNodesRemoved(event);
        }
    }
    /////

    /**
     * keeps the tree list (rootChildren, if present) in sync
     */
    private final PropertyChangeListener modelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // Only a Relation reporting an added parent becomes an insert, and only a Relation
            // reporting a removed parent becomes a removal. Every other event triggers a full
            // rebuild and a structure change.
            if (!PropertyChanges.isParentAdded(e) || !(e.getSource() instanceof Relation)) {
                if (!PropertyChanges.isParentRemoved(e) || !(e.getSource() instanceof Relation)) {
                    // rebuild for all other changes
                    rebuild();
                    fireTreeStructureChanged();
                } else {
                    // The removed statement's path and index are read before rebuild, because
                    // rebuild drops them. A statement that had no path fires no event.
                    Statement statement = (Statement) ((Relation) e.getSource()).getTo();
                    TreePath tp = getTreePath((Element2)statement);
                    if (tp != null) {
                            Object parent = tp.getParentPath().getLastPathComponent();
                            int index = getIndexOfChild(parent, statement);
                            rebuild();
                            fireNodeRemoved(tp, index);
                    }
                }
            } else {
                // a new statement was attached
                Statement statement = (Statement) ((Relation) e.getSource()).getTo();
                // rebuild must come first, so that fireNodeInserted finds the new statement's
                // path.
                rebuild();
                fireNodeInserted(statement);
            }
        }
    };

}
