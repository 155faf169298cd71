/*
 * Combo box model that offers depth levels from 1 to the graph's maximum depth, with the default
 * selection capped at 5.
 */
package de.fenmedor.gui.tools.loops.support;

import de.fenmedor.methods.graph.TreeNode2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LevelComboBoxModel implements ComboBoxModel{
	private List listeners;
	
	private int level=5;
	
	private TreeNode2 graph;

	public LevelComboBoxModel( ) {
		listeners= new ArrayList();
	}

	public void setGraph( TreeNode2 node){
		this.graph = node;
		// Needs a non-null node. The default selection is the maximum depth capped at 5: a depth
		// of 3 selects 3, and a depth of 8 selects 5.
		int max = this.graph.getMaxDepth();
		if( this.graph.getMaxDepth() <5)
			this.level = max;
		else
			this.level=5;
		fireContentsChanged();
	}

	public int getLevel() {
		return level;
	}

	public Object getSelectedItem(){
		return level;
	}

	public void setSelectedItem( Object o ){
		this.level = (Integer)o;
		fireContentsChanged();
	}

	/**
	 * Index 0 shows level 1, so a maximum depth of 4 gives the items 1, 2, 3 and 4.
	 */
	public Object getElementAt( int index ){
		return index +1;
	}

	public int getSize(){
		if (this.graph == null)
			return 0;
		return this.graph.getMaxDepth();
	}

	public void removeListDataListener( ListDataListener l ){
		listeners.remove(l);

	}

	public void addListDataListener( ListDataListener l ){
		listeners.add( l);
	}

	private void fireContentsChanged(){
		// Needs a graph, so setGraph must come before setSelectedItem; listeners are notified from
		// a copy, so they may add or remove listeners during the loop.
		ListDataEvent ld = new ListDataEvent( this,
				ListDataEvent.CONTENTS_CHANGED,
				0, graph.getDepth()-1);
		List copy = new ArrayList(listeners);
		for( Iterator iter=copy.iterator(); iter.hasNext(); ){
			ListDataListener ldl = (ListDataListener)iter.next();
			ldl.contentsChanged( ld );
		}
	}
}
