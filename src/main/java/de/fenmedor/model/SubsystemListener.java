package de.fenmedor.model;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

/**
 * A <code>SubsystemListener</code> is notified when the content of a
 * a <code>Subsystem</code> has been modified.
 *
 * @see de.fenmedor.model.elems.Subsystem
 * @see de.fenmedor.model.EditorContext
 */
public interface SubsystemListener extends ElementListener
{

    /**
     * A <code>subsystem</code> has been removed from the <code>parent</code>.
     *
     * @param parent The parent element that was modified.
     * @param child  The removed subsystem.
     */
    public void subsystemRemoved(Subsystem parent, Subsystem child);

    /**
     * A <code>subsystem</code> was added to the <code>parent</code>.
     *
     * @param parent The parent element that was modified.
     * @param child  The added subsystem.
     */
    public void subsystemAdded(Subsystem parent, Subsystem child);

    /**
     * A <code>Factor</code> has been removed from the <code>parent</code>.
     *
     * @param parent The parent element that was modified.
     * @param child  The removed factor.
     */
    public void factorRemoved(Subsystem parent, Factor child);

    /**
     * A <code>Factor</code> was added to the <code>parent</code>.
     *
     * @param parent The parent element that was modified.
     * @param child  The added factor.
     */
    public void factorAdded(Subsystem parent, Factor child);

    /**
     * An aggregate was added to the parent subsystem.
     */
    public void aggregateAdded(Subsystem parent, Aggregate aggregate);

    /**
     * An aggregate was removed from the parent subsystem.
     */
    public void aggregateRemoved(Subsystem parent, Aggregate aggregate);

    /**
     * The factor moved from old to parent; parent is its new container.
     */
    public void factorMoved(Subsystem old, Factor factor, Subsystem parent);

    /**
     * The aggregate moved from old to parent; parent is its new container.
     */
    public void aggregateMoved(Subsystem old, Aggregate aggregate, Subsystem parent);

    /**
     * The subsystem moved from old to parent; parent is its new container.
     */
    public void subsystemMoved(Subsystem old, Subsystem subsystem, Subsystem parent);
}
