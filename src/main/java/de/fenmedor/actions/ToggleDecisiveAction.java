package de.fenmedor.actions;

import de.fenmedor.gui.swing.ActionMenuItem2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * A custom implementation for toggle-able boolean states. Changes of state
 * are notified by the <em>state</em> property fired. Access to the state
 * is the <em>state</em> attribute.
 */
public class ToggleDecisiveAction extends BaseDecisiveAction {

	public ToggleDecisiveAction(String cmdKey) {
		super(cmdKey);
	}

	public ToggleDecisiveAction(String cmdKey, boolean initial) {
		this(cmdKey);
		setSelected(initial);
	}

	public boolean isSelected() {
		Boolean state = (Boolean) getValue("state");
		if (state == null) {
			return false;
		}
		return state.booleanValue();
	}

	public void setSelected(boolean b) {
		boolean old = isSelected();
		// putValue fires a "state" change itself only when the value differs. The explicit fire
		// below repeats it, so listeners may be told twice.
		putValue("state", b);
		firePropertyChange("state", old, b);
	}

	public void actionPerformed(ActionEvent e) {
		setSelected(!isSelected());
	}

	public AbstractButton asButton() {
		return configureButton(new JToggleButton());
	}

	/**
	 * Configure a new button or menu item. Make sure at least a small icon
	 * is set for the action, so the button is shown with an icon.
	 */
	public AbstractButton configureButton(AbstractButton button) {
		final AbstractButton toggleButton = button;
		toggleButton.setAction(this);
		// Text is always hidden, so an action with no icon shows an empty button.
		toggleButton.setText(null);
		// The tooltips are captured now, so later changes to SHORT_DESCRIPTION do not reach this
		// button.
		final String shortDescription = (String) getValue(SHORT_DESCRIPTION);
		final String shortDescription2 = (String) getValue("ShortDescription2");
		// Each configured button adds a listener to this action and it is never removed. The
		// action therefore keeps every button alive.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("state".equals(evt.getPropertyName())) {
					toggleButton.setSelected(isSelected());
					// The second tooltip describes the selected state and is used only while
					// selected and present.
					String tooltip = (isSelected() && shortDescription2 != null) ? shortDescription2 : shortDescription;
					toggleButton.setToolTipText(tooltip);
				}
			}
		});
		toggleButton.setSelected(isSelected());
		// Same choice as the listener. With boolean operands the non-short-circuit & gives the
		// same result.
		toggleButton.setToolTipText((isSelected() & shortDescription2 != null) ? shortDescription2 : shortDescription);
		return toggleButton;
	}

	public JMenuItem asMenuItem() {
		return configureMenuItem(new ActionMenuItem2(this));
	}

	public JMenuItem configureMenuItem(JMenuItem item) {
		final JMenuItem menuItem = item;
		// Keeps the item's check mark in step with "state". Like the button listener, it is never
		// removed.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("state".equals(evt.getPropertyName())) {
					menuItem.setSelected(isSelected());
				}
			}
		});
		menuItem.setSelected(isSelected());
		return menuItem;
	}

}
