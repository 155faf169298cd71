package de.fenmedor.gui.tools.aggregate;

import static org.junit.Assert.assertEquals;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * The producer's resource table: a number typed into a cell reaches the model.
 */
public class ResourceTableControlTest {

    /** Job: focus leaves the table while a typed number is still in the cell editor. */
    @Test
    public void aNumberTypedBeforeFocusLeavesIsKept() throws Exception {
        // Column 1 is declared Double so the editor turns the typed "5" into the Double 5.0 that
        // the last line compares.
        DefaultTableModel model = new DefaultTableModel(new Object[][] { { "Steel", 2.0 } }, new Object[] { "Name", "Need" }) {
            @Override
            public Class getColumnClass(int column) {
                return column == 1 ? Double.class : String.class;
            }
        };
        // The control is built and edited on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            ResourceTableControl control = new ResourceTableControl();
            control.setAbstraction(model);
            JTable table = control.getTable();
            table.changeSelection(0, 1, false, false);
            table.editCellAt(0, 1);
            ((JTextField) table.getEditorComponent()).setText("5");
            // The table sits in no window, so focus cannot really move. Each focus listener is
            // called by hand instead.
            for (FocusListener l : table.getFocusListeners()) {
                l.focusLost(new FocusEvent(table, FocusEvent.FOCUS_LOST, false, null));
            }
        });
        assertEquals(5.0, model.getValueAt(0, 1));
    }
}
