/*
 * Static lookups that walk a project's tree from its Scenarios container down through each
 * Scenario to its model, diagrams, simulations and SimCockpits, collecting elements of a requested
 * class. Most methods build a new ArrayList and append the matches of each scenario or container
 * in iteration order, without removing duplicates. A few entry points start from a ScreenState2
 * and reach the current scenario through the state's model. Only listSimulations accepts a null
 * project. Only listScenarios, and listSimulations through it, accept a project without Scenarios.
 */
package de.fenmedor.model.util;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProjectQueries {

	public static List listScenarios (Project p) {
		Scenarios s = p.getScenarios();
		// The shared immutable empty list is returned here, so callers must not add to the result
		// in this case.
		if (s == null) return Collections.EMPTY_LIST;
		else return s.getElementsByClass(Scenario.class);
	}
	
	public static List listSimulations (Project p) {
		List resultList = new ArrayList();
		// A null project gives an empty but modifiable list. The check must come first because
		// listScenarios dereferences the project.
		if (p == null) return resultList;
		for (Iterator scenarioIter = listScenarios(p).iterator(); scenarioIter.hasNext();) {
			Scenario s = (Scenario) scenarioIter.next();
			resultList.addAll(s.getElementsByClass(Simulation.class));
		}
		return resultList;
	}
	
	public static List listModels (Project p) {
		List result = new ArrayList();
		// Gives one entry per scenario, in scenario order, and requires the project to have a
		// Scenarios container.
		for (Iterator it=p.getScenarios().getElementsByClass(Scenario.class).iterator();it.hasNext();) {
			Scenario s = (Scenario) it.next();
			result.add(s.getModel());
		}
		return result;
	}
	
	public static List listDiagrams (ScreenState2 state) {
		// Requires the state's model to have a scenario. This uses findElementsByClass, while
		// listScenarioElements gathers diagrams with getElementsByClass.
		return state.getModel().getScenario().findElementsByClass(Diagram.class);
	}

	/**
	 * Liefert alle Elemente der Klasse elementClass aus den Diagrammen des aktuellen Szenarios.
	 */
	public static List listDiagramsOfClass (ScreenState2 state, Class elementClass) {
		// Despite its name, this returns the elements inside the diagrams, not the diagrams
		// themselves, by delegating with the state's current scenario.
		return listScenarioElements(state.getModel().getScenario(), elementClass);
	}

	public static List listScenarioElements (Scenario s, Class elementClass) {
		List resultList = new ArrayList();
		for (Iterator diagramIter = s.getElementsByClass(Diagram.class).iterator(); diagramIter.hasNext();) {
			Diagram d = (Diagram) diagramIter.next();
			resultList.addAll(d.getElementsByClass(elementClass));
		}
		return resultList;
	}

	
	public static List listProjectSubsystems (Project p) {
		List resultList = new ArrayList();
		for (Iterator scenarioIter = p.getScenarios().getElementsByClass(Scenario.class).iterator();scenarioIter.hasNext();) {
			Scenario s = (Scenario) scenarioIter.next();
			// Delegates per scenario, so each scenario's model contributes its subsystems in
			// scenario order.
			resultList.addAll(listSubsystems(s));
		}
		return resultList;
	}

	
	public static List listSubsystems (Scenario s) {
		return s.getModel().findElementsByClass(Subsystem.class);
	}
	
	public static List findModelElements (Scenario s, Class elementClass) {
		return s.getModel().findElementsByClass(elementClass);
	}
	
	/**
	 * Alle Diagramme im voreingestellten Default-Scenario.
	 */
	public static List listDefaultDiagrams (Project p) {
		return p.getScenarios().getDefaultScenario().getElementsByClass(Diagram.class);
	}
	
	/**
	 * Alle SimCockpits im Projekt
	 */
	public static List listSimCockpits (Project p) {
		List resultList = new ArrayList();
		for (Iterator scenarioIter = p.getScenarios().getElementsByClass(Scenario.class).iterator(); scenarioIter.hasNext();) {
			Scenario s = (Scenario) scenarioIter.next();
			resultList.addAll(s.getElementsByClass(SimCockpit.class));
		}
		return resultList;
	}
	
	
	public static List listProjectElements (Project p, Class elementClass) {
		List resultList = new ArrayList();
		for (Iterator scenarioIter = p.getScenarios().getElementsByClass(Scenario.class).iterator();scenarioIter.hasNext();) {
			Scenario s = (Scenario) scenarioIter.next();
			// Despite the name, only elements inside each scenario's SimCockpits are collected,
			// not model or diagram contents.
			resultList.addAll(listCockpitElements (s, elementClass));
		}
		return resultList;
	}

	
	/**
	 * Alle Elemente der Klasse elementClass in den SimCockpits des Szenarios
	 */
	public static List listCockpitElements (Scenario s, Class elementClass) {
		List resultList = new ArrayList();
		for (Iterator cockpitIter = s.getElementsByClass(SimCockpit.class).iterator(); cockpitIter.hasNext();) {
			SimCockpit c = (SimCockpit) cockpitIter.next();
			resultList.addAll(c.findElementsByClass(elementClass));
		}
		return resultList;
	}

	public static boolean hasSubsystemNamed (Subsystem subsystem, String name) {
		// Matches the given subsystem's Subsystem elements by exact, case-sensitive name.
		return hasNamedElement (subsystem, name, Subsystem.class);
	}

	/**
	 * Checks whether this subsystem has an element of the given class named 'name'
	 * @return		true, if this subsystem has an element named 'name'
	 */
	public static boolean hasNamedElement (Subsystem s, String name, Class elementClass) {
		boolean result = false;
		List elements = s.getElementsByClass(elementClass);
		for (int i = 0; i < elements.size(); i++) {
			Element2 e = (Element2) elements.get(i);
			// Because name.equals is called, a null name throws once the list is non-empty. An
			// element with a null name simply doesn't match, and the loop stops at the first hit.
			if (name.equals(e.getName())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Sucht das Diagramm, das das Subsystem mit dem gegebenen Namen referenziert.
	 * @param name		Name des Subsystems
	 */
	public static Diagram findDiagramByName (ScreenState2 state, String name) {
		Diagram result = null;
		Subsystem subsystem;
		Model m = state.getModel().getScenario().getModel();
		
		// Suche im Modell-Graphen nach einem Subsystem mit diesem Namen
		List result2 = m.findElementsByClassAndProperty(Subsystem.class, "name", name, 2);
		// Only the first subsystem found with this name is used.
		if (result2.size() > 0) {
			subsystem = (Subsystem) result2.get(0);
			for (Iterator dIter = listDiagrams(state).iterator(); dIter.hasNext();) {
				final Diagram d = (Diagram) dIter.next();			
				// Diagrams are matched by reference identity with the subsystem. Null is returned
				// when no subsystem has the name or no diagram refers to it.
				if (subsystem == d.getRef()) {
					result = d;
					break;
				}
			}
		}
		
		return result;
	}


}
