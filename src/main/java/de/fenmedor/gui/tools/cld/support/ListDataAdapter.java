/*
 * Listener base that routes additions and removals to contentsChanged, so subclasses override one
 * method to react to any list change.
 */
package de.fenmedor.gui.tools.cld.support;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListDataAdapter implements ListDataListener {
	public void contentsChanged(ListDataEvent e) {
	}

	public void intervalAdded(ListDataEvent e) {
		contentsChanged(e);
	}

	public void intervalRemoved(ListDataEvent e) {
		contentsChanged(e);
	}
}
