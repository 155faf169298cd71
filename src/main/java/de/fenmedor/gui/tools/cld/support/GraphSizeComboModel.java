/*
 * Combo box model offering the integers 1 up to the graph's maximum depth, and holding the chosen
 * limit as the selection. setGraph installs the graph and resets the limit. setGraph has to come
 * before setSelectedItem, since every change event reads the graph's depth for its index range.
 * Each change sends registered listeners a CONTENTS_CHANGED event.
 */
package de.fenmedor.gui.tools.cld.support;

import de.fenmedor.methods.graph.GraphNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class GraphSizeComboModel implements ComboBoxModel {

	private List listeners;
	private int limit = 5;
	private GraphNode graph;

	public GraphSizeComboModel() {
		listeners = new ArrayList();
	}

	public void setGraph(GraphNode graph) {
		this.graph = graph;

		int depth = graph.getMaxDepth();

		// Caps the preselected limit at 5: a depth of 3 gives limit 3, and a depth of 8 gives
		// limit 5.
		if (graph.getMaxDepth() < 5) {
			limit = depth;
		} else {
			limit = 5;
		}
		fireContentsChanged();
	}

	public int getLimit() {
		return limit;
	}

	public Object getSelectedItem() {
		return limit;
	}

	public void setSelectedItem(Object newLimit) {
		limit = ((Integer) newLimit).intValue();
		fireContentsChanged();
	}

	public Object getElementAt(int index) {
		// Shifts by one so index 0 shows 1 and the last index shows the maximum depth.
		return Integer.valueOf(index + 1);
	}

	public int getSize() {
		if (graph == null) {
			return 0;
		} else {
			return graph.getMaxDepth();
		}
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}

	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	private void fireContentsChanged() {
		ListDataEvent e = new ListDataEvent(
				this, ListDataEvent.CONTENTS_CHANGED, 0, graph.getMaxDepth() - 1);
		// Iterates over a copy so that a listener may add or remove listeners during its callback.
		for (Iterator itt = new ArrayList(listeners).iterator(); itt.hasNext(); ) {
			((ListDataListener) itt.next()).contentsChanged(e);
		}
	}
}
