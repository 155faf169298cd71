/*
 * Deletes the elements selected in the explorer tree by passing them to a delegate delete action,
 * then refreshes each diagram found under the project's scenarios and clears the diagram tool's
 * selection. setSelectedPaths must be called before actionPerformed: it stores the paths that
 * actionPerformed walks and enables the action only for a non-empty selection that holds no Model
 * node.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditing;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

class DeleteModelElementAction extends DecisiveAction {

	private TreePath[] selectedPaths;
	private IDecisiveAction deleteAction;
	private ScreenState2 toolManager;

	DeleteModelElementAction(ScreenState2 toolManager, IDecisiveAction deleteAction) {
		super("DeleteModelElementAction.delete");
		this.toolManager = toolManager;
		this.deleteAction = deleteAction;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Project affectedProject = null;
		// argument to DeleteAction
		List deleteArg = new ArrayList();

		// create argument for DeleteAction - traverse paths
		for (TreePath selectedPath : selectedPaths) {
			ElementNode2 cur = (ElementNode2) selectedPath
					.getLastPathComponent();
			if (cur != null) {
				Element2 modelElem = (Element2) cur.getUserObject();
				// The project comes from the first non-null node only, and every later node's
				// elements are looked up in that same project.
				if (affectedProject == null) {
					affectedProject = modelElem.getProject();
				}
				// The list handed to the delegate is built from the Box results of
				// findElementsByRef for each element, not from the tree nodes themselves.
				deleteArg.addAll(affectedProject.findElementsByRef(modelElem,
						Box.class));
			}
		}

		// The whole list goes in as one array argument to a withArguments copy, and that copy is
		// what runs, not the stored delegate.
		IDecisiveAction copy = deleteAction.withArguments(new Object[] { deleteArg
				.toArray() });
		copy.actionPerformed(null);

		// If no selected node was non-null, no project was found and the refresh and deselect
		// steps are skipped.
		if (affectedProject != null) {
			ComponentLookup compManager = toolManager.getMethods();
			SubsystemEditing subsystemEditing = (SubsystemEditing) compManager
					.findComponent("SubsystemEditing");
			List diagrams = affectedProject.getScenarios().findElementsByClass(
					Diagram.class);
			for (int i = 0; i < diagrams.size(); i++) {
				Diagram diag = (Diagram) diagrams.get(i);
				subsystemEditing.refreshDiagram(diag);
			}
			SheetTool elementTool = compManager
					.findTool("DiagramTool");
			elementTool.select(null);
		}
	}

	void setSelectedPaths(TreePath[] selectedPaths) {
		this.selectedPaths = selectedPaths;
		// A null or empty selection disables the action.
		if (selectedPaths == null || selectedPaths.length == 0)
			setEnabled(false);
		else {
			for (TreePath selectedPath : selectedPaths) {
				ElementNode2 cur = (ElementNode2) selectedPath
						.getLastPathComponent();
				if (cur != null) {
					// disable deleting of model
					if (cur.getUserObject() instanceof Model) {
						// A single Model node anywhere in the selection disables the action for
						// the whole selection.
						setEnabled(false);
						return;
					}
				}
			}
			setEnabled(true);
		}
	}

}
