/*
 * Contract for elements that hold an ordered list of SimCockpit children, with insertion by index,
 * moving to another container and CockpitListener registration.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.CockpitListener;

import java.util.List;

public interface SimCockpitContainer
{

    public List getSimcockpits();

    public void moveSimcockpit(SimCockpit cockpit, int idx, SimCockpitContainer target);

    public void addSimcockpits(Element2 element);

    public void addToSimcockpits(Element2 element, int idx);

    public void removeSimcockpits(Element2 element);
    public void addSimCockpitListener(CockpitListener listener);
    public void removeSimCockpitListener(CockpitListener listener);
    public List getSimCockpitListeners();

}
