package de.fenmedor.model;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.model.elems.Scenario;

import java.awt.event.ActionEvent;

/**
 * Menu action that loads one fixed scenario through the context manager of its owner.
 */
class ScenarioAction extends AbstractDecisiveAction
{
	final Scenario scenario;
	final ProjectFactory$3 owner;

    ScenarioAction(ProjectFactory$3 owner, Scenario	name)
	{
		super();
		this.owner    = owner;
		this.scenario = name;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Reaches the context manager through the owner's this$0 field.
		owner.this$0.contextManager.loadScenario(scenario);
	}
}
