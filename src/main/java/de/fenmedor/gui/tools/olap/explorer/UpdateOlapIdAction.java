/*
 * Rewrites the Palo IDs of the project's OLAP factors against the connection or database chosen in
 * the explorer tree. updateSelection must run first: it records a single selected connection or
 * database and enables the action only then. actionPerformed asks for confirmation, queues one
 * ProgressTask per OLAP factor plus a task that reports the counts, and then shows the progress
 * dialog. Each update task converts one factor's ID through Olap and stores a non-null result
 * inside an undo transaction.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.gui.swing.ProgressDialog;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.EditorContext;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.palo.api.Connection;
import org.palo.api.Database;

/**
 * This action updates the OLAP ids of all OLAP factors of the project
 * from the selected connection or database.
 */
public class UpdateOlapIdAction extends DecisiveAction {
    /**
     * Only one of connection and database is non-null at a time; updateSelection sets them.
     */
    private Connection connection;
    private EditorContext model;
    private Olap olap;
    /**
     * totalCount counts the OLAP factors queued and updatedCount those that received a non-null
     * new ID. Update tasks write them and the summary task reads them.
     */
    volatile int updatedCount;
    volatile int totalCount;
    private Database database;

    public UpdateOlapIdAction(EditorContext model, Olap olap) {
        super("OlapExplorerTool.updateOlapId");
        this.model = model;
        this.olap = olap;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // With nothing recorded by updateSelection the action does nothing.
        if (connection == null && database == null) {
            return;
        }

        // Label of the selected connection or database
        String title = "";
        // The title names the selected connection or database in the confirmation text.
        if (connection != null) {
            title = OlapHelper.getConnectionLabel(connection);
        } else if (database != null) {
            title = database.getName();
        }

        // Confirmation
        String text = I18N.get("GUI").getString("OlapUpdateIdAction.confirmUpdateOlapIds", title);
        if (JOptionPane.showConfirmDialog(null, text,
                I18N.get("GUI").getString("OlapUpdateIdAction.confirmUpdateOlapIds.Title"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        // Update
        List<Factor> factors = model.getProject().findElementsByClass(Factor.class);

        // Both counters are reset on each run so the summary reports only this run.
        totalCount = 0;
        updatedCount = 0;
        ProgressDialog prog = new ProgressDialog(JOptionPane.getRootFrame(),
                I18N.get("GUI").getString("CollapseAllAction.Progressing"),
                I18N.get("GUI").getString("OlapUpdateIdAction.updateOlapIds"));
        for (Factor factor : factors) {
            // Non-OLAP factors get no task and do not count toward the total.
            if (!factor.isOlap()) {
                continue;
            }
            prog.addTask(createUpdateTask(factor));
            totalCount++;
        }

        // The summary task is added after every update task. It posts its message dialog through
        // invokeLater because Swing dialogs belong on the event dispatch thread.
        prog.addTask(new ProgressTask() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null,
                                I18N.get("GUI").getString("OlapUpdateIdAction.showResult",
                                        UpdateOlapIdAction.this.updatedCount,
                                        UpdateOlapIdAction.this.totalCount));
                    }
                });
            }
        });

        prog.show();
    }

    private ProgressTask createUpdateTask(final Factor factor) {
        return new ProgressTask() {
            public void run() {
                // Each factor's change gets its own undo transaction.
                UndoTransaction trans = factor.getStorage().beginTransaction("Update OLAP IDs", false, false);

                try {
                    String paloId = null;
                    // A connection takes precedence; the ID is converted through the connection or
                    // the database, whichever updateSelection recorded.
                    if (connection != null) {
                        paloId = olap.toKeyWithConnection(connection, factor.getPaloId());
                    } else if (database != null) {
                        paloId = olap.toKeyWithDatabase(database, factor.getPaloId());
                    }

                    // A null result leaves the factor unchanged and uncounted.
                    if (paloId != null) {
                        factor.setPaloId(paloId);
                        updatedCount++;
                    }
                } catch (Exception ex) {

                    // On failure the transaction is aborted and the factor is not counted; the
                    // finally block still calls end after the abort.
                    trans.abort(null, "Update OLAP IDs");
                    return;
                } finally {
                    trans.end();
                }
            }

            @Override
            protected String getDescription() {
                // Shown in the progress dialog while this factor is processed.
                return I18N.get("GUI").getString("OlapUpdateIdAction.updating", factor.getName());
            }
        };
    }

    public void updateSelection(TreePath[] select) {
        // Both targets are cleared first, so a target left from an earlier selection is never
        // used.
        connection = null;
        database = null;
        // Anything other than exactly one selected path disables the action.
        if (select == null || select.length != 1) {
            setEnabled(false);
            return;
        }

        // The last path component is cast to ExplorerTreeNode, so the tree is expected to contain
        // only such nodes along selected paths.
        ExplorerTreeNode node = (ExplorerTreeNode) select[0].getLastPathComponent();
        Object data = node.getUserObject();
        if (data instanceof Connection) {
            connection = (Connection) data;
            setEnabled(true);
        } else if (data instanceof Database) {
            database = (Database) data;
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }
}
