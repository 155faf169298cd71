package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimCockpitHost;

/**
 * A simulation cockpit listener is notified when the content
 * of the cockpit has been changed.
 *
 * @see ElementListener
 * @see SimCockpit
 */
public interface SimCockpitListener extends ElementListener {

    /**
     * A <code>SimCockpit</code> has been added to the <code>parent</code>.
     *
     * @param parent The parent element that was modified.
     * @param added  The added cockpit.
     */
    public void cockpitAdded(SimCockpitHost parent, SimCockpit added);

    /**
     * A <code>SimCockpit</code> has been removed from the <code>parent</code>.
     *
     * @param parent  The parent element that was modified.
     * @param removed The removed cockpit.
     */
    public void cockpitRemoved(SimCockpitHost parent, SimCockpit removed);

    /**
     * A child element of the host moved.
     */
    public void elementMoved(SimCockpitHost parent, Element2 child);
}
