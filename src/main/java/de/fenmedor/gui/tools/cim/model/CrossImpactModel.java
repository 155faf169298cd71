package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.model.elems.Subsystem;

import java.beans.PropertyChangeListener;

import javax.swing.table.TableModel;

/**
 * Public interface for Cross Impact Matrix model implementations
 * 
 */
public interface CrossImpactModel extends TableModel, PropertyChangeListener {

	/**
	 * Attach a subsystem to the cross impact model
	 * 
	 * @param subsystem
	 */

	public void setSubsystem(Subsystem subsystem);

	/**
	 * Refresh model content, update sums and associated elements and send structural changes to listeners
	 */
	public void refreshModel();

	/**
	 * Reload (altered) model data from the diagram model
	 */
	public void reload();

	/**
	 * Sets a validation listener
	 * 
	 * @param listener
	 *            instance to use
	 */
	public void setValidationListener(CompositeValidationResultModel listener);
	
}
