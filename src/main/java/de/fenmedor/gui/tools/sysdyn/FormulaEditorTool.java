package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tool that opens the formula editor for a factor in a dialog.
 */
class FormulaEditorTool
    extends AbstractTool
    implements SheetTool {

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());
    private de.fenmedor.actions.IActionRegistry actionRegistry;
    private de.fenmedor.methods.ComponentLookup componentFactory;
    private de.fenmedor.gui.ScreenState2 screenState;



	/**
	 * Looks up the collaborators of this tool and registers its open action.
	 */
	public void initialize() {
		super.initialize();
		actionRegistry = (de.fenmedor.actions.IActionRegistry) children.get("ActionRegistry");
		screenState = (de.fenmedor.gui.ScreenState2) children.get("Screenstate");
		componentFactory = (de.fenmedor.methods.ComponentLookup) children.get("ComponentFactory");
		registerOpenAction();
	}

    private void registerOpenAction() {

        // The same key registers the action in the local map and the registry, so lookups by
        // "FormulaEditorTool.open" find this action.
        openAction.putValue("ActionCommandKey", "FormulaEditorTool.open");
        actionMap.put("FormulaEditorTool.open", openAction);
        actionRegistry.registerAction(openAction);
    }

    /**
     * Returns at most one sheet, because the tool keeps only the current one; with no sheet it
     * returns an empty array, never null.
     */
    public final de.fenmedor.gui.tools.ISheet[] getSheets() {

        de.fenmedor.gui.tools.ISheet[] result = null;
        if (currentSheet != null) {
            result = new de.fenmedor.gui.tools.ISheet[]{ currentSheet };
        } else {
            result = new de.fenmedor.gui.tools.ISheet[0];
        }

        return result;
    }




	/**
	 * Creates a new sheet for the given abstraction and makes it the
	 * current sheet.
	 * @param object the abstraction this sheet is created for
	 * @return the new sheet
	 */
	public final de.fenmedor.gui.tools.ISheet createSheet(Object object) {
		// Replaces the current sheet without disposing the earlier one; setAbstraction is what
		// disposes it.
		currentSheet = buildSheet(object);
		return currentSheet;
	}

	/**
	 * Creates a sheet for the abstraction and shows it in a dialog.
	 * @param object the abstraction this sheet is created for
	 * @return the new sheet
	 */
	public final de.fenmedor.gui.tools.ISheet createSheetView(Object object) {
		de.fenmedor.gui.tools.ISheet sheet = createSheet(object);
		Element2 selected = null;
		// Non-element abstractions fall back to the context's selected element as the dialog's
		// subject.
		if (object instanceof Element2) {
			selected = (Element2) object;
		} else {
			ContextManager2 context = (ContextManager2) children.get("ContextManager");
			selected = (Element2) ((ScreenState2) children.get("Screenstate")).getSelection();
		}
		AbstractDecisiveAction saveAction = null;
		saveAction = this.saveAction;
		// buildSheet returns null for anything but a Factor, and then no dialog is shown.
		if (sheet != null) {
			screenState.getDialogHandler()
				.showChangePropertiesDialog(sheet.getPresentation(), getTitle(),
					   selected, saveAction, null,
					   true, true, false, true);
		}
		return sheet;
	}
	/**
	 * Disposes the current sheet.
	 * @param object not used
	 */

	public final void setAbstraction(Object object) {
		// Disposing stops the editor's own timer and detaches the listeners before the sheet is
		// dropped.
		if (currentSheet != null) {
			currentSheet.dispose();
		}
		currentSheet = null;
		return;
	}

    public Object lookup(Object object) {
        Element2 result = null;
        if (object instanceof Element2) {
            // Resolves any element to its enclosing Factor. Anything else, or no such ancestor,
            // gives null, and buildSheet then makes no sheet.
            result = ((Element2) object).getAncestorByClass(Factor.class);
        }
        return result;
    }


    private final IDecisiveAction openAction
        = new AbstractDecisiveAction("FormulaEditorTool.open") {

            public void actionPerformed(ActionEvent ev) {
                // the selected element is passed as the first argument
                Element2 selected = (Element2) this.getArgument(0);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Entered OPEN_ACTION, ev={0} arg={1}",
                               new Object[] {ev, selected});
                }
                if (selected != null) {
                    createSheetView(lookup(selected));
                }
            }

        };

    public AbstractDecisiveAction saveAction
        = new AbstractDecisiveAction("FormulaEditorTool.save") {
            public void actionPerformed(ActionEvent ev) {
                // Assumes the current sheet is a SheetAdapter wrapping a FormulaEditorControl, as
                // buildSheet builds it. With no current sheet this call fails.
                getEditor().saveAction();
            }
        };


	protected de.fenmedor.gui.tools.ISheet buildSheet(Object object) {

		de.fenmedor.gui.tools.ISheet result = null;
		Factor selected = null;
		if (object instanceof Factor) {
			selected = (Factor) object;
            de.fenmedor.methods.term.FormulaGrammar termParser
                = (de.fenmedor.methods.term.FormulaGrammar) componentFactory.findComponent("FormulaParsing");
			// Editable and non-input: the graphical button starts enabled and uses the standard
			// label.
			result = new SheetAdapter
				(this,
                 new FormulaEditorControl(termParser,
                                            screenState,
                                            true,
                                            false));
			result.setAbstraction(selected);
		}
		return result;

	}

    private FormulaEditorControl getEditor() {
        FormulaEditorControl result = null;

        SheetAdapter adapter = (SheetAdapter) currentSheet;
        result = (FormulaEditorControl) adapter.getControl();
        return result;
    }

}
