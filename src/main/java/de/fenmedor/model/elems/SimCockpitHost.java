/*
 * Interface for an element that holds a raw-typed list of sim cockpits and lets callers add,
 * insert at an index, remove, move them to another host and register change listeners.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.SimCockpitListener;

import java.util.List;

public interface SimCockpitHost {
  List getSimcockpits();

  void moveSimcockpit(SimCockpit cockpit, int index, SimCockpitHost toHost);

  void addSimcockpits(Element2 cockpit);

  void addToSimcockpits(Element2 cockpit, int index);

  void removeSimcockpits(Element2 cockpit);

  void addSimCockpitListener(SimCockpitListener listener);

  void removeSimCockpitListener(SimCockpitListener listener);

  List getSimCockpitListeners();
}
