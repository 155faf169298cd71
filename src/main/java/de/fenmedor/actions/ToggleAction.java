package de.fenmedor.actions;

/**
 * A toggle action whose state reads as checked or not.
 */
public class ToggleAction extends ToggleDecisiveAction {

	public ToggleAction(String cmdKey, boolean initial) {
		super(cmdKey, initial);
	}

	/**
	 * This gives the same value as isSelected, under the name callers ask for.
	 */
	public boolean isChecked() {
		return isSelected();
	}
}
