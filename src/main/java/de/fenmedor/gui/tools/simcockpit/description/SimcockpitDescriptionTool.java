/*
 * Opens description sheets for model elements through a single-sheet tool. initialize registers
 * the show-description action. When that action runs, it takes the element from its first argument
 * and reports an error if the element has no storage. Otherwise it opens the sheet inside an undo
 * edit, which is aborted if an exception is thrown and always ended. instantiateSheet binds a new
 * description control to the element.
 */
package de.fenmedor.gui.tools.simcockpit.description;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;

class SimcockpitDescriptionTool extends AbstractSingleSheetTool implements SimcockpitDescriptionToolApi {
	
	/**
	 * Argument 0 must be an Element2 with a storage, because the undo edit is created on that
	 * storage.
	 */
	private IDecisiveAction showDescriptionAction = new DecisiveAction("SimcockpitDescriptionTool.showDescription") {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			Element2 dbElement= (Element2) getArgument(0);
			if (dbElement.getStorage() == null) {
				LogConfigurator.getErrorHandler().errorMessage("SimcockpitDescriptionTool.chartManipulator");
				return;
			}
			String undoName= I18N.get("Undo").getString("UndoableEdit.simcockpitDescription");
			// The edit is named from the localized undo text, so the same name labels both the
			// edit and any abort.
			UndoTransaction transaction= dbElement.getStorage().createEdit(undoName, true);
			try {
				// perform action
				createSheetView(dbElement);
			} catch (Exception e) {
				transaction.abort(e, undoName);
			} finally {
				// end runs after both success and abort.
				transaction.end();
			}
		};
	};

	
	public SimcockpitDescriptionTool() {
		super(false, true);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		((IActionRegistry) children.get("ActionRegistry")).registerAction(showDescriptionAction);
	}

	@Override
	protected ISheet instantiateSheet(Object abstraction) {
		// Each sheet gets its own control, built with this tool and its screen state, and bound to
		// the element straight away.
		SimcockpitDescriptionControl control = new SimcockpitDescriptionControl(this, screenState);
		control.setAbstraction(abstraction);
		return control;
	}
	
	@Override
	public String getTitle() {
		return I18N.get("GUI").getString("SimcockpitDescriptionTool.title");
	}

}
