package de.fenmedor.actions;

import javax.swing.JMenuItem;

/**
 * Central lookup of actions by their action command key.
 */
public interface IActionRegistry {

	public void registerAction(IDecisiveAction action);

	public IDecisiveAction getAction(String cmdKey);

	/**
	 * Returns a copy carrying the args, so the shared registered action is left unchanged.
	 */
	public IDecisiveAction createAction(String cmdKey, Object... args);

	public JMenuItem createMenuItem(String menuItemID);

	public void refreshAll();

	/**
	 * Makes the action reread its current context and update the state of its
	 * properties.
	 */
	public void refreshAction(IDecisiveAction a);

}
