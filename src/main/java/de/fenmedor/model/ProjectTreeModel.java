/*
 * Exposes a Group and its nested Element2 children as a Swing TreeModel. The constructor fixes the
 * root and registers one property listener on it. That listener turns parent-added,
 * parent-removed, index and other property events into insert or structure-changed
 * TreeModelEvents, each addressed by the path that getElementPath builds from the top down. Child
 * queries delegate to the Element2 child methods, and every event goes to the listeners held in
 * treeModelListeners.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Group;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.PropertyChanges;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ProjectTreeModel implements TreeModel
{
	/** The root of this tree model. */
	private Group root;
	
        /**
         * The logger is named after the package, so its FINEST messages are switched on together
         * with the rest of the package.
         */
        private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
	/**
	 * Events relating to changed element values (element property events) 
	 * are forwarded to this {@link TreeModel}
	 */
	private final PropertyChangeListener		elementListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Every event that reaches this listener is expected to come from an Element2.
			Element2 source = (Element2) evt.getSource();
			
			if(PropertyChanges.isParentAdded(evt))
			{
				Element2 chelem = (Element2)evt.getNewValue();
				// For an added element the source is the child and the new value its parent, in
				// which the child's index is looked up.
				fireTreeNodesInserted(chelem, source);
			}
			else if(PropertyChanges.isParentRemoved(evt))
			{
				// A removal gives no usable child index, so the whole subtree of the former
				// parent (the old value) is reported as changed.
				fireTreeStructureChanged((Element2) evt.getOldValue());
			}
			else if(PropertyChanges.isParentIndexChanged(evt))
			{
				Integer oidx = (Integer) evt.getOldValue();
				Integer nidx = (Integer) evt.getNewValue();
				
				logger.log(Level.FINEST,
				           "propertyChange, oldIndex={0} newIndex={1} source={2}",
				           new Object[]{oidx, nidx, source});
				
				// A structure change on the parent is fired only when both indices are
				// non-negative; otherwise the event is only logged.
				if(oidx.intValue() >= 0 && nidx.intValue() >= 0)
				{
					fireTreeStructureChanged(source.getParentElement());
				}
			}
			else
			{
				// Any other property change refreshes the whole subtree below the element that
				// fired it.
				fireTreeStructureChanged(source);
			}
		}
	};
	
	/**
	 * Collection of {@link TreeModelListener}s to notify of changes in this
	 * {@link ProjectTreeModel}.
	 */
	protected final List treeModelListeners = new java.util.ArrayList();
	
	//-------------------------------------------------------------------------
	//----------------------- Initialization ----------------------------------
	//-------------------------------------------------------------------------

	public ProjectTreeModel(Element2 root)
	{
		// With a null argument, root stays null, no listener is registered and getRoot returns
		// null.
		if(root != null)
		{
			if(root instanceof Group)
			{
				this.root = (Group) root;
			}
			else
			{
				// An element that is not a Group is replaced by its project, so the tree starts at
				// that project and not at the element.
				this.root = root.getProject();
			}
			
			// A root without storage gets a fresh UndoStorage here, before the listener is
			// attached.
			if(this.root.getStorage() == null)
			{
				this.root.setStorage(new UndoStorage());
			}
			
			this.root.addPropertyChangeListener(elementListener);
		}
	}

	//-------------------------------------------------------------------------
	//----------------------- Models ------------------------------------------
	//-------------------------------------------------------------------------

	public void addTreeModelListener(TreeModelListener l)
	{
		treeModelListeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		treeModelListeners.remove(l);
	}

	public void valueForPathChanged(TreePath path, Object newValue)
	{
		Object comp = path.getLastPathComponent();
		TreePath containerPath = path.getParentPath();
		
		Object container = containerPath == null ? null : containerPath.getLastPathComponent();
		// Index 0 is used when the changed node sits directly under the root or has no parent.
		// Otherwise the index is its position, or -1 if the parent does not hold that exact
		// object.
		int    index     = 0;
		
		if(container != root && container != null)
		{
			index = getIndexOfChild(container, comp);
		}
			
		if(logger.isLoggable(Level.FINEST))
		{
    		        logger.log(Level.FINEST,
			          "ProjectTreeModel: value for path {0} changed " +
			          "to {1} " +
			          "parent={2} " +
			          "index={3} " +
			          "target={4}",
		                  new Object[]{path, newValue,
			                       container,
                                               new Integer(index),
			                       comp});
		}
		
		// The root itself has no parent path, so the event's path then consists of the new value
		// alone.
		if(containerPath == null)
		{
			containerPath = new TreePath(newValue);
		}
		
		TreeModelEvent event = new TreeModelEvent(this,
		                                      containerPath,
                                                      new int[]{index},
		                                      new Object[]{newValue});
		
		List l = treeModelListeners;
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			TreeModelListener tml = (TreeModelListener)i.next();
			tml.treeNodesChanged(event);
		}
	}
	
	/**
	 * Builds the path from the top down to target and reports that whole subtree as restructured
	 * to each listener.
	 */
	protected synchronized void fireTreeStructureChanged(Element2 target)
	{
		Object[] path = getElementPath(target).toArray();
		TreeModelEvent e = new TreeModelEvent(this, path);
		List l = ProjectTreeModel.this.treeModelListeners;
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			((TreeModelListener)i.next()).treeStructureChanged(e);
		}
	}
	
	protected synchronized void fireTreeNodesInserted(Element2 parent, Element2 child)
	{
		Object[] path = getElementPath(parent).toArray();
		
		// With no listeners, the child index lookup and the event creation are skipped.
		if(treeModelListeners.size() > 0)
		{
			int idx = parent.getElementIndex(child);
			TreeModelEvent e = new TreeModelEvent(this,
			                                      new TreePath(path),
				                              new int[]{idx},
				                              new Object[]{child});
			
			List l = ProjectTreeModel.this.treeModelListeners;
			for(Iterator i=l.iterator(); i.hasNext(); )
			{
				((TreeModelListener)i.next()).treeNodesInserted(e);
			}
		}
	}

	//-------------------------------------------------------------------------
	//----------------------- Queries -----------------------------------------
	//-------------------------------------------------------------------------

	public Object getChild(Object parent, int index)
	{
		return((Element2)parent).getElementAt(index);
	}

	public int getChildCount(Object parent)
	{
		return((Element2)parent).getElementCount();
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		Iterator eli  = ((Element2)parent).getElementIterator();
		int      idx  = 0;
			
		while(eli.hasNext())
		{
			Object elem = eli.next();
			// Children are matched by identity, not equals, so an equal but distinct object is not
			// found. Example: the third child yields 2.
			if(elem == child)
			{
				return idx;
			}
			idx++;
		}
			
		return -1;
	}

	public Object getRoot()
	{
		return root;
	}

	public boolean isLeaf(Object node)
	{
		// A java.util.List node is never a leaf; any other node must be an Element2 and is a leaf
		// only when it has no children.
		if(node instanceof java.util.List)
		{
			return false;
		}
		
		return((Element2)node).getElementCount() == 0;
	}
	
	/**
	 * Returns a live list of tree model listeners. Don't try to modify that
	 * list since most probably you'll get confused, the same goes for
	 * concurrent modification errors.
	 */
	public List getTreeModelListeners()
	{
		return treeModelListeners;
	}
	
	/**
	 * Recurses to the top ancestor first and appends each element on the way back, so the list
	 * runs from the element with no parent down to elem. For a factor F in subsystem S in group G
	 * it is [G, S, F].
	 */
	public List getElementPath(Element2 elem)
	{
		List path;
		
		if(elem.getParentElement() != null)
		{
			path = getElementPath(elem.getParentElement());
		}
		else
		{
			path = new ArrayList();
		}
		
		path.add(elem);
		return path;
	}
}
