/*
 * Registers actions that open import wizards on CSV, SQL and XLS data containers of the current
 * scenario's exchange, and builds the menus that list those containers. The open-new actions reuse
 * an unmodified container of the requested type, or create one, inside an undo transaction.
 * createSheetView then makes a GeneralImportControl sheet for the container and runs its wizard
 * steps through the screen state's dialog handler. The menu builders list existing modified
 * containers, rename each to a unique generated name inside an undo transaction, and append the
 * matching open-new action. initialize must run before any action fires, since it fetches the
 * context manager and action registry from the children map.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.LicenceStatus;
import de.fenmedor.OsFlags;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Import tool is the public interface to all
 * import menu entries. There are only actions,
 * that should be visible for other components
 * of Fenmedor.
 * 
 */
class GeneralImportTool extends AbstractSingleSheetTool implements ImportToolContract
{

	/**
	 * Fetched from children in registerActions; the menu actions look up other tools' actions here
	 * when they run.
	 */
	private IActionRegistry actionRegistry;

	/**
	 * Set in initialize; each action reads the current scenario from it when it runs, not when it
	 * is registered.
	 */
	protected ContextManager2 contextManager;

	/** Open a general import control to run the import. */
	private IDecisiveAction openAction = new AbstractDecisiveAction("GeneralImportTool.open")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The first action argument is the container; lookup passes it on only if it is an
			// IData, so any other argument opens nothing.
			Object o = getArgument(0);
			Object obj = lookup(o);
			if (obj != null) { createSheetView(obj); }
		}

	};

	private IDecisiveAction openNewCsvAction = new AbstractDecisiveAction(
		"GeneralImportTool.openNewCSV")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The transaction wraps findOrCreateData because that call may create a new container
			// in the exchange; end runs in finally whether or not the lookup failed.
			UndoTransaction transaction =
				contextManager.getScenario().getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.importCSV"), true);
			IData obj = null;
			try
			{
				// If the lookup throws, obj stays null, so the check below skips opening the
				// wizard.
				obj = findOrCreateData("csv");
			}
			catch (Throwable t)
			{
				transaction.rollback(t, "GeneralImportTool.openNewCSV");
			}
			finally
			{
				transaction.end();
			}

			// A failed lookup has been reported by the rollback; no wizard opens then.
			if (obj != null) { createSheetView(obj); }
		}

	};

	private IDecisiveAction openNewSqlAction = new AbstractDecisiveAction(
		"GeneralImportTool.openNewSQL")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Same flow as the CSV action, with the SQL container type and its own undo label.
			UndoTransaction transaction =
				contextManager.getScenario().getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.importSQL"), true);
			IData obj = null;
			try
			{
				obj = findOrCreateData("sql");
			}
			catch (Throwable t)
			{
				transaction.rollback(t, "GeneralImportTool.openNewSQL");
			}
			finally
			{
				transaction.end();
			}

			if (obj != null) { createSheetView(obj); }
		}

	};

	private IDecisiveAction openNewXlsAction = new AbstractDecisiveAction(
		"GeneralImportTool.openNewXLS")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Same flow as the CSV action, with the XLS container type and its own undo label.
			UndoTransaction transaction =
				contextManager.getScenario().getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.importXLS"), true);
			IData obj = null;
			try
			{
				obj = findOrCreateData("xls");
			}
			catch (Throwable t)
			{
				transaction.rollback(t, "GeneralImportTool.openNewXLS");
			}
			finally
			{
				transaction.end();
			}

			if (obj != null) { createSheetView(obj); }
		}

	};

	private IDecisiveAction openNewXlsDataRecordAction = new AbstractDecisiveAction(
		"GeneralImportTool.openNewXLSDataRecord")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			XLSData xls = null;
			// An XLSData argument, as passed by the entries of the record menu, is used as it is;
			// without one, an XLS container is found or created inside an undo transaction.
			Object obj = getArgument(0);
			if (obj instanceof XLSData)
			{
				xls = (XLSData) obj;
			}
			else
			{
				UndoTransaction transaction =
					contextManager.getScenario().getStorage().createEdit(
						I18N.get("Undo").getString("UndoableEdit.openNewXLSDataRecord"), true);
				try
				{
					xls = (XLSData) findOrCreateData("xls");
				}
				catch (Throwable t)
				{
					transaction.rollback(t, "GeneralImportTool.openNewXLSDataRecord");
				}
				finally
				{
					transaction.end();
				}
			}
			// The container is adjusted before openDataRecordSheet builds the record wizard steps,
			// so those steps are created after the matrix and sort flag are set.
			String matrix = xls.getMatrix();
			if (matrix == null || "".equals(matrix)) xls.setMatrix("0");
			xls.setSorted(false);

			openDataRecordSheet(xls);
		}

	};

	private IDecisiveAction showCsvDataAction = new DecisiveMenu("GeneralImportTool.showCSVData")
	{

		@Override
		public List buildItems(Object[] e)
		{
			// The second argument names the open-new action that collectImportActions appends as
			// the last entry of this menu.
			return collectImportActions(CSVData.class, "GeneralImportTool.openNewCSV");
		}
	};

	private IDecisiveAction showSqlDataAction = new DecisiveMenu("GeneralImportTool.showSQLData")
	{

		@Override
		public List buildItems(Object[] e)
		{
			return collectImportActions(SQLData.class, "GeneralImportTool.openNewSQL");
		}
	};

	private IDecisiveAction showXlsDataAction = new DecisiveMenu("GeneralImportTool.showXLSData")
	{

		@Override
		public List buildItems(Object[] e)
		{
			return collectImportActions(XLSData.class, "GeneralImportTool.openNewXLS");
		}
	};

	private IDecisiveAction showXlsDataRecordAction = new DecisiveMenu(
		"GeneralImportTool.showXLSDataRecord")
	{

		@Override
		public List buildItems(Object[] e)
		{
			// Lists XLS containers flagged for records, which collectImportActions skips, so an
			// XLS container appears in at most one of the two menus.
			return collectDataRecordActions(XLSData.class);
		}
	};

	private IDecisiveAction showIDataAction = new AbstractDecisiveAction("GeneralImportTool.showIData")
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Argument 0 must be the clicked JComponent; the popup is placed at its parent's x and
			// y, which show reads in the button's own coordinate space.
			JComponent button = (JComponent) getArgument(0);
			Rectangle buttonBounds = button.getParent().getBounds();

			JPopupMenu menu = new JPopupMenu();

			IDecisiveAction showCsvDataAction =
				actionRegistry.getAction("GeneralImportTool.showCSVData");
			IDecisiveAction showSqlDataAction =
				actionRegistry.getAction("GeneralImportTool.showSQLData");
			IDecisiveAction showXlsDataAction =
				actionRegistry.getAction("GeneralImportTool.showXLSData");

			IDecisiveAction showCsvDataActionCopy = showCsvDataAction.copy();
			IDecisiveAction showSqlDataActionCopy = showSqlDataAction.copy();
			IDecisiveAction showXlsDataActionCopy = showXlsDataAction.copy();

			menu.add(showCsvDataActionCopy.asMenuItem());
			menu.add(showSqlDataActionCopy.asMenuItem());
			menu.add(showXlsDataActionCopy.asMenuItem());

			menu.show(button, buttonBounds.x, buttonBounds.y);

		}
	};

	private IDecisiveAction showAllImportsAction = new DecisiveMenu(
		"GeneralImportTool.showAllImports")
	{

		@Override
		public List buildItems(Object[] e)
		{
			// A null item is added between groups, in the same way collectImportActions adds one
			// before its open-new entry.
			ArrayList menuItems = new ArrayList();

			// The fields are added directly rather than through the registry, which holds these
			// same instances after registerActions.
			menuItems.add(showCsvDataAction);
			menuItems.add(showSqlDataAction);
			menuItems.add(showXlsDataAction);
			menuItems.add(showXlsDataRecordAction);

			IDecisiveAction subsystemsImport =
				actionRegistry.getAction("MindMapExchangeTool.import");
			// The subsystem import is disabled on the registered action itself in the demo
			// version, and in the starter version once the project has more than 20 calculation
			// elements; e.g. 21 elements disables it, while 20 leaves it as it was.
			if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion()))
			{
				subsystemsImport.setEnabled(false);
			}
			else if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion()))
			{
				ContextManager2 cm2 = (ContextManager2) children.get("ContextManager");
				List factorElements = ProjectElements.getCalculationElements(cm2.getProject());
				logger.log(Level.FINE, "GeneralImpactTool:factors size = " + factorElements.size());
				if (factorElements.size() > 20)
				{
					subsystemsImport.setEnabled(false);
				}
			}

			menuItems.add(subsystemsImport);
			// The PM exchange import is offered only on Unix-like systems, after a separator.
			if (OsFlags.isUnixLike)
			{
				menuItems.add(null);
				menuItems.add(actionRegistry.getAction("PMExchangeTool.import"));
			}

			// When the licence is restricted, the OLAP explorer database import is appended after
			// another separator.
			if (LicenceStatus.isRestricted())
			{
				IDecisiveAction olapexplorerImport =
					actionRegistry.getAction("OlapExplorerTool.importDatabase");

				menuItems.add(null);
				menuItems.add(olapexplorerImport);
			}

			return menuItems;
		}

		@Override
		public void refresh()
		{
			// Unlike buildItems, every branch sets the state explicitly, so in the starter version
			// the menu is switched back on when the element count drops from 21 to 20.
			if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion()))
			{
				setEnabled(false);
			}
			else if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion()))
			{
				ContextManager2 cm2 = (ContextManager2) children.get("ContextManager");
				List factorElements = ProjectElements.getCalculationElements(cm2.getProject());
				logger.log(Level.FINE, "FactorImpactTool:factors size = " + factorElements.size());
				if (factorElements.size() > 20)
				{
					setEnabled(false);
				}
				else setEnabled(true);
			}
			else setEnabled(true);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);

		}

	};

	/**
	 * Open a new window for assigning the fields of the imported data-table to
	 * the corresponding fields in fenmedor.
	 * 
	 * @param o dataRecord that has to be assigned
	 */
	private void openDataRecordSheet(IData o)
	{
		// createSheet is used here instead of createSheetView, so the record steps run in place of
		// the general import steps.
		ISheet sheet = createSheet(o);
		if (sheet != null)
		{
			sheet.activate();
			WizardStep[] wsDatarecord =
				((GeneralImportControl) sheet).getDescriptorsForDataRecord();

			// Relies on getDescriptorsForDataRecord having returned its two XLS steps; for data that
			// is not XLS it returns null.
			final DataRecordImportPanel impPanel =
				((DataRecordImportStep) wsDatarecord[1]).getImportControl();

			// When the wizard's action runs, it calls save on the panel of the data record step,
			// the step at index 1.
			WizardAction okAction = new WizardAction()
			{

				public void perform(int commandArg)
				{
					impPanel.save();
				}

			};

			screenState.getDialogHandler().runWizard(wsDatarecord, this.getTitle(), okAction,
				screenState, false);

			setAbstraction(o);

		}
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Both fields must be set before any registered action fires, because the actions read the
		// context manager and look up actions in the registry.
		contextManager = (ContextManager2) children.get("ContextManager");
		registerActions();
	}

	/**
	 * register actions at the action registry.
	 */
	private void registerActions()
	{
		// Every action field is registered here; actions looked up by name elsewhere, such as
		// GeneralImportTool.open in collectImportActions, depend on this.
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		actionRegistry.registerAction(openAction);
		actionRegistry.registerAction(openNewCsvAction);
		actionRegistry.registerAction(openNewSqlAction);
		actionRegistry.registerAction(openNewXlsAction);
		actionRegistry.registerAction(showCsvDataAction);
		actionRegistry.registerAction(showSqlDataAction);
		actionRegistry.registerAction(showXlsDataAction);
		actionRegistry.registerAction(showIDataAction);
		actionRegistry.registerAction(showAllImportsAction);
		actionRegistry.registerAction(openNewXlsDataRecordAction);
		actionRegistry.registerAction(showXlsDataRecordAction);

	}

	/**
	 * Find existing data and return it, otherwise create and
	 * return new IData.
	 * 
	 * @param type type of data container
	 * @return data container
	 */
	private IData findOrCreateData(String type)
	{
		IData data = null;
		Class clas = null;
		// Any type other than "csv" or "sql" is treated as XLS.
		if ("csv".equals(type))
			clas = CSVData.class;
		else if ("sql".equals(type))
			clas = SQLData.class;
		else clas = XLSData.class;

		Exchange exchange = contextManager.getScenario().getExchange();
		// Only the first unmodified container of the class is reused; e.g. with a modified and
		// then an unmodified CSV container, the second one is returned and no new container is
		// created.
		for (IData p : (List<IData>) exchange.getElementsByClass(clas))
		{
			boolean modified;
			if ("csv".equals(type))
			{
				modified = ((CSVData) p).hasBeenModified();
			}
			else if ("sql".equals(type))
			{
				modified = ((SQLData) p).hasBeenModified();
			}
			else
			{
				modified = ((XLSData) p).hasBeenModified();
			}
			if (!modified)
			{
				// no changes, i am valid
				data = p;
				break;
			}
		}
		if (null == data)
		{
			// no unmodified container found, create a new one
			data = EditingUtilities.createData(exchange, type);
		}
		// The reference is cleared on reused and new containers alike; collectImportActions lists
		// only containers whose reference is null.
		data.setRef(null);
		return data;
	}

	@Override
	public Object lookup(Object o)
	{
		// Passes any IData through unchanged; anything else, including null, yields null, so the
		// open action does nothing.
		return ((o != null) && (o instanceof IData)) ? o : null;
	}

	@Override
	protected ISheet instantiateSheet(Object abstraction)
	{
		// Each sheet gets the screen state and component factory from the children map; setting
		// the abstraction right away registers the sheet's listener on the container.
		ScreenState2 screenState = (ScreenState2) children.get("Screenstate");
		ISheet newSheet =
			new GeneralImportControl(screenState, (ComponentLookup) children
				.get("ComponentFactory"), this);
		newSheet.setAbstraction(abstraction);
		return newSheet;
	}

	/**
	 * Get a list of actions to import the different data containers.
	 * 
	 * @param dataClass type of data container
	 * @param actionName name of the action to open this data container
	 * @return list of actions
	 */
	private List collectImportActions(Class dataClass, String actionName)
	{
		List menuItems = new ArrayList();
		// the exchange made on first use is no renaming, so it is fetched before the transaction
		Exchange exchange = contextManager.getScenario().getExchange();
		UndoTransaction undoTransaction =
			contextManager.getScenario().getStorage().createEdit(
				I18N.get("Undo").getString("UndoableEdit.GeneralImportTool.autoIDataRenaming"),
				true);
		try
		{
			List<IData> findings = exchange.getElementsByClass(dataClass);
			for (IData data : findings)
			{
				// Only modified containers with no reference are listed, and XLS containers meant
				// for records are left to the record menu. Each listed container has its name
				// cleared before getUniqueName is asked for a free name based on generateName, and
				// the menu entry shows the result.
				if (isDataModified(data) && data.getRef() == null)
				{
					if (data instanceof XLSData && ((XLSData) data).isForRecord()) continue;
					IDecisiveAction action =
						actionRegistry.getAction("GeneralImportTool.open").withArguments(
							new Object[] { data });
					data.setName("");
					data.setName(exchange.getUniqueName(data.generateName()));
					action.setName(data.getName());
					menuItems.add(action.asMenuItem());
				}
			}
			// A null separator is added only when at least one container was listed, and the
			// open-new action comes last; e.g. two listed CSV containers give four entries: two
			// containers, a null and the open-new action.
			if (!menuItems.isEmpty()) menuItems.add(null);
			menuItems.add(actionRegistry.getAction(actionName).copy().asMenuItem());
		}
		catch (Throwable t)
		{
			// A failure rolls back the renames made so far, and the list built up to that point is
			// still returned.
			undoTransaction.rollback(t, null);
		}
		finally
		{
			undoTransaction.end();
		}

		return menuItems;
	}

	/**
	 * Get a list of actions to import data records.
	 * 
	 * @param dataClass type of data records
	 * @return list of actions
	 */
	private List collectDataRecordActions(Class dataClass)
	{
		String actionName = "GeneralImportTool.openNewXLSDataRecord";
		List menuItems = new ArrayList();
		Exchange exchange = contextManager.getScenario().getExchange();
		UndoTransaction undoTransaction =
			contextManager.getScenario().getStorage().createEdit(
				I18N.get("Undo").getString("UndoableEdit.GeneralImportTool.autoIDataRenaming"),
				true);
		try
		{
			XLSData xls;
			// Unlike collectImportActions, this lists record containers regardless of their
			// modified flag or reference.
			List findings = exchange.getElementsByClass(dataClass);
			for (Object o : findings)
			{
				if (o instanceof XLSData)
				{
					xls = (XLSData) o;
					if (xls.isForRecord())
					{
						IDecisiveAction action =
							actionRegistry.getAction("GeneralImportTool.openNewXLSDataRecord")
								.withArguments(new Object[] { xls });
						xls.setName("");
						xls.setName(exchange.getUniqueName(xls.generateName()));
						action.setName(xls.getName());
						menuItems.add(action.asMenuItem());
					}
				}

			}
			if (!menuItems.isEmpty()) menuItems.add(null);
			menuItems.add(actionRegistry.getAction(actionName).copy().asMenuItem());
		}
		catch (Throwable t)
		{
			undoTransaction.rollback(t, null);
		}
		finally
		{
			undoTransaction.end();
		}

		return menuItems;
	}

	/**
	 * This method determines whether the data was modified.
	 * 
	 * @param data the IData to be checked
	 * @return true if the data was modified
	 */
	private boolean isDataModified(IData data)
	{
		return data.hasBeenModified();
	}

	@Override
	public String getTitle()
	{
		return I18N.get("GUI").getString("ImportTool.windowTitle");
	}

	/**
	 * After creating the sheet, the sheet is shown in an import wizard with the
	 * steps from {@link GeneralImportControl#getDescriptors()}. When the wizard
	 * action runs, an open SQL connection of the active sheet is closed.
	 */
	@Override
	public final ISheet createSheetView(Object data)
	{
		// createSheet may return null, in which case no wizard runs and null is returned.
		ISheet sheet = createSheet(data);
		if (sheet != null)
		{
			sheet.activate();
			WizardAction okAction = new WizardAction()
			{

				public void perform(int commandArg)
				{
					// The container is read from the active sheet at the moment the action runs,
					// not from the data argument of this call.
					if (getActiveSheet() != null && getActiveSheet().getAbstraction() != null)
					{
						IData data = (IData) getActiveSheet().getAbstraction();
						if (data instanceof SQLData)
						{
							try
							{
								((SQLData) data).closeConnection();
							}
							catch (SQLException e)
							{
								// A failed close is only logged; the wizard action does not pass
								// the exception on.
								logger.info(I18N.get("Errors")
									.getString("SQLData.couldnotclose"));
							}
						}
					}
				}

			};
			screenState.getDialogHandler().runWizard(((GeneralImportControl) sheet).getDescriptors(),
				this.getTitle(), okAction, screenState, false);

			setAbstraction(data);
		}
		return sheet;

	}

}
