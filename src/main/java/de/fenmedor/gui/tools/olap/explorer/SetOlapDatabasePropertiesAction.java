/*
 * Opens the dimension settings dialog for the Palo cube selected in the explorer tree and stores
 * the results. updateSelection records the cube and sets the enabled state. actionPerformed shows
 * the dialog; when it returns nonzero, it saves the cube selection's time dimensions and default
 * elements into the project's exchange and repaints the tree.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapHelper;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.model.EditorContext;
import de.fenmedor.model.elems.Exchange;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;

public class SetOlapDatabasePropertiesAction extends DecisiveAction {

	//==================================================================
	// Fields
	//==================================================================

	private final JTree tree;

	private final Olap olap;

	private final EditorContext database;

	private Exchange exchange;

	/**
	 * Set by updateSelection; null unless the selection is exactly one node holding a cube.
	 */
	private Cube cube;

	//==================================================================
	// Constructor
	//==================================================================

	/**
	 * Constructor.
	 *
	 * @param tree
	 * @param database
	 * @param olap
	 */
	public SetOlapDatabasePropertiesAction(final JTree tree, final EditorContext database, final Olap olap) {
		super("OlapExplorerTool.setOlapDatabaseProperties");
		this.tree = tree;
		this.olap = olap;
		this.database = database;
	}

	//==================================================================
	// Instance Methods
	//==================================================================

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (cube == null) {
			return;
		}
		// The exchange is fetched from the project on each run, not at construction.
		exchange = database.getProject().getExchange();
		final DimensionSettingsDialog d = new DimensionSettingsDialog(null, I18N.get("GUI").getString("Olap.SetOLAPDatabaseProperties") + " " + cube.getName(), olap, cube);
		if (d.showDialog() != 0) {
			// Reads this cube's entry from the Olap's selection map; the same entry is passed to
			// both save calls.
			final CubeSelection ci = olap.getCubeSelections().get(cube);
			OlapHelper.saveTimeDimensions(ci, exchange);
			OlapHelper.saveDefaultElements(ci, exchange);

			tree.invalidate();
			tree.repaint();
		}
	}

	public void updateSelection(final TreePath[] selected) {
		cube = null;
		if (selected != null && selected.length == 1) {
			// The cast expects every node in this tree to be an ExplorerTreeNode.
			final ExplorerTreeNode node = (ExplorerTreeNode) selected[0].getLastPathComponent();
			final Object uo = node.getUserObject();
			if (uo instanceof Cube) {
				cube = (Cube) uo;
			}
		}
		// Enabled only for a cube whose isPalo returns true.
		setEnabled(cube != null && cube.isPalo());
	}

}
