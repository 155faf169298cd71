/*
 * Opens a properties dialog for one Palo database chosen in the explorer tree and, when the dialog
 * is confirmed, writes that database's selection into the project's exchange. setSelectedPaths
 * must run first. It resolves a single selected node to a Database, mapping a Cube node to its
 * owning database, and enables the action only when that works. actionPerformed uses the stored
 * database and repaints the tree afterwards.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.BaseDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapDatabaseUtil;
import de.fenmedor.methods.olap.info.OlapSelection;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Exchange;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;
import org.palo.api.Database;

/**
 * Opens the properties dialog for the selected OLAP database.
 */
public class SetDatabasePropertiesAction extends BaseDecisiveAction {
    private Database database;
    private JTree tree;
    private Exchange exchange;
    private Olap olap;
    private ContextManager model;

    public SetDatabasePropertiesAction(JTree tree, ContextManager model, Olap olap) {
        super("OlapExplorerTool.setOlapDatabaseProperties");
        this.tree = tree;
        this.olap = olap;
        this.model = model;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (database == null) {
            return;
        }

        // The exchange is read from the current project on every run, so it follows whichever
        // project is loaded at that moment.
        exchange = model.getProject().getExchange();
        Database db = database;

        DatabasePropertiesDialog dlg = new DatabasePropertiesDialog(
                null,
                I18N.get("GUI").getString("Olap.SetOLAPDatabaseProperties") + " " + db.getName(),
                olap,
                db
        );


        //
        // Handle OK.
        //

        if (dlg.showDialog() != 0) {
            // Any non-zero result from showDialog counts as confirmation. The selection is updated
            // from the exchange-related data before it is saved, and the tree is repainted so it
            // reflects the changes.
            OlapSelection selection = olap.getDatabaseManager().getSelection(database);
            OlapDatabaseUtil.updateDatabase(selection, exchange);
            OlapDatabaseUtil.saveDatabase(selection, exchange);
            tree.invalidate();
            tree.repaint();
        }
    }


    public void setSelectedPaths(TreePath[] paths) {
        // The stored database is cleared first, so any selection other than exactly one Database
        // or Cube node disables the action. For example, two selected nodes leave database null.
        database = null;

        if (paths != null && paths.length == 1) {
            ExplorerNode en = (ExplorerNode) paths[0].getLastPathComponent();
            Object o = en.getUserObject();
            if (o instanceof Database) {
                database = (Database) o;
            } else if (o instanceof Cube) {
                database = ((Cube) o).getDatabase();
            }
        }

        setEnabled(database != null);
    }
}
