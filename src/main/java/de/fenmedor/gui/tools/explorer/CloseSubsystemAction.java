/*
 * Closes the diagram sheets of subsystems chosen in the explorer tree by handing each subsystem's
 * first diagram to a wrapped action. setSelectedPaths stores the selection and recomputes
 * enablement. actionPerformed reads the same stored paths, so setSelectedPaths must have been
 * called first.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * An action that closes the diagrams of the selected subsystems.
 * The action is enabled when the current selection
 * contains a subsystem and more than one sheet is open.
 *
 */
class CloseSubsystemAction extends AbstractDecisiveAction {

	/**
	 * Set only through setSelectedPaths. A null value here makes actionPerformed throw when it
	 * reads the length.
	 */
	private TreePath[] selectedPaths;
	private IDecisiveAction decisiveAction;
	private DiagramCellFactory diagramEditing;

	CloseSubsystemAction(IDecisiveAction decisiveAction, DiagramCellFactory diagramEditing) {
		// Action id passed to the base action.
		super("explorer.closeSubsystem");
		this.decisiveAction=decisiveAction;
		this.diagramEditing=diagramEditing;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Project project=null;
		for (int i = 0; i < this.selectedPaths.length; i++) {
			ModelElementNode node = (ModelElementNode) this.selectedPaths[i].getLastPathComponent();
			if (node == null) {
				continue;
			}
			Object element = node.getUserObject();
			if (element instanceof Subsystem) {
				Subsystem subsystem = (Subsystem) element;
				// The project is taken from the first subsystem found and reused for every later
				// one.
				if (project==null) {
					project=subsystem.getProject();
				}
				// Assumes each selected subsystem has at least one diagram, because get(0) on an
				// empty list throws.
				List diagrams = project.findElementsByRef(subsystem,Diagram.class);
				Object[] arguments = {diagrams.get(0)};
				// The diagram is the only argument, and the wrapped action is invoked with a null
				// event.
				decisiveAction.withArguments(arguments).actionPerformed(null);
			}
		}
	}

	/**
	 * @param selectedPaths
	 *            the selectedPaths to set
	 */
	void setSelectedPaths(TreePath[] selectedPaths) {
		this.selectedPaths = selectedPaths;
		updateEnabled();
	}

	/**
	 * Enabled only when some selected node holds a Subsystem and the presenter shows more than one
	 * sheet. For example, a subsystem with 2 open sheets is enabled, while 1 sheet, no subsystem
	 * or a null presenter all disable the action.
	 */
	private void updateEnabled() {
		if (this.selectedPaths==null || selectedPaths.length<1) {
			setEnabled(false);
		} else {
			boolean containsSubsystem=false;
			for (int i = 0; i < this.selectedPaths.length; i++) {
				ModelElementNode node = (ModelElementNode) this.selectedPaths[i].getLastPathComponent();
				if (node == null) {
					continue;
				}
				Object element = node.getUserObject();
				if (element instanceof Subsystem) {
					containsSubsystem=true;
				}
			}
			if (containsSubsystem) {
				SheetTool presenter = this.diagramEditing.getPresenter();
				if (presenter != null) {
					boolean enableAction = presenter.getSheets().length>1;
					setEnabled(enableAction);
					return;
				}
			}
			setEnabled(false);
		}
	}
}
