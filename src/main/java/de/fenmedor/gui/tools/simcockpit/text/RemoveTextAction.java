/*
 * Menu action that forwards its event to the registry's remove action for the text tool, passing
 * the label of the popup menu's control as the only argument.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;

import java.awt.event.ActionEvent;

class RemoveTextAction extends DecisiveAction {

	final TextPopupMenu control;
	
	private final IActionRegistry registry;
	
	RemoveTextAction(TextPopupMenu control, String name, IActionRegistry registry) {
		super(name);
		this.control = control;
		this.registry = registry;
	}

	/**
	 * The remove action is looked up on every call rather than stored, so whatever the registry
	 * holds under that key at that moment handles the event.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		(registry).getAction("SimCockpitTextTool.remove")
				.withArguments(new Object[]{this.control.control.label})
				.actionPerformed(event);
	}
}
