package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.util.AggregateUtilities;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Two-column table of the producers that share any resource with the edited producer. Rows are
 * sorted by priority, and the first producer seen for each priority is kept.
 */
public class PriorityOrderTableModel extends AbstractTableModel implements TableModelListener {
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    private Object[][] tableData;
    private Producer producer;
    private ProducerGroup producerGroup;

    /**
     * Constructor.
     */
    @SuppressWarnings("unchecked")
    public PriorityOrderTableModel(Box box, Model model) {
        this.producer = (Producer) box.getRef();
        this.producerGroup = model.getProducerGroup();
        // Rows are built here and again when a table this model listens to reports a change.
        // Changes made through movePriority only patch individual cells.
        loadRows();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void loadRows() {
        List<Resource> res = producer.getResources();

        SortedMap<Integer, Producer> sortedProducers = new TreeMap<Integer, Producer>();
        // find all producers
        for (Resource r : res) {
            // The loop variable shadows the producer field, so getPriority() here refers to each
            // producer of the resource.
            for (Producer producer : (List<Producer>) r.getProducers()) {
                Integer priority = producer.getPriority();
                if (!sortedProducers.containsKey(priority)) {
                    sortedProducers.put(priority, producer);
                }
            }
        }
        Set keys = sortedProducers.keySet();
        tableData = new Object[sortedProducers.size()][2];
        int i = 0;
        for (Object key : keys) {
            Producer producer = sortedProducers.get(key);
            tableData[i][0] = producer.getName();
            tableData[i][1] = producer.getPriority();
            i++;
        }
    }

    /**
     * Moves the producers in the producergroup to the according position.
     * 
     * @param a
     *                 row of the producer to move
     * @param dir
     *                 direction of the move, "up" or "down".
     */
    @SuppressWarnings({ "unchecked" })
    public void movePriority(int a, String dir) {
        WaitDialogThread waitDiag = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        waitDiag.start();
        try {
        int b = 0;
        // "up" swaps with the row above and "down" with the row below. Any other direction
        // returns before either producer is touched.
        if (dir.equals("up")) {
            b = a - 1;
        } else if (dir.equals("down")) {
            b = a + 1;
        } else {
            return;
        }
        // The table holds only the producers sharing a resource, so a row's priority is read from
        // the row, not taken from its index. Both rows must exist; the caller checks that.
        final Producer p1 = producerGroup.getProducerByPriority((Integer) tableData[a][1]);
        final Producer p2 = producerGroup.getProducerByPriority((Integer) tableData[b][1]);
        final Integer priority1 = p1.getPriority();

        // new priorities
        p1.setPriority(p2.getPriority());
        p2.setPriority(priority1);
        List producersBetweenPriorities = AggregateUtilities.getProducersBetweenPriorities(p1, p2);
        if (producersBetweenPriorities != null) {
            logger.log(Level.INFO, "PriorityTableModel.change Priority; influenced size = "
                + producersBetweenPriorities.size());
            for (int ii = 0; ii < producersBetweenPriorities.size(); ii++) {
                Producer producer = (Producer) producersBetweenPriorities.get(ii);
                AggregateUtilities.rebuildAggregateFormulas(producer);
            }
        }
        // table entries
        setValueAt(p1.getName(), b, 0);
        setValueAt(p1.getPriority(), b, 1);
        setValueAt(p2.getName(), a, 0);
        setValueAt(p2.getPriority(), a, 1);
        } finally {
            waitDiag.destroy();
        }
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void setValueAt(Object value, int row, int column) {
        if (row < 0 || row >= tableData.length) {
            return;
        }
        tableData[row][column] = value;
    }

    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return (I18N.get("GUI").getString("ProducerPropertiesControl.priority.column"));
        case 1:
            return (I18N.get("GUI").getString("ProducerPropertiesControl.priority.label"));
        default:
            return "ERROR";
        }

    }

    public int getRowCount() {
        return tableData.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int arg0, int arg1) {
        return tableData[arg0][arg1];
    }

    @SuppressWarnings("unchecked")
    public Class getColumnClass(int arg0) {
        // The type of each column is taken from row 0, so an empty table throws here.
        return getValueAt(0, arg0).getClass();
    }

    /**
     * Any change reported by a table this model listens to reloads the rows, as that table's rows
     * need not match these, and is passed on as a full data change.
     */
    public void tableChanged(TableModelEvent e) {
        loadRows();
        this.fireTableDataChanged();
    }

}
