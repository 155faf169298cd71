/*
 * Acts as the central GUI component and wires together, in initialize, the child components it
 * looks up by key: action registry, component lookup, application frame, tool pane and context
 * manager. A context listener reacts to project, title and workstep changes; on a workstep change
 * it re-lays out the frame by the step's name and activates the new step. Repaints go through
 * repaintView, which setDirty can hold back: nested dirty sections collapse several requests into
 * one refresh. It also routes model elements to their detail tools through a resource bundle,
 * passes undoable edits on to registered listeners, and keeps a queue of runnables. The
 * constructor publishes the static instance, and most methods rely on fields that are null until
 * initialize has run.
 */
package de.fenmedor.gui;

import components.OpenStart;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.layout.ToolBarHolder;
import de.fenmedor.gui.layout.ToggleExplorersMenu;
import de.fenmedor.gui.swing.HelpPanel;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.bugs.BugReportSource;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextListener;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.ModelerSettings;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * The Screenstate holds and manages all 'global' GUI elements and classes.
 */
public class ScreenState extends AbstractComponent implements GuiContext
{
	/**
	 * Maps an element's concrete class name to the role name of its details tool; initialize loads
	 * it, and addModelElement cannot work before then.
	 */
	private static ResourceBundle detailsBundle;

	private final List undoableEditListeners = new ArrayList();

	private final ContextListener contextListener = new ModelAdapter()
	{
		@Override
		public void projectRenamed(final Project oldProject, final Project newProject)
		{
			// Moves the property listener from the old project's storage to the new one, so that
			// storage changes in the current project trigger repaints.
			if (oldProject != null)
				oldProject.getStorage().removePropertyChangeListener(null, propertyListener);
			if (newProject != null)
				newProject.getStorage().addPropertyChangeListener(propertyListener);
			repaintView();
		}

		@Override
		public void nameChanged(final String oldTitle, final String newTitle)
		{
			ScreenState.this.setWindowTitle(newTitle);
		}

		@Override
		public void worksteprenamed(final Workstep oldStep, final Workstep newStep)
		{
			logger.fine(oldStep + " --WS--> " + newStep);
			// The step name picks the layout: "Quantification" and "Causal_analysis" enable the
			// issues action and show the explorers if the model or Palo explorer setting is on;
			// "Simulation" follows the simcockpit setting; every other step hides the explorers.
			if ("Quantification".equals(newStep.getName()) || "Causal_analysis".equals(newStep.getName()))
			{
				showIssuesAction.setEnabled(true);
				applicationFrame.setExplorersShown(ModelerSettings.isShowModelExplorer() || ModelerSettings.isShowPaloDatabaseExplorer(), true);
				applicationFrame.applyLayout();
			}
			else if ("Simulation".equals(newStep.getName()))
			{
				showIssuesAction.setEnabled(false);
				applicationFrame.setExplorersShown(ModelerSettings.isShowSimcockpitExplorer(), false);
				applicationFrame.applyLayout();
			}
			else
			{
				showIssuesAction.setEnabled(false);
				applicationFrame.setExplorersShown(false, false);
				applicationFrame.applyLayout();
			}
			//Activate the (new) Workstep
			newStep.activate(ScreenState.this);
			repaintView();
		}
	};


	private static ScreenState2 instance;

	private WaitDialogThread waitDialog;

	private final List pendingRunnables = new ArrayList();

	/**
	 * Registered on both the tool pane and the application frame, so switching tools in either
	 * refreshes actions and the title menu.
	 */
	private final ChangeListener toolPaneListener = new ChangeListener()
	{
		public void stateChanged(final ChangeEvent event)
		{
			repaintView();
		}
	};


	public static ScreenState2 getInstance()
	{
		return instance;
	}


