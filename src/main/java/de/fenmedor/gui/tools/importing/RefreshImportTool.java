/*
 * Registers a single action that opens a RefreshImportControl sheet bound to the current scenario.
 * lookup ignores its argument and returns the scenario from the context manager, so the action
 * opens nothing only when there is no scenario. Each sheet is built with the factor value importer
 * from the component factory and with the screen state.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

/**
 * Tool that opens a {@link RefreshImportControl} for the current scenario.
 * 
 */
public class RefreshImportTool extends AbstractSingleSheetTool implements ImportTool
{

	private IActionRegistry actionRegistry;

	protected ContextManager2 contextManager;

	/** Open a refresh import control to run the import. */
	private IDecisiveAction openAction = new AbstractDecisiveAction("RefreshImportTool.open")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// lookup does not use its argument, so null is passed.
			Object obj = lookup(null);

			if (obj != null) { createSheetView(obj); }
		}

	};

	@Override
	public Object lookup(Object object)
	{
		// The scenario is read on each call, so each opening uses the scenario that is current at
		// that moment.
		return contextManager.getScenario();
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Set before registerActions, because the open action calls lookup, which reads this
		// field.
		contextManager = (ContextManager2) children.get("ContextManager");
		registerActions();
	}

	/**
	 * register actions at the action registry.
	 */
	private void registerActions()
	{
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		actionRegistry.registerAction(openAction);
	}

	@Override
	protected ISheet instantiateSheet(Object abstraction)
	{
		ComponentLookup componentFactory = (ComponentLookup) children.get("ComponentFactory");
		ISheet newSheet =
			new RefreshImportControl(this, (FactorValueImporter) componentFactory
				.findComponent("FactorValueImporter"), (ScreenState2) children.get("Screenstate"));
		newSheet.setAbstraction(abstraction);
		return newSheet;
	}

	@Override
	public String getTitle()
	{
		// The title follows the open action's name, so both show the same text.
		return openAction.getName();
	}
}
