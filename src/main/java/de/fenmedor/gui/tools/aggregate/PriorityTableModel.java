/*
 * Lists every producer of a model by priority, with the subsystem path leading to it, for display
 * in a table. buildPriorityMap fills a map from priority to a list that holds the producer first
 * and then the names of its enclosing subsystems, and widens the column count to fit the deepest
 * path. rebuildData turns that map into the cell array and pushes each row's name and priority
 * into every registered table model. swapPriority exchanges two producers' priorities in the
 * model, swaps their map entries and rebuilds. fireTableDataChanged forwards a change to the
 * registered models that listen for table events.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class PriorityTableModel extends AbstractTableModel implements TableModelListener {
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    /**
     * Maps a priority to a list whose element 0 is the producer and whose later elements are
     * subsystem names, outermost first. A later producer with a priority already in the map
     * replaces the earlier entry.
     */
    @SuppressWarnings("rawtypes")
    private Map priorityRows = null;
    // table models kept in sync with this model
    @SuppressWarnings("rawtypes")
    private List tableModels;
    /**
     * Rows are indexed by priority. Columns hold the path entries first, then the producer name,
     * then the priority.
     */
    private Object[][] tableData;
    /**
     * Starts at 2 (name and priority) and grows to the deepest subsystem nesting plus 2; a
     * producer in one top-level subsystem needs 3 columns.
     */
    private int columnCount;
    private ProducerGroup producerGroup;

    /**
     * Constructor.
     */
    @SuppressWarnings({ "unchecked" })
    public PriorityTableModel(Model model) {
        tableModels = new ArrayList();
        this.columnCount = 2;
        // The field starts null, so this branch always runs: the map is built and the producer
        // group is taken from the model.
        if (priorityRows == null) {
            buildPriorityMap(model);
            producerGroup = model.getProducerGroup();
        }

        // Runs after buildPriorityMap because it needs the final map and column count. No models
        // are registered yet, so nothing is pushed to them.
        rebuildData();
    }

    /**
     * A registered model receives name and priority writes in its columns 0 and 1 on each
     * rebuildData. If it listens for table events, it also gets a tableChanged call from
     * fireTableDataChanged.
     */
    protected void addTableModel(TableModel model) {
        tableModels.add(model);
    }

    @SuppressWarnings("unchecked")
    private void rebuildData() {
        tableData = new Object[priorityRows.size()][columnCount];
        for (int i = 0; i < priorityRows.size(); i++) {
            // Row i shows the entry stored under priority i. If there is no such entry, the row
            // stays all null.
            List columnEntries = (List) priorityRows.get(new Integer(i));
            if (columnEntries != null) {
                // Example with columnCount 4: entry [P, "A"] puts "A" in column 0 and leaves
                // column 1 null; entry [P] puts " " in column 0 only.
                for (int col = 0; col < columnCount - 2; col++) { // path(subsystem names)
                    if (col < columnEntries.size() - 1) {
                        tableData[i][col] = columnEntries.get(col + 1);
                    } else if (col == 0) { // no subsystems
                        tableData[i][col] = " ";
                    }
                }
                Producer producer = (Producer) columnEntries.get(0);
                tableData[i][columnCount - 2] = producer.getName(); // producer name
                // The priority column shows the row index, which is the map key the row was read
                // from.
                tableData[i][columnCount - 1] = i; // priority number

                // update all registered table models
                for (int ii = 0; ii < tableModels.size(); ii++) {
                    TableModel pModel = (TableModel) tableModels.get(ii);
                    // A registered model may have fewer rows; PriorityOrderTableModel's
                    // setValueAt, like this one's, ignores rows that are out of range.
                    pModel.setValueAt(producer.getName(), i, 0);
                    pModel.setValueAt(producer.getPriority(), i, 1);
                }
            }
        }
    }

    /**
     * Builds a map where all model producers are stored by their priority.
     * 
     * @param model
     * @return
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Map buildPriorityMap(Model model) {
        // The map is rebuilt from scratch on each call, so no entries survive from an earlier
        // build.
        priorityRows = new HashMap();

        // clean, top level-producers:
        List producers = model.getElementsByClass(Producer.class);
        for (int ii = 0; ii < producers.size(); ii++) {
            ArrayList list = new ArrayList(1);
            Producer p = (Producer) producers.get(ii);
            // A producer outside any subsystem gets a list holding only itself, so its path column
            // shows " ".
            list.add(0, p);
            priorityRows.put(p.getPriority(), list);
        }

        // subsystems:
        List subs = model.getElementsByClass(Subsystem.class);
        for (int ii = 0; ii < subs.size(); ii++) {
            ArrayList list = new ArrayList(); // category names
            Subsystem parentSub = (Subsystem) subs.get(ii);
            // Each top-level subsystem starts at 3 columns: one path column for its own name, plus
            // name and priority. Each further level of nesting adds one column.
            int newColumnNeeded = fillSubsystemRows(parentSub, 3, list);
            ensureColumnCount(newColumnNeeded);
        }
        return priorityRows;
    }

    /**
     * Recursive method which collects producers in the associated subsystem. subsystems can be nested.
     * 
     * @param sys
     *                     subsystem to process.
     * @param columnCount
     *                     current maximum depth of the nested subsystems and their elements.
     * @param elementPath
     *                     contains string values with names of the element and its categories.
     * @return maximum depth of the nested subsystems.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private int fillSubsystemRows(Subsystem sys, int columnCount, ArrayList elementPath) {
        // Each call works on its own copy of the path, so one branch's subsystem names never enter
        // a sibling branch's path.
        elementPath.add(sys.getName());
        // find all Producers
        List producers = sys.getElementsByClass(Producer.class);
        for (int ii = 0; ii < producers.size(); ii++) {
            ArrayList list = new ArrayList(elementPath);
            Producer p = (Producer) producers.get(ii);
            // Example: producer P inside subsystem B, which is inside A, is stored as [P, "A",
            // "B"].
            list.add(0, p);
            priorityRows.put(p.getPriority(), list);
        }

        // find all subsystems for each producer
        int maxCount = 0;
        List subsystems = sys.getElementsByClass(Subsystem.class);
        for (int ii = 0; ii < subsystems.size(); ii++) {
            // Example: A containing B calls fillSubsystemRows(B, 4), which returns 4, so the table
            // gets two path columns.
            maxCount = Math.max(fillSubsystemRows((Subsystem) subsystems.get(ii), columnCount + 1, new ArrayList(
                elementPath)), maxCount);
        }
        return Math.max(columnCount, maxCount);
    }

    /**
     * suppose that column count reflects maximum length of path expressed in terms of subsystem categories.
     * 
     * @param newCount
     *                     candidate for new count.
     */
    private void ensureColumnCount(int newCount) {
        columnCount = Math.max(columnCount, newCount);
    }

    /**
     * Swaps two priorities for an element and gives the rest their new priorities.
     * 
     * @param priorityOld
     *                 old priority
     * @param priorityNew
     *                 priority it is changed to.
     */
    @SuppressWarnings({ "unchecked" })
    public void swapPriority(int priorityOld, int priorityNew) {
        // The wait dialog shows while priorities and formulas are updated. The finally block
        // destroys it on every path, including the no-op branch and exceptions.
        WaitDialogThread waitDiag = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        waitDiag.start();
        try {
        // Only an existing producer at each of the two priorities triggers a swap. If either is
        // missing, nothing changes.
        Producer pOld = producerGroup.getProducerByPriority(priorityOld);
        Producer pNew = producerGroup.getProducerByPriority(priorityNew);
        // If either priority has no producer, neither the priorities nor the map change.
        if (pOld == null || pNew == null) {
            // nothing to swap
        } else {
            // new priorities
            pOld.setPriority(new Integer(priorityNew));
            pNew.setPriority(new Integer(priorityOld));
            List producersBetweenPriorities = AggregateUtilities.getProducersBetweenPriorities(pOld, pNew);
            if (producersBetweenPriorities != null) {
                logger.log(Level.INFO, "PriorityTableModel.change Priority; influenced size = "
                    + producersBetweenPriorities.size());
                for (int ii = 0; ii < producersBetweenPriorities.size(); ii++) {
                    Producer producer = (Producer) producersBetweenPriorities.get(ii);
                    // For each affected producer, the aggregate formulas are rebuilt and then the
                    // dependencies of its process-all, start and stop factors are updated.
                    AggregateUtilities.rebuildAggregateFormulas(producer);
                    
                    AggregateUtilities.updateFormulaDependencies(producer.getProcessAllFactor());
                    AggregateUtilities.updateFormulaDependencies(producer.getStartFactor());
                    AggregateUtilities.updateFormulaDependencies(producer.getStopFactor());
                }
            }
    
            // Both lists are read before either key is removed, so after the puts each priority
            // key holds the other producer's row list.
            ArrayList pOldData = (ArrayList) (priorityRows.get(priorityOld));
            priorityRows.remove(Integer.valueOf(priorityOld));
            ArrayList pNewData = (ArrayList) (priorityRows.get(priorityNew));
            priorityRows.remove(Integer.valueOf(priorityNew));
            priorityRows.put(priorityNew, pOldData);
            priorityRows.put(priorityOld, pNewData);
            // This rebuilds the cells and pushes them to registered models, but no table event is
            // fired here. Views and listeners learn of the swap only when fireTableDataChanged is
            // called.
            rebuildData();
        }
        } finally {
            waitDiag.destroy();
        }
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Out-of-range rows are ignored silently; the column index is not checked.
     */
    public void setValueAt(Object value, int row, int column) {
        if (row < 0 || row >= tableData.length) {
            return;
        }
        tableData[row][column] = value;
    }

    /**
     * Notifies this model's own listeners first. Then it hands each registered model that is a
     * TableModelListener an event with this model as its source; PriorityOrderTableModel reloads
     * its rows on such an event.
     */
    public void fireTableDataChanged() {
        super.fireTableDataChanged();
        for (int i = 0; i < tableModels.size(); i++) {
            TableModel model = (TableModel) tableModels.get(i);
            if (model instanceof TableModelListener) {
                ((TableModelListener) model).tableChanged(new TableModelEvent(this));
            }
        }
    }

    /**
     * The last column is the priority and the second-last is the producer name; all earlier
     * columns are path. With columnCount 4, columns 0 and 1 are path, 2 is name and 3 is priority.
     */
    public String getColumnName(int column) {
        if (column >= columnCount || column < 0) {
            return "ERROR";
        }
        if (column == columnCount - 1) {
            return (I18N.get("GUI").getString("ProducerPropertiesControl.priority.priority_complete"));
        } else if (column == columnCount - 2) {
            return (I18N.get("GUI").getString("ProducerPropertiesControl.priority.column_complete"));
        } else {
            return (I18N.get("GUI").getString("ProducerPropertiesControl.priority.path"));
        }
    }

    public int getRowCount() {
        return tableData.length;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Object getValueAt(int arg0, int arg1) {
        return tableData[arg0][arg1];
    }

    public Class getColumnClass(int arg0) {
        // The column class is taken from row 0. A null cell, such as an unused path column, is
        // reported as String.
        if (getValueAt(0, arg0) == null) {
            return String.class;
        } else {
            return getValueAt(0, arg0).getClass();
        }
    }

    /**
     * Events from other models are ignored, so this model's rows change only through its own
     * rebuilds.
     */
    public void tableChanged(TableModelEvent e) {
    }

}
