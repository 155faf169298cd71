package de.fenmedor.actions;

import de.fenmedor.gui.swing.DecisiveButton;
import de.fenmedor.gui.swing.DecisiveMenuItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Base implementation of the action itself. The action is responsible for all
 * generic invocation of the functionality, as well as the enabled state.
 * In some situations one may also refer to the selected state, such as toggle
 * buttons. If such a state is required, one has to add change listeners to the
 * menu items/buttons referring to it and manage the state.
 */
public abstract class BaseDecisiveAction extends AbstractAction implements IDecisiveAction, Cloneable {

	/**
	 * Shared empty array, so getArg on a fresh action returns null instead of failing.
	 */
	private static final Object[] NO_ARGS = new Object[0];

	protected Object[] args = NO_ARGS;

	public BaseDecisiveAction() {
		this("local");
	}

	/**
	 * All display values come from the resource bundle under actionCmdKey.
	 */
	public BaseDecisiveAction(String actionCmdKey) {
		ActionUtils.configure(actionCmdKey, this);
	}

	public IDecisiveAction copy() {
		return cloneAction();
	}

	public IDecisiveAction withArguments(Object[] args) {
		BaseDecisiveAction copy = cloneAction();
		// Only the copy gets the args, and they are not copied.
		copy.args = args;
		return copy;
	}

	private BaseDecisiveAction cloneAction() {
		BaseDecisiveAction copy;
		try {
			copy = (BaseDecisiveAction) this.clone();
		} catch (CloneNotSupportedException e) {
			copy = null;
		}
		return copy;
	}

	public Object getArgument(int no) {
		return no < args.length ? args[no] : null;
	}

	public abstract void actionPerformed(ActionEvent evt);

	public String getName() {
		return (String) getValue(NAME);
	}

	public void setName(String name) {
		putValue(NAME, name);
	}

	public void setSmallIcon(Icon icon) {
		putValue(SMALL_ICON, icon);
	}

	public AbstractButton asButton() {
		return configureButton(new DecisiveButton());
	}

	/**
	 * Configure a new button for this action. The button <emphasis>best</emphasis>
	 * should be of {@link ActionButton} type. Configuration is the same as
	 * for asButton().
	 */
	public AbstractButton configureButton(AbstractButton b) {
		b.setAction(this);
		// Icon-only buttons: text is hidden whenever an icon is set.
		if (getValue(SMALL_ICON) != null) {
			b.setText(null);
		}
		return b;
	}

	public JMenuItem asMenuItem() {
		return configureMenuItem(new DecisiveMenuItem());
	}

	public JMenuItem configureMenuItem(JMenuItem item) {
		item.setAction(this);
		return item;
	}

	/**
	 * Adds the configured accelerator. asMenuItem alone does not.
	 */
	public JMenuItem asMenuItemView() {
		JMenuItem item = this.asMenuItem();
		ActionUtils.addKeyStrokes(item, this);
		return item;
	}

	public void refresh() {
		//do nothing
	}

	public void setShortDescription(String descr) {
		putValue(SHORT_DESCRIPTION, descr);
	}

	protected Object clone() throws CloneNotSupportedException {
		// A shallow clone: the copy shares this action's key/value table and listeners with the
		// original.
		BaseDecisiveAction copy = (BaseDecisiveAction) super.clone();
		copy.args = args;
		return copy;
	}
}
