/*
 * Rewrites the Palo ids of the project's OLAP factors against the connection or database selected
 * in the explorer tree. updateSelection must run first: it records at most one target and enables
 * the action only for a single selected connection or database node. actionPerformed asks for
 * confirmation, queues one ProgressTask per OLAP factor plus a final task that reports the counts,
 * and starts the progress dialog. Each update task converts the id through Olap and counts the
 * factors whose new id is not null.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.swing.ProgressDialog;
import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.Connection;
import org.palo.api.Database;

public class OlapUpdateIdAction extends AbstractDecisiveAction {
    private Connection connection;
    private ContextManager2 context;
    private Olap olap;
    /**
     * Written by the update tasks and read by the final report task; totalCount equals the number
     * of queued update tasks.
     */
    volatile int updatedCount, totalCount;
    private Database database;

    public OlapUpdateIdAction(ContextManager2 context, Olap olap) {
        super("OlapExplorerTool.updateOlapId");
        this.context = context;
        this.olap = olap;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens without a target. The confirmation text names a connection by its label
        // and a database by its name.
        if (connection == null && database == null)
            return;
        String name = "";
        if (connection != null)
            name = OlapUtils.getConnectionLabel(connection);
        else if (database != null)
            name = database.getName();
        if (JOptionPane.showConfirmDialog(null, I18N.get("GUI").getString("OlapUpdateIdAction.confirmUpdateOlapIds", name), I18N.get("GUI").getString("OlapUpdateIdAction.confirmUpdateOlapIds.Title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        // Counters are reset on each run before any task is queued; only factors with isOlap true
        // get a task and count toward the total.
        List<Factor> factors = (List<Factor>) context.getProject().findElementsByClass(Factor.class);
        totalCount = 0;
        updatedCount = 0;
        ProgressDialog dialog = new ProgressDialog(JOptionPane.getRootFrame(), I18N.get("GUI").getString("CollapseAllAction.Progressing"), I18N.get("GUI").getString("OlapUpdateIdAction.updateOlapIds"));
        for (Factor factor : factors) {
            if (factor.isOlap()) {
                dialog.addTask(createUpdateTask(factor));
                totalCount++;
            }
        }
        // Added after all update tasks. It posts the result message to the Swing event thread via
        // invokeLater, for example showing 3 and 5 when two of five conversions returned null.
        dialog.addTask(new ProgressTask() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("OlapUpdateIdAction.showResult", updatedCount, totalCount));
                    }
                });
            }
        });
        dialog.start();
    }

    private ProgressTask createUpdateTask(final Factor factor) {
        return new ProgressTask() {
            public void run() {
                // Each factor gets its own undo transaction, so one failure does not undo the
                // others.
                UndoTransaction transaction = factor.getStorage().beginTransaction("Update OLAP IDs", false, false);
                try {
                    String newId = null;
                    // A connection target takes precedence, though updateSelection never sets
                    // both.
                    if (connection != null)
                        newId = olap.toKeyWithConnection(connection, factor.getPaloId());
                    else if (database != null) {
                        newId = olap.toKeyWithDatabase(database, factor.getPaloId());
                    }
                    // A null id leaves the factor unchanged and uncounted. An exception aborts the
                    // transaction, and end() runs in every case.
                    if (newId != null) {
                        factor.setPaloId(newId);
                        updatedCount++;
                    }
                }
                catch (Exception e) {
                    transaction.abort(null, "Update OLAP IDs");
                }
                finally {
                    transaction.end();
                }
            }

            @Override
            protected String getDescription() {
                return I18N.get("GUI").getString("OlapUpdateIdAction.updating", factor.getName());
            }
        };
    }

    public void updateSelection(TreePath[] paths) {
        // Both targets are cleared first, so any selection other than exactly one connection or
        // database node leaves the action disabled with no target.
        connection = null;
        database = null;
        if (paths != null && paths.length == 1) {
            TreeNode treeNode = (TreeNode) paths[0].getLastPathComponent();
            Object userObject = ((DefaultMutableTreeNode) treeNode).getUserObject();
            if (userObject instanceof Connection) {
                connection = (Connection) userObject;
                setEnabled(true);
            }
            else if (userObject instanceof Database) {
                database = (Database) userObject;
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
        else
            setEnabled(false);
    }
}
