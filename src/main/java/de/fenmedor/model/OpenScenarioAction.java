/*
 * When fired, makes the scenario given at construction the current one through the owning
 * factory's context manager, ignoring the event's contents.
 */
package de.fenmedor.model;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.model.elems.Scenario;

import java.awt.event.ActionEvent;

class OpenScenarioAction extends ArgumentAction {

    /**
     * Both fields are final, so each action always selects the same scenario.
     */
    final Scenario scenario;
    final ProjectFactory owner;

    OpenScenarioAction(ProjectFactory owner, Scenario scenario) {
        super();
        this.owner = owner;
        this.scenario = scenario;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.contextManager.setScenario(scenario);
    }
}
