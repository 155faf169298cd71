/*
 * Acts as a group that holds factors, aggregates and nested subsystems, and raises a
 * ModelUtilities event each time one of those three kinds is added, moved or removed. Each event
 * is fired after the Group base class has made the change. The enclosing scenario holds the
 * simulation for a subsystem, which is found by its reference to this subsystem and created on
 * first demand. A rename is passed on to the diagrams, boxes and simulations that refer to the
 * subsystem. getFactors merges the factors held here with the factors that feed them.
 */
package de.fenmedor.model.elems;

import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Element is a container for other elements Scenario or anothor
 * subsystems.
 */
public class Subsystem extends Group {

    /**
     * Starts empty rather than null, so getExternalId returns a string until someone stores null.
     */
    private String externalId = "";

    /**
     * List of Properties
     */
    private static final String propertyDefs[] = new String[] { "name", "BCX",
            "externalId", "BCX" };

    /**
     * The overlay map is built on the first call, with this class's name and flag pairs laid over
     * the parent's map; later calls return the same map.
     */
    public Map getPropertyNames() {
        if (propertyNameMap == null)
            propertyNameMap = new OverlayMap(super.getPropertyNames(),
                    propertyDefs);

        return propertyNameMap;
    }

    public void accept(ElementVisitor2 visitor) {
        visitor.visitSubsystem(this);
    }

    public Subsystem getParentSubsystem() {
        Element2 element = getParentElement();

        // Only a Subsystem parent counts, so a subsystem with no parent or inside another kind of
        // group gets null.
        return (element instanceof Subsystem) ? (Subsystem) element : null;
    }

    public int getDepth() {
        Subsystem parent = getParentSubsystem();

        // Counts subsystem ancestors recursively: a top-level subsystem has depth 0, its child 1
        // and its grandchild 2.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    /**
     * generates a simulation element for this subsystem or returns the existing
     * simulation element if one already exists
     *
     * @return the simulation element
     */
    public ISimulation generateSimulation() {
        // A simulation is created only when the scenario has none that refers to this subsystem;
        // otherwise the existing one is returned.
        ISimulation simulation = getSimulation();
        if (simulation == null) {
            Simulation newSimulation = new Simulation(this);
            // The scenario makes the default name unique before the simulation is added, so the
            // new element does not clash with an existing name.
            newSimulation.setName(ModelUtilities.getScenario(this).getUniqueName(
                    newSimulation.getName()));

            ModelUtilities.getScenario(this).addElement(newSimulation);

            simulation = newSimulation;
        }

        return simulation;
    }

    /**
     * @return the simulation or null if not found
     */
    public ISimulation getSimulation() {
        // Searches the whole scenario for ISimulation elements that refer to this subsystem; if
        // there are several, only the first in list order is returned.
        List simulation = ModelUtilities.getScenario(this).findElementsByRef(this,
                ISimulation.class);
        if (!simulation.isEmpty()) {
            return (ISimulation) simulation.get(0);
        }

        return null;
    }

    /**
     * @return the factors of this scenario including the factors referenced in
     *         other subsystems
     */
    public Collection getFactors() {
        // The HashSet keeps a factor once, even when it is both held here and the source of
        // another held factor's dependency.
        Set set = new HashSet();
        List factors = findElementsByClass(Factor.class);
        for (Iterator iter = factors.iterator(); iter.hasNext();) {
            Factor factor = (Factor) iter.next();
            // Each dependency is read as an Interaction, and its source is collected only when it
            // is a Factor. Other sources are logged at fine level and skipped, and the sources'
            // own dependencies are not followed.
            for (Iterator iterDeps = factor.getDependencies().iterator(); iterDeps
                    .hasNext();) {
                Interaction interaction = (Interaction) iterDeps.next();
                Element2 from = interaction.getFrom();
                if (from instanceof Factor) {
                    set.add(from);
                } else {
                    logger.fine("found " + from.getClass() + " in dependencies");
                }
            }
        }

        set.addAll(factors);

        return set;
    }

    public void setName(String pNewName) {
        // The old name is read before the field is overwritten, so that the events carry the
        // previous value.
        String oldName = getName();
        name = pNewName;
        handlePropertyChange("name", oldName, pNewName);

        // Of the referring elements, only diagrams, boxes and simulations are sent the rename;
        // other referrers are left untouched.
        Collection refs = getReferences();
        for (Iterator it = refs.iterator(); it.hasNext();) {
            INodeSupport iSupport = (INodeSupport) it.next();
            // Diagram, Simulation, Box

            if (iSupport instanceof Diagram //
                    || iSupport instanceof Box //
                    || iSupport instanceof Simulation) {
                // handle property change in references
                iSupport.handlePropertyChange("name", oldName, pNewName);
            }
        }
        // The element-updated event comes last, after every referrer has been given the new name.
        ModelUtilities.fireElementUpdated(this, false);
    }

    public String getUniqueName(String pDesiredName) {
        // Returns the desired name unchanged, so no uniqueness check is made at subsystem level.
        return pDesiredName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String pExternalId) {
        String old = externalId;
        externalId = pExternalId;
        // Fires only when the new value is non-null and different, so "" to "A" fires and "A" to
        // "A" does not. Storing null is silent.
        if (externalId != null && !externalId.equals(old)) {
            handlePropertyChange("externalId", old, externalId);
        }
    }

    public void addElement(int index, Element2 e) {
        // The base insert runs before the event. The checks are chained with else-if, so an
        // element matching more than one type reports only the first match.
        super.addElement(index, e);
        if (e instanceof Subsystem) {
            ModelUtilities.fireSubsystemConnected(this, (Subsystem) e);
        } else if (e instanceof Factor) {
            ModelUtilities.fireFactorAssigned(this, (Factor) e);
        } else if (e instanceof Aggregate) {
            ModelUtilities.fireAggregateAdded(this, (Aggregate) e);
        }
    }

    public void moveElement(Element2 pElement, Group pNewParent) {
        super.moveElement(pElement, pNewParent);
        if (pElement instanceof Factor) {
            // The new parent is cast to Subsystem, so moving a Factor, Subsystem or Aggregate into any other
            // kind of Group throws ClassCastException.
            ModelUtilities.fireFactorMoved(this, (Factor) pElement, (Subsystem) pNewParent);
        } else if (pElement instanceof Subsystem) {
            // Unlike the factor and aggregate events, this one receives the new parent first and
            // this subsystem, the old parent, last.
            ModelUtilities.fireSubsystemMoved((Subsystem) pNewParent, (Subsystem) pElement, this);
        } else if (pElement instanceof Aggregate) {
            ModelUtilities.fireAggregateMoved(this, (Aggregate) pElement, (Subsystem) pNewParent);
        }
    }

    public void removeElement(Element2 pElement) {
        // Removal in the base class happens before the matching event is fired.
        super.removeElement(pElement);
        if (pElement instanceof Subsystem) {
            ModelUtilities.fireSubsystemRemoved(this, (Subsystem) pElement);
        } else if (pElement instanceof Factor) {
            ModelUtilities.fireFactorUnassigned(this, (Factor) pElement);
        } else if (pElement instanceof Aggregate) {
            ModelUtilities.fireAggregateRemoved(this, (Aggregate) pElement);
        }
    }
}
