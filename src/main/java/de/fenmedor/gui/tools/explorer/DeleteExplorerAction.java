/*
 * Turns the explorer tree's selected elements into a delete request. updateForSelection stores the
 * selected paths and enables the action unless the selection is empty or contains a Model.
 * actionPerformed then gathers the boxes that reference those elements and hands them to the
 * wrapped delete action.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

public class DeleteExplorerAction extends ArgumentAction {
	/**
	 * Set only by updateForSelection, so that method must run before actionPerformed reads these
	 * paths.
	 */
	private TreePath[] paths;
	private IDecisiveAction deleteAction;

	public DeleteExplorerAction(IDecisiveAction deleteAction) {
		super("explorer.delete");
		this.deleteAction = deleteAction;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Project project = null;
		// Collect the boxes that reference the selected elements.
		List<Box> elems = new ArrayList<>();
		for (TreePath tp : paths) {
			ExplorerNode lastPathComponent = (ExplorerNode) tp.getLastPathComponent();
			if (lastPathComponent != null) {
				Element2 elem = (Element2) lastPathComponent.getUserObject();
				// The project is taken from the first non-null node's element and reused to look
				// up boxes for every later element.
				if (project == null) {
					project = elem.getProject();
				}
				elems.addAll(project.findElementsByRef(elem, Box.class));
			}
		}
		// The argument array has one element, the whole box array, so the delete action receives
		// all collected boxes as a single argument; it is invoked with a null event.
		deleteAction.withArguments(new Object[] { elems.toArray() }).actionPerformed(null);
	}

	/**
	 * Enable unless a Model has been selected (which is not delete-able).
	 */
	public void updateForSelection(TreePath[] selectedPaths) {
		this.paths = selectedPaths;
		if (selectedPaths == null || selectedPaths.length == 0) {
			// NOT enabled because nothing was selected.
			setEnabled(false);
		} else {
			for (TreePath treePath : selectedPaths) {
				ExplorerNode lastPathComponent = (ExplorerNode) treePath.getLastPathComponent();
				if (lastPathComponent != null) {
					Object userObject = lastPathComponent.getUserObject();
					// One Model anywhere in the selection disables the action, even when the other
					// selected nodes could be deleted.
					if (userObject instanceof Model) {
						setEnabled(false);
						return;
					}
				}
			}
			setEnabled(true);
		}
	}
}
