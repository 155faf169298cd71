package de.fenmedor.actions;

import de.fenmedor.AbstractComponent;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenuItem;

/**
 * Keeps registered actions keyed by their action command and resolves unknown keys containing a
 * dot to lazy delegates. Registration is deferred: each new key is refreshed on the next lookup,
 * not when it is registered.
 */
class ActionRegistry extends AbstractComponent implements IActionRegistry {

	private ComponentLookup componentFactory;

	private ActionMap registeredActions = new ActionMap();

	/**
	 * Lookups go through this alias, which refers to the same map that registerAction() writes into.
	 */
	private ActionMap lookupMap = registeredActions;

	private boolean dirty = false;

	private List pendingKeys = new ArrayList();

	/**
	 * Runs at the start of every lookup, so actions registered since the last lookup get
	 * refresh() called once before anyone can fetch them.
	 */
	private void flushPending() {
		if (dirty) {
			registerPending();
			dirty = false;
		}
	}

	private void registerPending() {
		for (String actionCmdKey : (List<String>) pendingKeys) {
			refresh(actionCmdKey);
		}
		// Cleared after the loop, so a key registered twice before a flush is refreshed twice.
		pendingKeys.clear();
	}

	@Override
	public void initialize() {
		super.initialize();
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
	}

	public void registerAction(IDecisiveAction action) {
		// The key comes from the action's own values, so the action configuration must have set
		// ACTION_COMMAND_KEY first. A second action with the same key replaces the first in the
		// map.
		String actionCmdKey = (String) action.getValue(Action.ACTION_COMMAND_KEY);
		registeredActions.put(actionCmdKey, action);
		dirty = true;
		pendingKeys.add(actionCmdKey);
	}

	public IDecisiveAction getAction(String cmdKey) {
		flushPending();
		IDecisiveAction action = (IDecisiveAction) lookupMap.get(cmdKey);
		// A key such as "comp.cmd" names a component that is not loaded yet. A delegate is
		// returned that loads "comp" when it is first really used. Keys without a dot fall through
		// to the beeping placeholder. A null cmdKey throws here.
		if (action == null && cmdKey.indexOf(".") >= 0) {
			action = new DecisiveActionDelegate(this, componentFactory, cmdKey);
		}
		if (action == null) {
			logger.info(I18N.get("Errors").getString("ActionRegistry.unknown.actioncmd.{0}", cmdKey));
			action = new BaseDecisiveAction(cmdKey) {
				public void actionPerformed(ActionEvent e) {
					Toolkit.getDefaultToolkit().beep();
				}
			};
		}
		return action;
	}

	public IDecisiveAction createAction(String cmdKey, Object... args) {
		IDecisiveAction action = getAction(cmdKey);
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "getAction({0}, {1})", new Object[] { cmdKey, Arrays.asList(args) });
		}
		return action.withArguments(args);
	}

	public JMenuItem createMenuItem(String menuItemID) {
		return lookupAction(menuItemID).asMenuItemView();
	}

	/**
	 * Unlike getAction, this loads the component at once and looks the key up again, so menu
	 * entries are built by the real action. If the component registers nothing, the result is the
	 * beeping placeholder.
	 */
	private IDecisiveAction lookupAction(String cmdKey) {
		flushPending();

		IDecisiveAction action = (IDecisiveAction) lookupMap.get(cmdKey);

		int dot = cmdKey.indexOf(".");

		if (action == null && dot >= 0) {
			String componentID = cmdKey.substring(0, dot);
			componentFactory.findComponent(componentID);
			action = (IDecisiveAction) lookupMap.get(cmdKey);
		}
		if (action == null) {
			logger.info(I18N.get("Errors").getString("ActionRegistry.unknown.actioncmd.{0}", cmdKey));
			action = new BaseDecisiveAction(cmdKey) {
				public void actionPerformed(ActionEvent e) {
					Toolkit.getDefaultToolkit().beep();
				}
			};
		}
		return action;
	}

	public void refreshAll() {
		Object[] keys = lookupMap.allKeys();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			refresh(key);
		}
	}

	/**
	 * An unregistered key gives a null action, and activate then throws NullPointerException.
	 */
	public void refresh(String executor) {
		IDecisiveAction action = (IDecisiveAction) lookupMap.get(executor);
		activate(action, executor);
	}

	public void refreshAction(IDecisiveAction action) {
		activate(action, action.getName());
	}

	/**
	 * The executor argument is not used. Only refresh() is called.
	 */
	private void activate(IDecisiveAction action, String executor) {
		action.refresh();
	}

}
