/*
 * Removes the popup menu's label by running the registered SimCockpitTextTool.remove action with
 * that label as its only argument, so removal goes through the tool's undoable path.
 */
package de.fenmedor.gui.tools.simcockpit.text;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;

import java.awt.event.ActionEvent;

class RemoveLabelAction
    extends AbstractDecisiveAction
{

    final IActionRegistry registry;
    final TextPopupMenu owner;

    RemoveLabelAction(TextPopupMenu owner, String key, IActionRegistry registry)
    {
        super(key);
        this.owner = owner;
        this.registry = registry;
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // The key must already be registered, which SimCockpitTextTool.initialize does.
        registry
            .getAction("SimCockpitTextTool.remove")
            .withArguments(new Object[] { owner.control.label })
            .actionPerformed(ev);
    }
}