	public ScreenState()
	{
		// The instance is set at construction, before initialize, and the last constructed object
		// wins.
		instance = this;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// The children are found by fixed keys; if "ToolPane" is missing, the next line fails with
		// a NullPointerException.
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		applicationFrame = (IApplicationFrame) children.get("AppFrame");
		toolPane = (ToolScreen) children.get("ToolPane");
		toolPane.addSelectionListener(toolPaneListener);
		((ToolScreen) applicationFrame).addSelectionListener(toolPaneListener);
		detailsBundle = ResourceBundle.getBundle("de.fenmedor.gui.detailsrole");
		contextManager = (ContextManager2) children.get("ContextManager");
		// The current step is activated here directly, before the listener is added; the listener
		// handles only later workstep changes.
		contextManager.getCurrentWorkstep().activate(this);
		contextManager.addContextListener(contextListener);
		setSelectedTool(componentFactory.findTool(contextManager.getCurrentWorkstep().getToolRoleName()));

		// The new handler wraps the previously installed handler, which it receives as an
		// argument.
		LogConfigurator.setErrorHandler(new GuiErrorHandler(this, LogConfigurator.getErrorHandler()));
		// The action starts disabled; only the two analysis steps in the workstep listener enable
		// it.
		showIssuesAction.setEnabled(false);
		actionRegistry.registerAction(showIssuesAction);
		actionRegistry.registerAction(miniGuidanceAction);
		actionRegistry.registerAction(toggleMenuAction);
		actionRegistry.registerAction(showManualAction);
		actionRegistry.registerAction(showHelpAction);
		actionRegistry.registerAction(new ToggleExplorersMenu(actionRegistry));
	}

	public void setWindowTitle(final String title)
	{
		if (applicationFrame != null && applicationFrame.getFrame() != null)
			applicationFrame.getFrame().setTitle(title);
	}

	/**
	 * The innermost tool of the application frame's main area (the diagram tool behind its sheet
	 * pane). Null until initialize has found the frame; the menu built before that already asks
	 * the actions for their state.
	 */
	public SheetTool getToolPanel()
	{
		return applicationFrame == null ? null : applicationFrame.getInnermostTool();
	}

	public void showDiagram(final Diagram diagram)
	{
		componentFactory.findTool("DiagramTool").createSheetView(diagram);
	}

	public void setSelectedTool(final SheetTool sheet)
	{
		// The tools are compared by identity, so the pane is not reselected when the tool is
		// already current.
		if (toolPane.getCurrentTool() != sheet)
			toolPane.selectTool(sheet.getRole());
	}

	public void selectTool(final String s)
	{
		setSelectedTool(componentFactory.findTool(s));
	}

	public void addModelElement(final Element2 element)
	{
		SheetTool sheet;
		Object placeholder = null;

		String roleName;
		try
		{
			// The key is the concrete class name, so a subclass needs its own bundle entry. A
			// missing key becomes the RuntimeException below instead of a
			// MissingResourceException.
			roleName = detailsBundle.getString(element.getClass().getName());
		}
		catch (MissingResourceException ex)
		{
			roleName = null;
		}
		if (roleName == null)
			throw new RuntimeException("No details role for " + element);
		sheet = componentFactory.findTool(roleName);
		// If the tool yields no placeholder for the element, the method does nothing.
		placeholder = sheet.lookup(element);
		if (placeholder != null)
		{
			final SheetTool shown = toolPane.getCurrentTool();
			// The pane switches only if it has a page for this role; otherwise the sheet view is
			// created without changing the selected tool.
			if (this.toolPane.getTool(roleName) != null)
			{
				selectTool(roleName);
			}
			sheet.createSheetView(placeholder);
			// A tool that showed its sheet in a dialog (closed by now) leaves no page: the tool pane
			// goes back to the tool it showed before.
			if (shown != null && sheet.getPresentation() == null)
				setSelectedTool(shown);
		}
	}

	private final IDecisiveAction showManualAction = new AbstractDecisiveAction("Screenstate.showManual")
	{
		@Override
		public void actionPerformed(final ActionEvent event)
		{
			final String manualName = I18N.get("Glossary").getString("Manual");
			// The path is the working directory, then "doc", then the manual name from the
			// "Glossary" bundle; if launching fails, the error handler reports this path.
			final String manualDir = System.getProperty("user.dir") + File.separator + "doc" + File.separator + manualName;
			try
			{
				OpenStart.Launch(manualDir);
			}
			catch (final Exception ex)
			{
				LogConfigurator.getErrorHandler().printMessage("ScreenState.manualDir_{0}", new Object[]
				{ manualDir });
			}
		}
	};

