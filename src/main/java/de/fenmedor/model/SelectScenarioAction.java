/*
 * Action bound to one factory and one scenario, both fixed at construction; every event, whatever
 * it contains, selects that same scenario, so one instance is needed per scenario offered.
 */
package de.fenmedor.model;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.model.elems.Scenario;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
class SelectScenarioAction extends DecisiveAction {
    final ProjectFactory factory;
    private final Scenario scenario;

    SelectScenarioAction(ProjectFactory factory, Scenario scenario) {
        this.factory = factory;
        this.scenario = scenario;
    }

    // Makes the scenario current in the factory's editor context.
    @Override
    public void actionPerformed(ActionEvent evt) {
        factory.contextManager.setScenario(this.scenario);
    }
}
