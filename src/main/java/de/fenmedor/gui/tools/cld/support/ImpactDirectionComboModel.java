/*
 * Combo box model over three localized impact-direction labels, read once when the class is
 * initialized. The constructor fixes their order and selects the first label. setShowAll decides
 * whether getSize counts the last label. Selection changes notify listeners with a
 * CONTENTS_CHANGED event covering index 0 only.
 */
package de.fenmedor.gui.tools.cld.support;

import de.fenmedor.i18n.I18N;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ImpactDirectionComboModel implements ComboBoxModel {

	public static String justDirectionLabel = I18N.get("GUI").getString(
			"TreeControl.justDirection.comboboxLabel");
	public static String directImpactLabel = I18N.get("GUI")
			.getString("TreeControl.directImpact.comboboxLabel");
	public static String indirectImpactLabel = I18N.get("GUI").getString(
			"TreeControl.indirectImpact.comboboxLabel");
	private String selectedItem;
	private List listeners;
	private List items;

	/**
	 * When false, the last entry (indirect impact) is not offered.
	 */
	private boolean showAll = false;

	public ImpactDirectionComboModel() {
		listeners = new ArrayList();
		items = new ArrayList();
		items.add(justDirectionLabel);
		items.add(directImpactLabel);
		items.add(indirectImpactLabel);

		selectedItem = justDirectionLabel;

	}

	/**
	 * Sends no event; views see the new size only when they next call getSize.
	 */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(Object item) {
		// The cast limits selections to strings; any other type throws ClassCastException.
		selectedItem = (String) item;
		fireContentsChanged();
	}

	public int getSize() {
		int size = items.size();
		if (showAll) {
			return size;
		} else {
			// With showAll false this returns 2, so index 2 (the indirect impact label) is never
			// offered.
			return size - 1;
		}
	}

	public Object getElementAt(int index) {
		if (!items.isEmpty()) {
			return items.get(index);
		} else {
			return null;
		}
	}

	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}

	private void fireContentsChanged() {
		ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0);
		// Iterates over a copy so a listener can unregister itself while being notified.
		for (Iterator itt = new ArrayList(listeners).iterator(); itt.hasNext(); ) {
			((ListDataListener) itt.next()).contentsChanged(e);
		}
	}
}
