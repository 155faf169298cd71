package de.fenmedor.gui.controls;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;

/**
 * A focus listener that stops any editing in a table on lost focus, otherwise
 * the wrong cell is changed on value change and another cell's value is edited.
 */
class FocusStopEditingListener extends FocusAdapter {
	/**
     * Focus adapter that reacts to cell changes.
     */
    FocusStopEditingListener(TableFocusListener focusAdapter) {
        super();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Find JTable
        JTable table = null;
        // Starts at the parent of the focused component, usually the editor inside the table, and
        // walks up to the enclosing JTable.
        Component component = ((Component) e.getSource()).getParent();
        while (component != null) {
            if (component instanceof JTable) {
                table = (JTable) component;
                break;
            }
            component = component.getParent();
        }
        if (table != null) {
            // Commits the pending edit when focus leaves, so the value lands in the cell that was
            // being edited.
            table.getCellEditor().stopCellEditing();
        }
    }
}