	private final IDecisiveAction showHelpAction = new AbstractDecisiveAction("Screenstate.showHelp")
	{
		@Override
		public void actionPerformed(final ActionEvent event)
		{
			HelpPanel.getInstance().toggleVisible();
			((IApplicationFrame) componentFactory.findComponent("AppFrame")).getFrame().requestFocus();
		}
	};

	private final IDecisiveAction toggleMenuAction = new DecisiveMenu("Screenstate.showToggleMenu")
	{
		@Override
		public List buildItems(final Object[] args)
		{
			List items = new ArrayList();
			// The items are fetched from the registry by id each time the menu is built; the Palo
			// icon action is added only under a restricted licence.
			items.add(actionRegistry.getAction("Screenstate.showMiniGuidance"));
			items.add(actionRegistry.getAction("DiagramEditing.enableDisableAnnotations"));
			items.add(actionRegistry.getAction("DiagramEditing.enableDisableDescriptions"));
			items.add(actionRegistry.getAction("DiagramEditing.toggleArrowLabel"));
			items.add(null);
			items.add(actionRegistry.getAction("ToggleShowStatisticsDataAction.action"));
			if (LicenceStatus.isRestricted())
			{
				items.add(actionRegistry.getAction("OlapExplorerTool.showPaloIcon"));
			}
			return items;
		}
	};

	private final BaseAction showIssuesAction = new BaseAction("Screenstate.showIssues", ModelerSettings.isNavigatorVisible())
	{
		@Override
		public void actionPerformed(final ActionEvent event)
		{
			super.actionPerformed(event);

			final IApplicationFrame frame = getApplicationFrame();
			// The frame's issues flag is toggled and then set to the selected state the action has
			// after super.actionPerformed, so the pane follows the action.
			frame.setIssuesEnabled(!frame.isIssuesEnabled()); //Toggle
			applicationFrame.setIssuesEnabled(isSelected());

			applicationFrame.applyLayout();
		}
	};

	private final BaseAction miniGuidanceAction = new BaseAction("Screenstate.showMiniGuidance", ModelerSettings.isShowMiniGuidance())
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			super.actionPerformed(event);

