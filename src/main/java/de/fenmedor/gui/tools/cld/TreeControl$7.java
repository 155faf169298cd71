package de.fenmedor.gui.tools.cld;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Keeps a combo box's shown value in step with its list model. Every added, removed or changed
 * interval reconfigures the editor with the selected item, then revalidates and repaints the box.
 */
class TreeControl$7 implements ListDataListener {
	
	final TreeControl outer;
	
	TreeControl$7(final TreeControl outer) {
		super();
		this.outer = outer;
	}
	
	public void contentsChanged(ListDataEvent e) {
		if (outer.comboBox.getEditor() != null) {
			outer.comboBox.configureEditor(
				outer.comboBox.getEditor(),
				outer.comboBox.getSelectedItem());
		}
		outer.comboBox.revalidate();
		outer.comboBox.repaint();
	}
	
	public void intervalAdded(ListDataEvent e) {
		contentsChanged(e);
	}
	
	public void intervalRemoved(ListDataEvent e) {
		contentsChanged(e);
	}
}
