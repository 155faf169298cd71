/*
 * Shows a property sheet for an arrow in the diagram. An action registered under
 * "ArrowProperties.open" takes its first argument or, failing that, the current screen selection,
 * and passes it on to createSheetView. initialize must run first, because it fetches the screen
 * state and the action registry from the children map, and both the action and the sheets use
 * them. instantiateSheet picks a derived-arrow sheet when the arrow's interaction has type
 * "derived" and a plain one otherwise. getTitle shows the arrow's from and to properties only when
 * the sheet is an ArrowPropertiesControl.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * ArrowPropertiesTool presents a PropertySheet for a selected arrow.
 */
public class ArrowPropertiesTool extends AbstractSingleSheetTool
{
	/**
	 * Fetched from the children map under "Screenstate" in initialize; the open action falls back
	 * to its selection, and every sheet is built with it.
	 */
	protected ScreenState screenState2;
	private  IActionRegistry actionRegistry;

	private final IDecisiveAction openAction = new AbstractDecisiveAction("ArrowProperties.open")
	{
		public void actionPerformed(ActionEvent e)
		{
			// An explicit first argument wins; the current screen selection is used only when that
			// argument is null.
			Object selection = getArgument(0);

			if (selection == null)
				selection = screenState2.getSelection();

			logger.log(Level.FINE, "in OPEN_ACTION ({0})", selection);

			Object o = null;

			if ((o = lookup(selection)) != null)
				createSheetView(o);
		}
	};

	public void initialize()
	{
		super.initialize();

		screenState2 = (ScreenState) children.get("Screenstate");

		registerOpenAction();
	}

	private void registerOpenAction()
	{
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		openAction.putValue("ActionCommandKey", "ArrowProperties.open");
		actionRegistry.registerAction(openAction);
	}

	/**
	 * Identity mapping, so any non-null selection opens a sheet; instantiateSheet then casts it to
	 * Arrow.
	 */
	public Object lookup(Object abstraction)
	{
		return abstraction;
	}

	public String getTitle()
	{
		// The title depends on the concrete sheet type chosen in instantiateSheet, not on the arrow
		// itself.
		Element2 abstraction = (Element2) currentSheet.getAbstraction();

		if (currentSheet instanceof ArrowPropertiesControl)
		{
			String from = abstraction.getProperty("from").toString();
			String to = abstraction.getProperty("to").toString();
			return I18N.get("GUI").getString("ArrowPropertiesTool.title_for_{0}", from + " --> " + to);
		}
		else
		{
			return I18N.get("GUI").getString("ArrowPropertiesTool.derived");
		}
	}

	protected ISheet instantiateSheet(Object abstraction)
	{
		Arrow arrow = (Arrow) abstraction;
		ISheet sheet = null;
		
		// The arrow's ref is cast to Interaction; only type "derived" picks the derived-arrow
		// sheet.
		if (arrow != null && "derived".equals(((Interaction)arrow.getRef()).getType()))
		{
			sheet = new DerivedArrowPropertiesControl(this, screenState2);
		}
		else
		{
			sheet = new ArrowPropertiesControl(this, screenState2);
		}
		
		sheet.setAbstraction(abstraction);
		return sheet;
	}
}