			final IApplicationFrame frame = getApplicationFrame();
			// After toggling the mini guidance, the selection of every tool page is cleared; the
			// (Object) cast picks the Object overload of select.
			frame.setMiniGuidanceVisible(!frame.isMiniGuidanceVisible()); // Toggle
			//Clear the selection of every tool.
			final String[] names = toolPane.getPageNames();
			for (int i = 0; i < names.length; i++)
			{
				toolPane.getTool(names[i]).select((Object) null);
			}

		}
	};

	public void addUndoableEditListener(final UndoableEditListener l)
	{
		undoableEditListeners.add(l);
	}

	public void postUndoableEdit(final UndoableEdit e)
	{
		logger.finer("screenstate: fire undoable edit = " + e);
		// Firing works on a snapshot, so listeners added during firing are not called this round.
		// A Throwable from one listener is reported to the error handler, and the remaining
		// listeners are still called.
		final Object[] listeners = undoableEditListeners.toArray();
		final UndoableEditEvent evt = new UndoableEditEvent(this, e);
		for (int i = 0; i < listeners.length; ++i)
		{
			final UndoableEditListener l = (UndoableEditListener) listeners[i];
			logger.log(Level.FINEST, "Listener No 1 " + l);
			try
			{
				l.undoableEditHappened((evt));
			}
			catch (final Throwable t)
			{
				LogConfigurator.getErrorHandler().systemError("Error.in.PropertyChangeListener_{0}", new Object[]
				{ t }, t);
			}
		}
	}

	public IApplicationFrame getApplicationFrame()
	{
		return applicationFrame;
	}




	private final PropertyChangeListener propertyListener = new PropertyChangeListener()
	{
		public void propertyChange(final PropertyChangeEvent event)
		{
			repaintView();
		}
	};

	private IApplicationFrame applicationFrame;

	/**
	 * Counts the open setDirty(true) calls, while repaintView only records a request as long as
	 * this is above zero. For example, after two true calls, repaint requests only set
	 * updatePending; the first false call leaves depth 1, and the second reaches 0 and repaints
	 * once. Calls must pair: an extra false call leaves the depth below zero, and then repaintView
	 * never refreshes.
	 */
	private int updateDepth;

	private boolean updatePending;

	private IActionRegistry actionRegistry;

	private ToolBarHolder toolBar;

	private ToolScreen toolPane;

	private ConfirmDialog dialogHandler;

	private ComponentLookup componentFactory;

	private ContextManager2 contextManager;

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	private static final UndoableEditListener[] NO_LISTENERS = new UndoableEditListener[0];

	public void addSelectionListener(final ChangeListener l)
	{
		// Always throws.
		throw new RuntimeException("nyi");
	}

	public void setDirty(final boolean dirty)
	{
		if (dirty)
		{
			updateDepth++;
		}
		else
		{
			if ((--updateDepth == 0) && updatePending)
				repaintView();
		}
	}

	public ValidatorService getValidator()
	{
		return (ValidatorService) componentFactory.findComponent("Validators");
	}

	public void repaintView()
	{
		if (updateDepth != 0)
		{
			updatePending = true;
		}
		else
		{
			updatePending = false;
			// This refreshes the enabled state of every registered action first and then the
			// frame's title menu; getApplicationFrame returns null before initialize.
			getActionRegistry().refreshAll();
			getApplicationFrame().refreshTitleMenu();
		}
	}

	public IActionRegistry getActionRegistry()
	{
		return actionRegistry;
	}

	public ComponentLookup getMethods()
	{
		return componentFactory;
	}

	public void setSelection(final Object o)
	{
		// Returns quietly while the frame is not yet known, so early menu or selection calls do
		// not fail.
		final SheetTool panel = getToolPanel();
		if (panel != null)
			panel.setSelection(o);
	}

	public Object getSelection()
	{
		final SheetTool panel = getToolPanel();
		if (panel == null)
			return null;
		return panel.getSelection();
	}

	public void setWaitDialog(final WaitDialogThread waitDialog)
	{
		this.waitDialog = waitDialog;
	}

	public WaitDialogThread getWaitDialog()
	{
		return waitDialog;
	}

	public ContextManager2 getModel()
	{
		return contextManager;
	}

	public ConfirmDialog getDialogHandler()
	{
		// Created lazily on first use and then reused, with the "BugReport" component passed to
		// the dialog factory.
		if (dialogHandler == null)
		{
			final BugReportSource bugReportSource = (BugReportSource) componentFactory.findComponent("BugReport");
			dialogHandler = new DialogFactory(bugReportSource, this);
		}
		return dialogHandler;
	}

	public ToolBarHolder getLayoutState()
	{
		if (toolBar == null)
		{
			// Looked up once on first access and cached afterwards.
			toolBar = (ToolBarHolder) componentFactory.findComponent("ToolBar");
		}
		return toolBar;
	}


	public void runPendingRunnables()
	{
		try
		{

			// The runnables run in the order they were added. If one throws, the Throwable is
			// swallowed and the runnables after it do not run.
			for (final Iterator it = this.pendingRunnables.iterator(); it.hasNext();)
			{
				((Runnable) it.next()).run();

			}
		}
		catch (final Throwable t)
		{
		}
		finally
		{
			// Clearing in finally empties the queue whether or not a runnable threw.
			this.pendingRunnables.clear();
		}

	}

	public void clearPendingRunnables()
	{
		this.pendingRunnables.clear();
	}

	public void addPendingRunnable(final Runnable r)
	{
		// Queued runnables wait until runPendingRunnables runs them or clearPendingRunnables
		// discards them.
		this.pendingRunnables.add(r);
	}


}
