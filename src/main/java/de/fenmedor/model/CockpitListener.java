/*
 * Callback interface through which a cockpit container reports cockpits being attached or detached
 * and elements being attached to it.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimCockpitContainer;

/**
 * Listener notified of simulation cockpit changes.
 */
public interface CockpitListener extends ModelListener
{
	void attachCockpit(SimCockpitContainer container, SimCockpit cockpit);
	
	void detachCockpit(SimCockpitContainer container, SimCockpit cockpit);

	void attachElement(SimCockpitContainer container, Element2 element);
}
