package de.fenmedor.model;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

/**
 * The {@link ModelListener} extensions this objects are used to notify
 * users of topology changes on {@link Subsystem} objects.
 */
public interface SubsystemChangeListener extends ModelListener
{
	//-------------------------------------------------------------------------
	//------------------- cross-linking of subsystems -------------------------
	//-------------------------------------------------------------------------
	
	void disconnectSubsystems(Subsystem source, Subsystem target);
	
	/**
	 * Called when a link from source to target is created; disconnectSubsystems is the matching
	 * call for its removal.
	 */
	void connectSubsystems(Subsystem source, Subsystem target);
	
	//-------------------------------------------------------------------------
	//------------------- attach/detach factor objects ------------------------
	//-------------------------------------------------------------------------
	
	void detachFactor(Subsystem subsystem, Factor factor);
	
	/**
	 * Called when a factor is attached to a subsystem; detachFactor is the reverse.
	 */
	void attachFactor(Subsystem subsystem, Factor factor);
	
	//-------------------------------------------------------------------------
	//------------------- attach/detach aggregates ----------------------------
	//-------------------------------------------------------------------------
	
	void attachAggregate(Subsystem subsystem, Aggregate agg);
	
	/**
	 * Called when an aggregate is detached from a subsystem; attachAggregate is the reverse.
	 */
	void detachAggregate(Subsystem subsystem, Aggregate agg);
	
	
	//-------------------------------------------------------------------------
	//------------------- inter-linking subsystems ----------------------------
	//-------------------------------------------------------------------------
	
	void attachFactorBetween(Subsystem source, Factor factor, Subsystem target);
	
	/**
	 * Called when an aggregate is placed between two subsystems, the same way factors are placed
	 * in attachFactorBetween.
	 */
	void attachAggregateBetween(Subsystem source, Aggregate agg, Subsystem target);
	
	/**
	 * Called when one subsystem is placed as the intermediate between a source and a target
	 * subsystem.
	 */
	void attachSubsystemBetween(Subsystem source, Subsystem intermediate, Subsystem target);

	/**
	 * The element, and with includingChildren the elements inside it, must be shown anew.
	 */
	void elementUpdated(Element2 element, boolean includingChildren);
}
