/*
 * Keeps a list of open sheets, each bound to one abstraction. initialize looks up collaborators by
 * name in children and registers a listener that closes every sheet when the project or scenario
 * is renamed. setAbstraction closes the sheet for a given abstraction: it removes, deactivates and
 * disposes it, clears the current sheet if that was the one, re-adds the tool to its pane and
 * posts undoable edits through the screen state. initialize has to run before setAbstraction,
 * because screenState and contextManager are only set there.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ContextListener;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.undo.SheetChangeEdit;
import de.fenmedor.undo.UndoEditFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class for tools that maintain several sheets.
 * 
 * All sheets are closed when the project or the scenario changes.
 *
 */
public abstract class AbstractMultiSheetTool extends AbstractTool {
    protected ComponentLookup componentFactory;
    protected ScreenState screenState;
    protected ContextManager2 contextManager;
    protected IActionRegistry actionRegistry;
    protected Element2 element;
	/**
	 * Sheets in the order they were added; findSheet returns the first match.
	 */
	protected final List sheets = new ArrayList();
	protected ContextListener modelListener;

	public AbstractMultiSheetTool() {
	}

	@Override
	public void initialize() {
		super.initialize();
		componentFactory = (ComponentLookup)children.get("ComponentFactory");
		screenState = (ScreenState)children.get("Screenstate");
		contextManager = (ContextManager2)children.get("ContextManager");
		actionRegistry = (IActionRegistry)children.get("ActionRegistry");
		
		// A listener that a subclass assigned before this call is kept rather than replaced.
		if(modelListener == null) {
			modelListener = new ModelAdapter() {
				@Override
				public void projectRenamed(Project oldProject, Project newProject) {
					closeAllSheets();
				}

				@Override
				public void scenarioRenamed(Scenario oldScenario, Scenario newScenario) {
					closeAllSheets();
				}
			};
		}		
		contextManager.addContextListener(modelListener);
		
	}

	@Override
	public final ISheet[] getSheets() {
		return (ISheet[])sheets.toArray(new ISheet[0]);
	}  

	protected ISheet findSheet(Object abstraction) {
		ISheet sheet;
		Object elem;

		for (Iterator sheetsIt = sheets.iterator(); sheetsIt.hasNext(); ) {
			sheet = (ISheet)sheetsIt.next();
			elem = sheet.getAbstraction();
			// Identity, not equals: an equal but distinct abstraction object finds no sheet, and
			// the result is null.
			if (elem == abstraction) {
				return sheet;
			}
		}

		return null;
	}

	@Override
	public void setAbstraction(Object abstraction) {
		logger.log(Level.FINEST, "close sheet = {0}", abstraction);
		ISheet cs = findSheet(abstraction);
		// An abstraction with no open sheet posts no edits.
		if (cs == null) return;
		sheets.remove(cs);
		cs.deactivate();
		cs.dispose();
		// Checked after removal and disposal; removing from the list does not touch currentSheet,
		// so the comparison still holds.
		boolean isCurrent = cs == getActiveSheet();
		if (isCurrent) {
			currentSheet = null;
			// When the closed sheet was active, two edits are posted in order: "set", then
			// "removed" with the abstraction as the old value.
			recordChange("set", abstraction, null);
		}
		if (getParentPane() != null) {
			getParentPane().addTool(this);
		}
		recordChange("removed", null, abstraction);
	}

	protected void recordChange(String propName, Object newValue,
			Object oldValue) {
		// The edit names this tool as its source and goes to the screen state, which makes the
		// change undoable.
		SheetChangeEdit changeEdit = UndoEditFactory.getInstance().createSheetEdit(this, propName, newValue, oldValue);
		screenState.postUndoableEdit(changeEdit);
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public void updateView() {
		super.updateView();
		((ScreenState)children.get("Screenstate")).repaintView();
	}

	public void elementChanged(Element2 element) {
	}

	protected void closeAllSheets() {
		// Works on a copy, because setAbstraction removes from the live list during the loop.
		ISheet[] allSheets = getSheets();
		// With three open sheets this makes three calls, each removing one sheet, and the list
		// ends empty.
		for (int i=0; i<allSheets.length; i++) {
			setAbstraction(allSheets[i].getAbstraction());		
		}
	}
}
