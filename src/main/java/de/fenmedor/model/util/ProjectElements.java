/*
 * Collects lists of model elements by walking from a Project, a Scenario, a Subsystem or the
 * scenario reached through a ScreenState2. Project-wide helpers take the scenarios from the
 * project's scenario container, visit them in the order it returns them, and append each
 * scenario's results to one new list. Subsystem and generic element searches go through a
 * scenario's model, while diagrams, simulations and cockpits are read from the scenario itself.
 * The class keeps no state, and no helper removes duplicates, so an element reachable from several
 * scenarios appears once per scenario.
 */
package de.fenmedor.model.util;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectElements {

    public static List scenariosOf(Project project) {
        return project.getScenarios().getElementsByClass(Scenario.class);
    }

    /**
     * Collects the Simulation children of every scenario, in scenario order.
     */
    public static List simulationsOf(Project project) {
        List result = new ArrayList();
        // Uses the same scenario list as scenariosOf, so both helpers see the scenarios in the
        // same order.
        Iterator scenarioIt = scenariosOf(project).iterator();
        while (scenarioIt.hasNext()) {
            Scenario scenario = (Scenario)scenarioIt.next();
            result.addAll(scenario.getElementsByClass(Simulation.class));
        }
        return result;
    }

    /**
     * One entry per scenario, in scenario order. Scenarios that share a model give duplicates.
     */
    public static List modelsOf(Project project) {
        List result = new ArrayList();
        Iterator scenarios = project.getScenarios().getElementsByClass(Scenario.class).iterator();
        while (scenarios.hasNext()) {
            Scenario scenario = (Scenario)scenarios.next();
            result.add(scenario.getModel());
        }
        return result;
    }

    /**
     * The scenario is reached through ctrl.getModel().getScenario(), the same path that elementsOf
     * and findDiagramForSubsystem use.
     */
    public static List diagramsOf(ScreenState2 ctrl) {
        return ctrl.getModel().getScenario().findElementsByClass(Diagram.class);
    }

    public static List elementsOf(ScreenState2 ctrl, Class cls) {
        // Searches only inside the scenario's diagrams, through diagramElementsOf, and not the
        // scenario's model.
        return diagramElementsOf(ctrl.getModel().getScenario(), cls);
    }

    /**
     * Gathers the direct elements of class cls from every diagram of the scenario.
     */
    public static List diagramElementsOf(Scenario scenario, Class cls) {
        List result = new ArrayList();
        Iterator it = scenario.getElementsByClass(Diagram.class).iterator();
        while (it.hasNext()) {
            Diagram diagram = (Diagram)it.next();
            result.addAll(diagram.getElementsByClass(cls));
        }
        return result;
    }

    public static List subsystemsOfProject(Project project) {
        List result = new ArrayList();
        Iterator each = project.getScenarios().getElementsByClass(Scenario.class).iterator();
        while (each.hasNext()) {
            Scenario scenario = (Scenario)each.next();
            // Each scenario's model is searched separately, so two scenarios that return the same
            // model add that model's subsystems twice.
            result.addAll(subsystemsOf(scenario));
        }
        return result;
    }

    public static List subsystemsOf(Scenario scenario) {
        return scenario.getModel().findElementsByClass(Subsystem.class);
    }

    public static List elementsOfScenario(Scenario scenario, Class cls) {
        // The search runs on the model, unlike diagramElementsOf, which reads the scenario's
        // diagrams.
        return scenario.getModel().findElementsByClass(cls);
    }

    public static List defaultDiagrams(Project project) {
        // Reads only the default scenario, so diagrams in the other scenarios are left out.
        return project.getScenarios().getDefaultScenario().getElementsByClass(Diagram.class);
    }

    public static List simCockpitsOf(Project project){
        List result = new ArrayList();
        Iterator each = project.getScenarios().getElementsByClass(Scenario.class).iterator();
        while (each.hasNext()) {
            Scenario scenario = (Scenario)each.next();
            result.addAll(scenario.getElementsByClass(SimCockpit.class));
        }
        return result;
    }

    /**
     * Searches only the SimCockpits of each scenario, not its models or diagrams.
     */
    public static List elementsInScenarios(Project project, Class cls) {
        List result = new ArrayList();
        Iterator each = project.getScenarios().getElementsByClass(Scenario.class).iterator();
        while (each.hasNext()) {
            Scenario scenario = (Scenario)each.next();
            // Each scenario's matches follow its cockpits in the order cockpitElementsOf visits
            // them.
            result.addAll(cockpitElementsOf(scenario, cls));
        }
        return result;
    }

    public static List cockpitElementsOf(Scenario scenario, Class cls) {
        List result = new ArrayList();
        Iterator each = scenario.getElementsByClass(SimCockpit.class).iterator();
        while (each.hasNext()) {
            SimCockpit cockpit = (SimCockpit)each.next();
            result.addAll(cockpit.findElementsByClass(cls));
        }
        return result;
    }

    public static boolean hasNamedElement(Subsystem subsys, String name) {
        // Looks only at children of class Subsystem, so an element of another class with the same
        // name gives false.
        return hasNamedElementOfClass(subsys, name, Subsystem.class);
    }

    /**
     * Matches the exact name among the direct children of class cls. A null name throws.
     */
    public static boolean hasNamedElementOfClass(Subsystem subsys, String name, Class cls) {
        boolean result = false;
        List elements = subsys.getElementsByClass(cls);
        for (int ix = 0; ix < elements.size(); ix++) {
            Element2 element = (Element2)elements.get(ix);
            // The comparison is exact and case-sensitive. An element whose name is null never
            // matches, because name is the receiver of equals.
            if (name.equals(element.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Uses the first subsystem with that name and returns the diagram whose ref is that very
     * instance. Returns null if either is missing.
     */
    public static Diagram findDiagramForSubsystem(
        ScreenState2 ctrl, String subsysName)
    {
        Diagram result = null;
        Model model = ctrl.getModel().getScenario().getModel();
        List subsystems = model.findElementsByClassAndProperty(
            Subsystem.class, "name", subsysName, 2);
        // When several subsystems share the name, only the first one returned is used.
        if (subsystems.size() > 0) {
            Subsystem subsystem = (Subsystem)subsystems.get(0);
            Iterator each = diagramsOf(ctrl).iterator();
            while (each.hasNext()) {
                Diagram diagram = (Diagram)each.next();
                // The test is object identity, so a diagram whose ref is a different but equal
                // subsystem does not match.
                if (subsystem == diagram.getRef()) {
                    result = diagram;
                    break;
                }
            }
        }
        return result;
    }
}
