package de.fenmedor.actions;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The executor is invoked if the action is performed. The action is added to
 * some visual component, that accesses the action to perform some further
 * setup. This setup allows the executor to communicate with the visual
 * component performing the action. For example for toggle buttons current
 * states should be updated. At last the action is maintained in a global
 * registry, which may refresh its state.
 */
public interface IDecisiveAction extends Action {

	/**
	 * Clone the action with the specified args being passed to the execution.
	 */
	public IDecisiveAction withArguments(Object[] args);

	/**
	 * Copies the action with its current args.
	 */
	public IDecisiveAction copy();

	public AbstractButton asButton();

	/**
	 * Creates a component for embedding in a menu. The menu bar path uses asMenuItemView instead.
	 */
	public JMenuItem asMenuItem();

	/**
	 * Like asMenuItem, but implementations may also attach the configured keyboard
	 * accelerator.
	 */
	public JMenuItem asMenuItemView();

	/**
	 * Update the actions status and enable state initially and whenever the
	 * actions refresh is requested.
	 */
	public void refresh();

	public void setName(String name);

	public String getName();

	/**
	 * Implementations may ignore this call.
	 */
	public void setShortDescription(String desc);

	/**
	 * Return the argument passed when the action is executed.
	 */
	public Object getArgument(int no);

}
