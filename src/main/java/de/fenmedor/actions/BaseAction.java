package de.fenmedor.actions;

/**
 * An action with a selected state that flips on every performance: the toggle action
 * configured from the actions bundle.
 */
public class BaseAction extends ToggleDecisiveAction {

	public BaseAction(String cmdKey) {
		super(cmdKey);
	}

	/**
	 * initial gives the selected state before the first performance.
	 */
	public BaseAction(String cmdKey, boolean initial) {
		super(cmdKey, initial);
	}
}
