package de.fenmedor.methods.editor;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Manipulate Ghosts in a diagram. Ghost can be used either to merge all
 * occurrences of a box in a diagram into one principal box or to make the box
 * principal and change all others to ghosts. <br>
 * Use the disconnectGhostBox, changePrincipalBox methods instead of changing
 * the ghost flag of a box by hand.
 * 
 * @see Box#setGhost(boolean)
 */

class GhostEditing extends AbstractComponent implements EditingComponent {
	private ComponentLookup componentFactory;
	private SubsystemEditor subsystemEditor;
	
	/**
	 * Everything done to the box runs inside one undo transaction; any failure is logged to the
	 * transaction, and the transaction is always closed.
	 */
	private final IDecisiveAction disconnectGhostBoxAction = new AbstractDecisiveAction(
	"GhostEditing.disconnectGhostBox") {

		@Override
		public void actionPerformed(ActionEvent e) {
			Box box = (Box) this.getArgument(0);
			UndoTransaction undoTransaction = box.getStorage()
			.createEdit(
					I18N.get("Undo").getString(
							"UndoableEdit.disconnect_ghost_box_{0}", 
							new Object[]{box.getName()}), true);
			try {
				disconnectGhostBox(box);
			} catch (Throwable throwable) {
				undoTransaction.rollback(throwable,
				"GhostEditing.disconnectGhostBox");
			} finally {
				undoTransaction.end();
			}
		}
	};

	private final IDecisiveAction changePrincipalBoxAction = new AbstractDecisiveAction(
	"GhostEditing.changePrincipalBox") {

		@Override
		public void actionPerformed(ActionEvent e) {
			Box box = (Box) this.getArgument(0);
			UndoStorage undoStorage = box.getStorage();
			UndoTransaction undoTransaction = null;
			// Aggregate boxes need an aggregate transaction so that the change covers the
			// aggregate as one undoable step.
			if (box.isAggregate()) {
				undoTransaction =
				undoStorage.createEdit(
					I18N.get("Undo").getString("UndoableEdit.change_principal_box_{0}", 
								new Object[]{box.getName()}), true);
			} else {
				undoTransaction =
				undoStorage.createEdit(
					I18N.get("Undo").getString("UndoableEdit.change_principal_box_{0}", 
								new Object[]{box.getName()}), true);
			}
			try {
				changePrincipalBox(box);
			} catch (Throwable throwable) {
				undoTransaction.rollback(throwable,
				"GhostEditing.changePrincipalBox");
			} finally {
				undoTransaction.end();
				// reset the diagram tool for aggregate boxes
				if (box.isAggregate()) {
					// The selection is cleared after the transaction closes, which also happens
					// when the change failed.
					componentFactory
							.findTool("DiagramTool")
							.setSelection((Object) null);
				}
			}
		}
	};

	/**
	 * The editor is looked up on first use, since it may not exist yet when this component is
	 * initialised.
	 */
	private SubsystemEditor getSubsystemEditor(){
		if (subsystemEditor == null){
			subsystemEditor = (SubsystemEditor) componentFactory.findComponent("SubsystemEditing");
		}
		return subsystemEditor;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		IActionRegistry registry = (IActionRegistry) children
				.get("ActionRegistry");
		registry.registerAction(disconnectGhostBoxAction);
		registry.registerAction(changePrincipalBoxAction);
	}

	public void disconnectGhostBox(Box disconnectedBox) {
		BoxClass boxClass = new BoxClass(disconnectedBox);
		Box principal = boxClass.getPrincipalBox();
		// When no principal box exists, principal is null and the arrows are detached from any
		// box.
		redirectArrows(disconnectedBox, principal);
	}
	
	/**
	 * Causes are arrows leaving the box, so their start moves to the principal; dependencies
	 * arrive at it, so their end moves. Both port numbers are reset to 0 because port numbers of
	 * the old box need not exist on the principal.
	 */
	private void redirectArrows(Box disconnectedBox, Box principal) {
		if (principal != disconnectedBox) {
			Iterator arrowIt = disconnectedBox.getCauses().iterator();
			while (arrowIt.hasNext()) {
				Arrow arrow = (Arrow) arrowIt.next();
				arrow.setFrom(principal);
				arrow.setFromPortNo(0);
			}
			arrowIt = disconnectedBox.getDependencies().iterator();
			while (arrowIt.hasNext()) {
				Arrow arrow = (Arrow) arrowIt.next();
				arrow.setTo(principal);
				arrow.setToPortNo(0);
			}
		}
	}

	/**
	 * Gets all Boxes in a class. Chooses one as the principal box. Connects all
	 * arrows pointing to that box, deletes the ghosts.
	 * 
	 * @param box A member of the class of boxes that will be merged
	 * @return the box chosen as the principal box from the box class
	 */
	public Box mergeGhostBoxes(Box box) {
		BoxClass boxClass = new BoxClass(box);
		Box principal = boxClass.getPrincipalBox();
		Iterator boxIt = boxClass.getBoxes().iterator();
		while (boxIt.hasNext()) {
			Box disconnectedBox = (Box) boxIt.next();
			if (disconnectedBox != principal) {
				redirectArrows(disconnectedBox, principal);
				// Removal happens only after the arrows have been redirected, so the arrows are
				// not deleted together with the box.
				getSubsystemEditor().removeElement(disconnectedBox);
			}
		}
		return principal;
	}
	/**
	 * Transform a non-principal box into a principal one; the former
	 * principal box becomes a ghost.
	 */
	public void changePrincipalBox(Box box) {
		BoxClass bc = new BoxClass(box);
		Box principal = bc.getPrincipalBox();
		// Nothing changes when the box already is the principal or when every box of the class is
		// a ghost.
		if (principal != null && principal != box) {
			principal.setGhost(true);
			box.setGhost(false);
		}
	}
}
