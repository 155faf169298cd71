/*
 * Swing action bound to one scenario; performing it passes that scenario to setScenario on the
 * owner's context manager.
 */
package de.fenmedor.model;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.model.elems.Scenario;

import java.awt.event.ActionEvent;

class ScenarioAction extends AbstractDecisiveAction
{
	final Scenario scenario;
	final ProjectFactory owner;

    ScenarioAction(ProjectFactory owner, Scenario	name)
	{
		super();
		this.owner    = owner;
		this.scenario = name;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Reaches the context manager through the owner.
		owner.contextManager.setScenario(scenario);
	}
}
