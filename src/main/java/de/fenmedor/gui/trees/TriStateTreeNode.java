/*
 * A Swing tree node that carries a check state (0 unchecked, 1 fully checked, 2 partially
 * checked), a separate selection flag, a display label and an open/closed icon pair. Changing the
 * check state through setChecked can first push the state down to every descendant and then
 * recomputes each ancestor from its direct children, up to the root. refreshChildren does the same
 * recomputation bottom-up for a whole subtree. getSelectedNodes gathers the nearest selected
 * nodes. updateLabel builds the label from the type of the user object, with localized glossary
 * prefixes.
 */
package de.fenmedor.gui.trees;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.SimSeries;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class TriStateTreeNode  extends DefaultMutableTreeNode
{
    /**
     * Holds 0, 1 or 2 as described above. It is independent of the selected flag, which only
     * getSelectedNodes reads.
     */
    private int state;

    private boolean selected;

    private String label;
    /**
     * Index 0 is the open icon and index 1 the closed icon, matching the lookup in iconFor.
     */
    private Icon icons[];

    /**
     * setState pushes a new state into descendants only when this is 1. Every constructor sets it
     * to 1.
     */
    private int cascade;

    public TriStateTreeNode(Object userObject,
							String label, Icon openIcon, Icon closedIcon,
							boolean isLeaf, boolean selected, int state)
    {
            super( userObject, isLeaf );
            this.state = state;
            this.label = label;
            icons = new Icon[2];
            icons[0]=openIcon;
            icons[1]=closedIcon;
            this.selected = selected;
            setCascade(1);
    }


    public TriStateTreeNode(Object userObject,
                                                        String label, Icon openIcon, Icon closedIcon,
                                                        boolean isLeaf, int state)
{
            // Non-leaf nodes start selected and leaves start unselected.
            this(userObject,label,openIcon,closedIcon,isLeaf,!isLeaf,state);
    }

    public TriStateTreeNode(Object userObject,
                            String label, Icon i, boolean isLeaf, boolean state)
    {
        this(userObject,label,i,i,isLeaf,state?1:0);
    }

    public TriStateTreeNode(Object userObject, boolean isLeaf, boolean state)
    {
            // The label is fixed from userObject.toString() at construction, so a null userObject
            // throws NullPointerException here.
            this(userObject,userObject.toString(),null,isLeaf,state);
    }

    public TriStateTreeNode(Object userObject, boolean isLeaf)
    {
            this(userObject, isLeaf, false);
    }

    public TriStateTreeNode(Object userObject)
    {
            this(userObject, true, false);
    }

    public TriStateTreeNode()
    {
            this(new Object());
    }

    public void setCascade(int mode)
    {
            this.cascade=mode;
    }

    public int getState()
    {
            return state;
    }

    public boolean isFullySelected()
    {
            return state == 1;
    }

    public void setChecked(boolean checked)
    {
            setState(checked ? 1 : 0);
    }

    public void setSelected(boolean selected)
    {
            this.selected = selected;
    }

    public boolean isSelected()
    {
            return selected;
    }

    /**
     * Liefert den Text für die Anzeige, nicht die Identität
     */
    @Override
    public String toString()
    {
        return label;
    }

    public Icon iconFor(boolean opened)
    {
        return icons[opened?0:1];
    }

    public void setLabel( String label )
    {
		this.label = label;
	}

    public void setIcon(Icon icon)
    {
    	icons[0]=icon;
    	icons[1]=icon;
	}

    public void refreshChildren()
    {
    	// A node whose children vector was never created is left as it is, because there is
    	// nothing to derive its state from.
    	if(children!=null)
    	{
    		for (Iterator i = children.iterator(); i.hasNext();) {
				TriStateTreeNode child = (TriStateTreeNode) i.next();
				child.refreshChildren();
			}
    		// Runs after all children have been refreshed, so this post-order pass lets each node
    		// read child states that are already up to date.
    		recalculateState();
    	}
	}

    /**
     * Liefert die Menge der selektierten Knoten
     *
     * @return
     */
	public List getSelectedNodes()
	{
    	List nodes = new ArrayList();
    	// A selected node returns only itself and does not descend. For example, with A selected
    	// above B unselected above leaf C, calling this on B reaches C, which walks up past B and
    	// returns [A].
    	if(isSelected())
    	{
    		nodes.add(this);
    	}
    	else
    	{
    		if(children==null)
    		{
    			// The nearest selected ancestor is added once per unselected leaf, so the list can
    			// hold the same node several times.
    			TriStateTreeNode check = (TriStateTreeNode) getParent();
				while(check!=null)
				{
					if(check.isSelected())
					{
						nodes.add(check);
						break;
					}
					check = (TriStateTreeNode) check.getParent();
				}
    		}
    		else
    		{
    			for (Iterator i = children.iterator(); i.hasNext();) {
					TriStateTreeNode child = (TriStateTreeNode) i.next();
					nodes.addAll(child.getSelectedNodes());
				}
    		}
    	}
    	return nodes;
    }

    private void setState(int state)
    {
            this.state = state;

            if (cascade == 1) {
				propagateState(this, state);
			}

            // Runs after the downward propagation, so the ancestors are recomputed from the final
            // states of their children.
            updateParent(this);
    }

    private void updateParent(TriStateTreeNode node)
    {
                    TriStateTreeNode parent = (TriStateTreeNode) node.getParent();

                    if (parent != null)
                    {
                            parent.recalculateState();
                            // recalculateState reads only direct children, so the recursion must
                            // climb level by level to the root.
                            updateParent(parent);
                    }
    }

    private void propagateState(TriStateTreeNode subtreeRoot, int state)
    {
        if(subtreeRoot.children==null){
        	return;
        }

            // Iterate through children
            Enumeration all = subtreeRoot.children.elements();
            while (all.hasMoreElements())
            {
                    TriStateTreeNode node = (TriStateTreeNode) all.nextElement();
                    // Writes the field directly instead of calling setState, which avoids one full
                    // ancestor update per descendant. The caller fixes the ancestors once.
                    node.state = state;

                    propagateState(node, state);
            }
    }

    private void recalculateState()
    {
    	if(children!=null)
    	{
	        int nr = children.size();
			int fully = 0;


	        Enumeration all = children.elements();
	        while (all.hasMoreElements())
            {
	        	TriStateTreeNode node=(TriStateTreeNode) all.nextElement();

                // A single partial child makes this node partial at once, and the remaining
                // children are not counted.
                if(node.state==2)
                {
                        //at least one node is partially selected, so set the
                        //partially selected state in this node, too.

                        state=2;
                        return;
                }
                else if(node.isFullySelected()){
                    fully++;
                }
            }

	        // For example, with 3 children of which 2 have state 1 and 1 has state 0, fully is 2,
	        // which is less than 3, so the state becomes 2. Any child state other than 1 or 2
	        // counts as not fully checked.
	        if (fully == 0){
				state = 0;
			} else if (fully < nr){
				state = 2;
			} else{
				state = 1;
			}
    	}
    }

	/**
	 * Updatet den Label je nach Objekt...
	 */
    protected void updateLabel()
    {
    	// Entries are looked up by the exact runtime class of the element, not through instanceof.
    	Map names = new HashMap();
    	names.put(Producer.class,I18N.get("Glossary").getString("Producer"));
    	names.put(Resource.class,I18N.get("Glossary").getString("Resource"));
    	names.put(Milestone.class,I18N.get("Glossary").getString("Milestone"));
    	names.put(NonlevelResource.class,I18N.get("Glossary").getString("NonlevelResource"));

    	Object element = getUserObject();

    	String labelForDisplay = null;
    	if(element instanceof String) {
			labelForDisplay = (String) element;
		} else if((element instanceof Producer) || (element instanceof Resource) || (element instanceof NonlevelResource) || (element instanceof Milestone))
    	{
			String realName = ((ModelElement) element).getName();
			// A Producer named X, for example, becomes the localized Producer term, a colon, then
			// X.
			labelForDisplay = (String) names.get(element.getClass())+":"+realName;
    	}
    	else if ((element instanceof Curve)
				&& (((Curve) element).getRef() instanceof SimSeries))
    	{
			// Only curves that reference a SimSeries take this branch. Other curves fall through
			// to the later branches.
			labelForDisplay = ((SimSeries) ((Curve) element).getRef())
					.getNameForDisplay();
    	} else if(element instanceof ModelElement){
    		labelForDisplay = ((ModelElement) element).getName();
    	}else{
    		// If the user object is null, this line throws NullPointerException.
    		labelForDisplay = element.toString();
    	}

    	setLabel(labelForDisplay);
   	}
}
