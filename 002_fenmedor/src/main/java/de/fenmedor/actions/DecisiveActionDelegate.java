/*
 * Defers creating a real action until it is needed. The delegate is configured from ActionConfig
 * like any action, but keeps values and listeners in local collections while no target exists. The
 * first call that needs real behaviour runs initTarget(), which loads the component named by the
 * command prefix, fetches the real action from the registry and replays the stored values and
 * listeners onto it. Some methods, such as getButton(), createMenuItem(), createMenuEntry() and
 * part of getValue(), answer without loading so that the UI can be built cheaply.
 */
package de.fenmedor.actions;

import de.fenmedor.gui.swing.ActionButton;
import de.fenmedor.gui.swing.ActionCheckBox;
import de.fenmedor.gui.swing.TextMenuItem;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentFactory;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Stands in for an action whose component is loaded lazily; the real action
 * is resolved from the registry on first use.
 */
public class DecisiveActionDelegate implements IDecisiveAction {

	private String buttonType;

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private IDecisiveAction target = null;

	private IActionRegistry registry = null;

	private ComponentFactory componentFactory = null;

	private String actionCmd = null;

	/**
	 * Holds putValue() calls made before the target exists, including those made by
	 * ActionConfig.configure() in the constructor.
	 */
	private final Map pendingValues = new HashMap();

	/**
	 * Holds listeners registered before the target exists; initTarget() adds them to the target.
	 */
	private final List pendingListeners = new ArrayList();

	/**
	 * Because target is still null here, everything configure() puts goes into pendingValues
	 * rather than to a real action.
	 */
	public DecisiveActionDelegate(IActionRegistry registry, ComponentFactory componentFactory, String cmdKey) {
		super();
		this.registry = registry;
		this.componentFactory = componentFactory;
		this.actionCmd = cmdKey;
		ActionConfig.configure(cmdKey, this);
		buttonType = ActionConfig.getType(cmdKey);
	}

	/**
	 * The component ID is the text before the first dot of the command. For example, "map.zoomIn"
	 * loads component "map", so the command must contain a dot. If the registry still returns a
	 * delegate, loading did not register the real action, and the target is reset to null. Any
	 * failure is caught and only logged.
	 */
	private void initTarget() {
		if (target == null) {
			String componentID = actionCmd.substring(0, actionCmd.indexOf("."));
			try {
				componentFactory.loadComponent(componentID);
				target = registry.getAction(actionCmd);
				if (target instanceof DecisiveActionDelegate) {
					target = null;
					throw new RuntimeException("recursive init, actionCmd=" + actionCmd);
				}
			} catch (Throwable ex) {
				logger.log(Level.WARNING, I18N.get("Errors").getString(
						"DecisiveActionDelegate.unknown.component.in.actioncmd.{0}", actionCmd), ex);
			}
			logger.finest("init delegate " + target);
			logger.log(Level.FINEST, "init delegate {0}", target);
			for (Iterator iter = pendingValues.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				logger.log(Level.FINEST, "Entry: {0}", entry);
				target.putValue((String) entry.getKey(), entry.getValue());
			}
			for (Iterator iter = pendingListeners.iterator(); iter.hasNext();) {
				PropertyChangeListener listener = (PropertyChangeListener) iter.next();
				target.addPropertyChangeListener(listener);
			}
			pendingValues.clear();
		}
	}

	public void actionPerformed(ActionEvent e) {
		initTarget();
		target.actionPerformed(e);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (target == null) {
			pendingListeners.add(listener);
		} else {
			target.addPropertyChangeListener(listener);
		}
	}

	/**
	 * Without a target, a "default" or "toggle" type builds a button around this delegate without
	 * loading the component. Any other type forces loading.
	 */
	public AbstractButton getButton() {
		if (target == null) {
			if (buttonType.equals("default")) {
				AbstractButton btn = new ActionButton(this);
				btn.setText(null);
				return btn;
			} else if (buttonType.equals("toggle")) {
				AbstractButton btn = new JToggleButton(this);
				btn.setText(null);
				return btn;
			}
		}
		initTarget();
		return target.getButton();
	}

	public JMenuItem createMenuItem() {
		if (target == null) {
			if (buttonType.equals("default")) {
				// Only the toggle type produces a checkbox item here.
				return new TextMenuItem(this);
			} else if (buttonType.equals("toggle")) {
				return new ActionCheckBox(this);
			}
		}
		initTarget();
		return target.createMenuItem();
	}

	/**
	 * Unlike createMenuItem(), the default branch also attaches the configured accelerator through
	 * ActionConfig.addKeyStrokes().
	 */
	public JMenuItem createMenuEntry() {
		if (target == null) {
			if (buttonType.equals("default")) {
				return createDefaultMenuItem();
			} else if (buttonType.equals("toggle")) {
				return new ActionCheckBox(this);
			}
		}
		initTarget();
		return target.createMenuEntry();
	}

	private JMenuItem createDefaultMenuItem() {
		JMenuItem item = new TextMenuItem(this);
		ActionConfig.addKeyStrokes(item, this);
		return item;
	}

	public IDecisiveAction copy() {
		initTarget();
		return target.copy();
	}

	public IDecisiveAction copyWithArgs(Object[] args) {
		initTarget();
		return target.withArguments(args);
	}

	public void refreshState() {
		// do nothing. Wait for the real refresh until 
		// target is calling the method.
	}

	public Object getArg(int no) {
		return target.getArg(no);
	}

	/**
	 * Stored pending values win. The five standard display keys below answer null so that building
	 * a component does not trigger loading; any other key loads the target.
	 */
	public Object getValue(String key) {
		if (target == null) {
			Object value = pendingValues.get(key);
			if (value != null) {
				return value;
			}

			// Properties answered with null without resolving the target
			if (Action.MNEMONIC_KEY.equals(key)) {
				return null;
			}
			if (Action.ACCELERATOR_KEY.equals(key)) {
				return null;
			}
			if (Action.SHORT_DESCRIPTION.equals(key)) {
				return null;
			}
			if (Action.SMALL_ICON.equals(key)) {
				return null;
			}
			if (Action.NAME.equals(key)) {
				return null;
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "DecisiveActionDelegate: key={0} for actionCmd={1}", new Object[] { key, actionCmd });
			}
		}
		initTarget();
		return target.getValue(key);
	}

	/**
	 * Reports true until a target exists, so an unloaded action is shown as enabled.
	 */
	public boolean isEnabled() {
		if (target != null && !target.isEnabled()) {
			return false;
		}
		return true;
	}

	public void putValue(String key, Object value) {
		if (target == null) {
			pendingValues.put(key, value);
		} else {
			initTarget();
			target.putValue(key, value);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (target == null) {
			pendingListeners.remove(listener);
		} else {
			target.removePropertyChangeListener(listener);
		}
	}

	public void setEnabled(boolean newValue) {
		initTarget();
		target.setEnabled(newValue);
	}

	/**
	 * Avoids initTarget(), so logging or printing an unloaded delegate does not load its
	 * component.
	 */
	public String toString() {
		return target == null ? "Lazy action " + actionCmd : target.toString();
	}

	public void setName(String name) {
	}

	public String getName() {
		return null;
	}

	public void setShortDescription(String descr) {
	}

}
